/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. getData decrypts with the class's fixed key by calling decrypt.
 * encrypt and decrypt take the key as a string, and the string's bytes become the AES key, so its
 * byte length must be a valid AES key size such as 16.
 */
package com.fenromex.story.mobile.android.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*AES加密解密工具类*/
public class AESUtil {
	/*
	 * 加密用的Key 可以用26个字母和数字组成 此处使用AES-128-ECB加密模式，key需要为16位。
	 */
	private final static String miyao = "REPLACE_ME_16BYT";//密钥，16字节
	/**
	 * encrypt and decrypt both use this one transformation, so text that encrypt produces with a
	 * given key decrypts with decrypt and the same key.
	 */
	private static final String CipherMode = "AES/ECB/PKCS5Padding";//此处使用加密模式，可替换

	//解密Base64编码的数据
    public static String getData(String basByte){
        // This empty value comes back only if decrypt throws. decrypt catches its own exceptions
        // and returns null, so a failed decryption reaches the caller as null.
        String Data="";
        try {
        	LogUtil.e("devuser aes:"+"16进制秘钥：******");
            Data= AESUtil.decrypt(miyao,basByte);
            LogUtil.e("devuser aes:"+Data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Data;
    }

    /**
     * AES加密
     * @param key 密钥
     * @param data 需要加密的数据
     * @return 加密后的数据
     */
    public static String encrypt(String key, String data)throws Exception{
        String encoddedData=null;
        try{
            Cipher cipher=  Cipher.getInstance(CipherMode);
            SecretKeySpec keyspec=new SecretKeySpec(key.getBytes(),"AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec);
            // Base64.DEFAULT adds line breaks to the output. The decoder in decrypt accepts these,
            // so round trips still work.
            encoddedData =Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.DEFAULT);
        }catch(Exception e){
        	  e.printStackTrace();
        }
        return encoddedData;
    }

    /**
     * AES解密
     * @param key 密钥
     * @param data 需要解密的数据
     * @return 解密后的数据
     * @throws Exception
     */
    public static String decrypt(String key, String data)throws Exception{
        String decodeData=null;
        try{
            // The Base64 text is turned back into raw bytes first, because the cipher works on the
            // same bytes that encrypt produced.
            byte[]base64Data =Base64.decode(data.getBytes(), Base64.DEFAULT);//用以将编码后的字符串解码成数组
            Cipher cipher=  Cipher.getInstance(CipherMode);
            SecretKeySpec keyspec=new SecretKeySpec(key.getBytes(),"AES");
            cipher.init(Cipher.DECRYPT_MODE, keyspec);
            byte[]decodebytes=cipher.doFinal(base64Data);
            decodeData=new String(decodebytes,"UTF-8");
        }catch(Exception e){
        	  e.printStackTrace();
        }
        return decodeData;
    }
}
