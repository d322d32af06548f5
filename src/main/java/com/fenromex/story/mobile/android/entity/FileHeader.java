/*
 * Serializable model of an encrypted file's header: start marker bytes, version, key and signature
 * sizes, sub-file count, initial item, a 228-byte reserve, and the signature and key byte arrays.
 * The space, sign and key getters allocate zeroed arrays on first use, so they do not return null.
 * The signature size is derived from its array, while the key array is sized from the stored key
 * size.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 加密文件头部信息
 */
public class FileHeader implements Serializable {

    /**
     * 文件起始标识,8个字节
     */
    private byte[] fileStartSymbol = { 122,122,99,102,49,50,50,57 };

    /**
     * 文件版本,4个字节,默认为0
     */
    private int version = 0 ;

    /**
     * 密钥字节长度,4个字节,默认为0
     */
    private int secretKeySize = 0 ;

    /**
     * 数字签名字节长度,4个字节,默认为0
     */
    private int signSize = 0 ;

    /**
     * 子文件个数,4个字节
     */
    private int count = 0;

    /**
     * 初始子文件卷标
     */
    private int item = 0 ;

    /**
     * 空余空间
     */
    private byte[] space ;

    /**
     * 数字签名
     */
    private byte[] sign ;

    /**
     * 密钥值
     */
    private byte[] secretKey ;

    public FileHeader(int count, int item) {
        this.count = count;
        this.item = item;
    }

    public FileHeader() { }

    public byte[] getFileStartSymbol() {
        if(fileStartSymbol.length != 8){ }

        return fileStartSymbol;
    }

    public void setFileStartSymbol(byte[] fileStartSymbol) {
        if(fileStartSymbol.length != 8){ }
        this.fileStartSymbol = fileStartSymbol;
    }

    public int getVersion() {
        if(version < 0){ }
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getSecretKeySize() {
        return secretKeySize;
    }

    public void setSecretKeySize(int secretKey) {
        this.secretKeySize = secretKey;
    }

    public int getSignSize() {
        // The size comes from the sign array, not from the signSize field that setSign updates. It
        // is 0 until a signature is set, and a 64-byte signature gives 64.
        return sign == null ? 0 : sign.length;
    }

    public int getCount() {
        if(count < 0){ }
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getItem() {
        if(item < 0){ }
        return item;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public byte[] getSpace() {
        if(null == space){
            space = new byte[228];
        }
        return space;
    }

    public void setSpace(byte[] space) {
        if(space.length != 228){ }
        this.space = space;
    }

    public byte[] getSign() {
        if(null == sign){
            // With no signature set, getSignSize() is 0, so this stores and returns an empty
            // array.
            sign = new byte[getSignSize()];
        }
        return sign;
    }
    public void setSign(byte[] sign) {
        if(sign.length < 0){ }
        signSize = sign.length;
        this.sign = sign;
    }

    public byte[] getSecretKey() {
        // The key array is allocated once at the current secretKeySize and zero-filled, so a size
        // of 16 gives 16 zero bytes. Set the size first, because changing it later does not resize
        // an array already created. A negative size throws NegativeArraySizeException.
        if(null == secretKey){
            secretKey = new byte[getSecretKeySize()];
        }
        return secretKey;
    }

    public void setSecretKey(byte[] secretKey) {
        this.secretKey = secretKey;
    }

    /**
     * 自定义异常类
     */
    private class MyException extends Exception{
    }
}
