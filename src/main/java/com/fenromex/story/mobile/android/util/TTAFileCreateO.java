/*
 * Writes a binary file from per-entry data through the inner TTAFileCreate, which extends
 * FileGenerator. Callers construct with a count or a FileHeader, call setDatas, then call
 * startWrite. handleFile turns each entry into six byte chunks: order and time as 4-byte
 * big-endian ints, language in UTF-8, textNumber, text in UTF-8, and the raw contents of the audio
 * file. The chunk list goes to FileGenerator.setData, then write is called with a
 * FileFormatDescribe built from fixed descriptor bytes.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileFormatDescribe;
import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TTAFileCreateO
{

    private TTAFileCreate mTTAFileCreate;

    /**
     * 创建文件
     *
     * @param count
     */
    public TTAFileCreateO(int count)
    {
        // The count must equal the length of every array later passed to setDatas.
        mTTAFileCreate = new TTAFileCreate(count);

    }

    public TTAFileCreateO(FileHeader mFileHeader)
    {
        mTTAFileCreate = new TTAFileCreate(mFileHeader);
    }

    /**
     * 设置数据
     */
    public void setDatas(int[] order, int[] time, String[] language, int[] textNumber, String[] text, File[] mFiles)
    {
        mTTAFileCreate.setDatas(order, time, language, textNumber, text, mFiles);
    }


    /**
     * 开始写入文件
     * @param file
     */
    public void startWrite(File file) throws IOException
    {
        mTTAFileCreate.startWrite(file);
    }


    private class TTAFileCreate extends FileGenerator
    {
        private int[] order;
        private int[] time;
        private String[] language;
        private int[] textNumber;
        private String[] text;
        private File[] mFiles;

        private FileFormatDescribe fileFormatDescribe;
        /**
         * Passed unchanged to FileFormatDescribe on each write.
         */
        private byte[] descByte = {0x69, 0x69, 0x69, 0x69, 0x71, 0x70};
        private int count;


        ByteArrayOutputStream byteArrayOutputStream;

        /**
         * 生产文件
         *
         * @param count
         */
        public TTAFileCreate(int count)
        {
            // The 6 equals the number of chunks handleFile adds for each entry.
            super(new FileHeader(count, 6));
            this.count = count;
        }

        public TTAFileCreate(FileHeader mFileHeader)
        {
            super(mFileHeader);
            if(mFileHeader.getCount()<=0)
            {
            }
            this.count = mFileHeader.getCount();
        }

        /**
         * 设置数据
         *
         * @param order      数据库订单
         * @param time       数据库时间
         * @param language   数据库语言
         * @param textNumber 数据库数字
         * @param text       数据库文本
         * @param mFiles     音频文件
         */
        public void setDatas(int[] order, int[] time, String[] language, int[] textNumber, String[] text, File[] mFiles)
        {

            // language is not part of this length check. On a mismatch the arrays are not stored,
            // so the fields keep their earlier values, which are null if never set, and a later
            // startWrite then dereferences null.
            if (order.length != count || time.length != count || textNumber.length != count || text.length != count || mFiles.length != count)
            {
                LogUtil.e("数据有误");
            } else
            {
                this.order = order;
                this.time = time;
                this.language = language;
                this.textNumber = textNumber;
                this.text = text;
                this.mFiles = mFiles;
            }
        }


        /**
         * File处理方法，生成List
         *
         * @return ArrayList<byte[]>
         */
        private ArrayList<byte[]> handleFile() throws IOException
        {
            ArrayList<byte[]> mArrayList = new ArrayList<byte[]>();
            for (int i = 0; i < count; i++)
            {
                // An entry with a null file adds no chunks at all, so the list holds six chunks
                // only for each entry that has a file.
                if (mFiles[i] != null)
                {
                    LogUtil.e("长度为:" + int2byte(order[i]).length);
                    mArrayList.add(int2byte(order[i]));//返回订单等级
                    LogUtil.e("长度为:" + int2byte(time[i]).length);
                    mArrayList.add(int2byte(time[i]));//返回订单日期
                    LogUtil.e("长度为:" + language[i].getBytes("utf-8").length);
                    mArrayList.add(language[i].getBytes("utf-8"));//返回语言
                    LogUtil.e("长度为:" + int2byte(textNumber[i]).length);
                    mArrayList.add(int2byte(textNumber[i]));//返回文字数量
                    LogUtil.e("长度为:" + text[i].getBytes("utf-8").length);
                    mArrayList.add(text[i].getBytes("utf-8"));//返回文字
                    /**
                     * 读取文件
                     */
                    LogUtil.e("长度为:" + readFile(mFiles[i]).length);
                    mArrayList.add(readFile(mFiles[i]));//返回文件
                }
            }
            return mArrayList;
        }


        /**
         * 开始写入文件
         *
         * @param file
         */
        public void startWrite(File file) throws IOException
        {
            // The chunks are handed over before the descriptor is built and write runs.
            setData(handleFile());
            fileFormatDescribe = new FileFormatDescribe(descByte);
            write(file, fileFormatDescribe);
        }


        /**
         * int转为byte数组
         *
         * @param num
         * @return
         */
        private byte[] int2byte(int num)
        {
            // Splits the int into big-endian bytes, the reverse of the parser's decoding, so 258
            // becomes {0, 0, 1, 2}. The cast keeps only the low 8 bits after the sign-extending
            // shift.
            byte[] fromInt = {(byte) ((num & 0xff000000) >> 24), (byte) ((num & 0x00ff0000) >> 16), (byte) ((num & 0x0000ff00) >> 8), (byte) (num & 0x000000ff)};
            return fromInt;
        }

        /**
         * 读取文件
         *
         * @param file 文件
         */
        private byte[] readFile(File file) throws IOException
        {
            // A missing file or an empty file gives an empty array instead of an exception.
            if (file.exists())
            {
                LogUtil.e("文件存在");
                FileInputStream fileInputStream = null;
                fileInputStream = new FileInputStream(file);

                // The shared stream field is replaced on each call, so each result holds only the
                // bytes of one file.
                byteArrayOutputStream = new ByteArrayOutputStream(1024);
                byte[] bytes;
                if (file.length() != 0)
                {
                    // The buffer holds at most 1024 bytes; the loop reads until end of file, so
                    // longer files are still copied in full.
                    if (file.length() < 1024)
                    {
                        bytes = new byte[(int) (file.length())];
                    } else
                    {
                        bytes = new byte[1024];
                    }
                    int n = -1;
                    while ((n = fileInputStream.read(bytes)) != -1)
                    {
                        byteArrayOutputStream.write(bytes, 0, n);
                    }
                    fileInputStream.close();
                    byte[] fileData = byteArrayOutputStream.toByteArray();
                    return fileData;
                } else
                {
                    LogUtil.e("n：0");
                    fileInputStream.close();
                    return new byte[0];
                }
            } else
            {
                LogUtil.e("没有找到文件");
            }

            return new byte[0];

        }


    }


}
