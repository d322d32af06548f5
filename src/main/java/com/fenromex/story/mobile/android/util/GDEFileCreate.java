/*
 * Builds a binary file from per-entry records by delegating to an inner FileGenerator subclass.
 * The caller constructs it with an entry count or a FileHeader, passes parallel arrays to
 * setDatas, then calls startWrite. startWrite recreates the target file, serializes each entry's
 * fields in order into byte chunks, and hands them, with a fixed six-byte format descriptor, to
 * FileGenerator.write. handleFile reads the arrays stored by setDatas, so setDatas must succeed
 * before startWrite.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileFormatDescribe;
import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * GDE文件制作
 */

public class GDEFileCreate {

    /**
     * All serialization is forwarded to this inner generator; the outer class only prepares the
     * target file.
     */
    private TTAFileCreate mTTAFileCreate;

    public GDEFileCreate(int count){
        mTTAFileCreate = new TTAFileCreate(count);
    }

    public GDEFileCreate(FileHeader mFileHeader){
        mTTAFileCreate = new TTAFileCreate(mFileHeader);
    }

    /**
     * 设置数据
     * @param order 列表顺序编码
     * @param time 时间戳
     * @param language 语言
     * @param textNumber 文字描述长度
     * @param text 文字描述
     * @param mFiles 数据文件
     */
    public void setDatas(int[] order,int[] time ,String[] language, int[]
            textNumber,  String[] text,File[] mFiles){
        mTTAFileCreate.setDatas(order,time,language,textNumber,text,mFiles);
    }

    /**
     * 写入文件，文件已存在时先删除
     */
    public void startWrite(File file) throws IOException {
        // Deleting and recreating the file makes every write start from an empty file.
        if (file.exists()) file.delete();
        file.createNewFile();
        mTTAFileCreate.startWrite(file);
    }

    private class TTAFileCreate extends FileGenerator {

        private FileFormatDescribe fileFormatDescribe;

        /**
         * 列表顺序编码
         */
        private int[] order;
        /**
         * 时间戳
         */
        private int[] time;
        /**
         * 语言
         */
        private String[] language;
        /**
         * 文字描述长度
         */
        private int[] textNumber;
        /**
         * 文字描述
         */
        private String[] text;
        /**
         * 数据文件
         */
        private File[] mFiles;

        private byte[] descByte
                = {0x69,0x69,0x69,0x69,0x71,0x70};

        ByteArrayOutputStream byteArrayOutputStream;

        private int count;

        public TTAFileCreate(int count){
            // 6 为 descByte 的长度
            super(new FileHeader(count,6));
            this.count = count;
        }

        public TTAFileCreate(FileHeader mFileHeader){
            super(mFileHeader);
            if (mFileHeader.getCount()<=0);
            this.count = mFileHeader.getCount();
        }

        public void setDatas(int[] order,int[] time ,String[] language, int[]
                textNumber,  String[] text,File[] mFiles) {
            // Every array except language must have exactly count elements. On a mismatch the
            // method only logs and returns, keeping any arrays stored earlier. language is not
            // length-checked but is still indexed up to count in handleFile.
            if (order.length != this.count || time.length != this.count
                    || textNumber.length != this.count ||
                  text.length != this.count || mFiles.length != this.count){
                LogUtil.e("数据有误");
                return;
            }
            this.order = order;
            this.time = time;
            this.language = language;
            this.textNumber = textNumber;
            this.text = text;
            this.mFiles = mFiles;
        }

        private ArrayList<byte[]> handleFile() throws IOException {
            ArrayList<byte[]> mArrayList = new ArrayList<>();
            //循环添加
            for (int i = 0; i < this.count; i++) {
                mArrayList.add(int2byte(order[i]));
                LogUtil.e("长度为:"+int2byte(order[i]).length);
                mArrayList.add(int2byte(time[i]));
                LogUtil.e("长度为:"+int2byte(time[i]).length);
                mArrayList.add(language[i].getBytes("utf-8"));
                LogUtil.e("长度为:"+language[i].getBytes("utf-8").length);
                mArrayList.add(int2byte(textNumber[i]));
                LogUtil.e("长度为:"+int2byte(textNumber[i]).length);
                mArrayList.add(text[i].getBytes("utf-8"));
                LogUtil.e("长度为:"+text[i].getBytes("utf-8").length);
                mArrayList.add(readFile(mFiles[i]));
            }
            return mArrayList;
        }

        public void startWrite(File file) throws IOException {
            // The chunks are passed to setData before write is called, and the descriptor is built
            // from descByte.
            setData(handleFile());
            fileFormatDescribe = new FileFormatDescribe(descByte);
            write(file, fileFormatDescribe);
        }

        /**
         * Writes num big-endian, most significant byte first. For example, 258 (0x00000102)
         * becomes {0x00,0x00,0x01,0x02}, and -1 becomes four 0xFF bytes.
         */
        private byte[] int2byte(int num) {
            byte[] targets = new byte[4];
            targets[0] = (byte) ((num & 0xff000000) >> 24); // 最高位
            targets[1] = (byte) ((num & 0x00ff0000) >> 16); // 次高位
            targets[2] = (byte) ((num & 0x0000ff00) >> 8); // 次低位
            targets[3] = (byte) (num & 0x000000ff); // 最低位
            return targets;
        }

        private byte[] readFile(File mFiles) throws IOException {
            // A missing file becomes an empty chunk, so its entry is still written with zero data
            // bytes.
            if (!mFiles.exists()) return new byte[0];
            FileInputStream fs = new FileInputStream(mFiles);
            byteArrayOutputStream =
                    new ByteArrayOutputStream(1024);
            byte[] buff; //buff用于存放循环读取的临时数据
            // The buffer is the file length capped at 1024, but at least 1. An empty file
            // therefore does not produce a zero-length buffer, for which read would return 0
            // instead of -1 and the loop would never end.
            if (mFiles.length() < 1024) {
                buff = new byte[(int) Math.max(mFiles.length(), 1)];
            } else {
                buff = new byte[1024];
            }
            int rc = 0;
            // Only the rc bytes actually read are appended on each pass, so a short final read
            // adds no stale buffer contents.
            while ((rc = fs.read(buff)) != -1) {
                byteArrayOutputStream.write(buff, 0, rc);
            }
            fs.close();
            return byteArrayOutputStream.toByteArray();
        }
    }
}
