/*
 * Writes a binary container file by appending to newFileFormatTest.txt under MyConstant.SDSTORAGE
 * on a background thread. Callers call init with one type byte per item and a description of up to
 * 40 bytes, then setFixed with one int array per fixed item, then start with one File array per
 * variable-length item, where each array holds one file per record. The file gets a 296-byte
 * header, the item type bytes, one total-size int per record, and then for each record a size
 * table, the fixed ints and the raw file bytes, followed by a closing int. The writer thread reads
 * the fields that these earlier calls filled in.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.constant.MyConstant;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CreateMergeFile {

    /**
     * Number of records, taken in start from the length of the first File array.
     */
    private int count = 0;
    private int item = 0;
    /**
     * One type code per item; INTLENGH and DOUBLELENGH mark fixed items, and any other code marks
     * a variable-length item whose files come from the next File array, in order.
     */
    private byte[] describe;
    /**
     * Always written as exactly 40 bytes, so a shorter explanation is padded by the bytes init did
     * not overwrite, which are zero on a new instance.
     */
    private byte[] describeExplain = new byte[40];
    private int fixedLengh = 0;
    /**
     * Number of File arrays passed to start, meaning the number of variable-length items in each
     * record.
     */
    private int fixedCount = 0;
    private int everyFixedCount = 0;
    private int version = 20;
    /**
     * Each setFixed call appends here and nothing removes entries, so the j-th array supplies the
     * j-th fixed item's value for every record.
     */
    private ArrayList<int[]> fiexArray = new ArrayList<>();
    ByteArrayOutputStream byteArrayOutputStream;//读文件时的写对象

    public static final byte TXT = 0x71;//byte类型数值
    public static final byte MP4 = 0x70;
    public static final byte MP3 = 0x6f;
    public static final byte COUSTEM1 = 0x72;
    public static final byte COUSTEM2 = 0x73;
    public static final byte COUSTEM3 = 0x74;
    public static final byte COUSTEM4 = 0x75;
    public static final byte COUSTEM5 = 0x74;

    /**
     * Item type codes counted as 4-byte and 8-byte fixed fields when record sizes are computed.
     */
    public static final byte INTLENGH = 0x69;
    public static final byte DOUBLELENGH = 0x64;

    /**
     * 输入项描述说明
     *
     * @param m
     * @param describeExplains
     * @return
     */
    public boolean init(byte[] m, byte[] describeExplains) {
        // An explanation longer than the 40-byte buffer is rejected and leaves all state
        // unchanged.
        if (describeExplains.length > describeExplain.length) return false;
        item = m.length;
        describe = m;
        for (int i = 0; i < describeExplains.length; i++) {
            describeExplain[i] = describeExplains[i];
        }
        return true;
    }

    /**
     * 传入固长值,位置顺序从0开始
     *
     * @param data 固长需要的数值
     * @return
     */
    public boolean setFixed(int[]... data) {
        for (int[] array : data) {
            fiexArray.add(array);
        }
        LogUtil.e("order-fiex:" + fiexArray.size());
        return true;
    }

    /**
     * At least one File array is required because fi[0] sets the record count, and every array
     * needs at least count files. The method returns at once, and any IOException on the thread is
     * only printed.
     */
    public void start(final File[]... fi) {
        if (checkFormat()) {
            LogUtil.e("输入异常");
            return;
        }
        fixedCount = fi.length;
        LogUtil.e("多少变长：" + fixedCount);
        count = fi[0].length;
        LogUtil.e("获取数据多少" + fi[0].length);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(MyConstant.SDSTORAGE + "/newFileFormatTest.txt");
                DataOutputStream dataOutputStream = null;
                try {
                    LogUtil.e("写头文件");
                    // Append mode means each run adds a whole new container after whatever the
                    // file already holds.
                    dataOutputStream = new DataOutputStream(new FileOutputStream(file,true));//第二个参数表示是否是追加
                    dataOutputStream.write(makeFileHeader());
                    dataOutputStream.writeInt(version);
                    dataOutputStream.write(new byte[128]);
                    // With the 8-byte signature and the version int, this header adds up to
                    // 8+4+128+4+4+4+104+40 = 296 bytes before the item type bytes.
                    dataOutputStream.writeInt(0);
                    LogUtil.e("写入的count为：" + count);
                    dataOutputStream.writeInt(count);
                    dataOutputStream.writeInt(item);
                    dataOutputStream.write(new byte[104]);
                    dataOutputStream.write(describeExplain);
                    LogUtil.e("40位长度:" + describeExplain.length);
                    dataOutputStream.write(describe);
                    LogUtil.e("m:" + describe.length);

                    // Recomputed on every start because describe may have changed since the last
                    // run.
                    fixedLengh = 0;
                    for (int i = 0; i < item; i++) {
                        if (describe[i] == INTLENGH) {
                            fixedLengh += 4;
                        } else if (describe[i] == DOUBLELENGH) {
                            fixedLengh += 8;
                        }
                    }

                    LogUtil.e("定长部分:" + fixedLengh);

                    // Index table with one int per record: four bytes of size entry per item, plus
                    // the fixed fields, plus the file lengths. For example, types {0x69, 0x71,
                    // 0x70} with files of 10 and 20 bytes give 3*4 + 4 + 30 = 46.
                    for (int i = 0; i < count; i++) {
                        for (File[] everyFiles : fi) {
                            LogUtil.e("everyFiles:" + everyFiles[i].length());
                            everyFixedCount += (int) everyFiles[i].length();
                        }
                        int he = item * 4 + fixedLengh + everyFixedCount;
                        dataOutputStream.writeInt(he);
                        LogUtil.e("检索大小" + he);
                        everyFixedCount = 0;
                    }

                    for (int i = 0; i < count; i++) {
                        int temCount = 0;
                        for (int j = 0; j < item; j++) {

                            if (describe[j] == INTLENGH) {
                                dataOutputStream.writeInt(4);
                                LogUtil.e("文本大小:固定长度：4");
                            } else if (describe[j] == DOUBLELENGH) {
                                dataOutputStream.writeInt(8);
                            } else {
                                // temCount moves through fi in the same order as the non-fixed
                                // codes in describe, so each variable item's size comes from its
                                // own File array.
                                File[] everyFiles = fi[temCount];

                                dataOutputStream.writeInt((int) everyFiles[i].length());
                                LogUtil.e("文本大小:" + (int) everyFiles[i].length());

                                temCount++;
                            }
                        }
                        temCount = 0;
                        LogUtil.e("数据头" + i + "结束");
                        LogUtil.e("fiexArray固长:" + fiexArray.size());
                        // The fixed-value arrays are indexed by fixed item, so there must be at
                        // least item - fixedCount of them, and each must hold at least count values.
                        for (int j = 0; j < item - fixedCount; j++) {
                            int[] fixedValues = fiexArray.get(j);
                            dataOutputStream.writeInt(fixedValues[i]);
                            LogUtil.e("testlength:" + fixedValues.length);
                        }
                        LogUtil.e("变长数量:" + fixedCount);
                        // Payload for record i, taken in File-array order, with each file read
                        // fully into memory before it is written.
                        for (int j = 0; j < fixedCount; j++) { //数据
                            File[] everyFiles = fi[temCount];
                            byte[] data = readFile(everyFiles[i]);
                            dataOutputStream.write(data);
                            byteArrayOutputStream.close();
                            LogUtil.e("data:" + data.length);
                            temCount++;
                        }
                        LogUtil.e("数据" + i + "全部结束");
                    }
                    LogUtil.e("数据生成比完毕");
                    dataOutputStream.write(new byte[0]);
                    // Closing int written after the last record.
                    dataOutputStream.writeInt(707);
                    dataOutputStream.flush();
                    dataOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream again when an IOException cut the writes short before the
                    // close in the try block.
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * 格式检查
     *
     * @return 格式异常时为true
     */
    private boolean checkFormat() {
        return describeExplain.length > 40;
    }

    /**
     * 生成文件头
     *
     * @return
     */
    private byte[] makeFileHeader() {
        // Fixed 8-byte signature, written as the first bytes of every container.
        byte[] fileHeader = new byte[8];
        fileHeader[0] = 0x71;
        fileHeader[1] = 0x70;
        fileHeader[2] = 0x78;
        fileHeader[3] = 0x74;
        fileHeader[4] = 0x65;
        fileHeader[5] = 0x63;
        fileHeader[6] = 0x68;
        fileHeader[7] = 0x00;
        return fileHeader;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Has an effect only if called before start's thread writes the version, which is the int
     * right after the signature.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Reads a whole file into memory and keeps the buffer stream in the byteArrayOutputStream
     * field, so start can close it after writing the data.
     */
    private byte[] readFile(File file) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        byteArrayOutputStream = new ByteArrayOutputStream(1024);
        byte[] b;
        // 空文件也要用非空缓冲区，否则read会一直返回0
        if (file.length() > 0 && file.length() < 1024) {
            // Files shorter than 1024 bytes get an exact-size buffer, so a single read fills it.
            b = new byte[(int) file.length()];
        } else {
            b = new byte[1024];
        }
        int len;
        while ((len = fileInputStream.read(b)) != -1) {
            byteArrayOutputStream.write(b, 0, len);
        }
        fileInputStream.close();
        return byteArrayOutputStream.toByteArray();
    }
}
