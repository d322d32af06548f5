/*
 * Parses a container into a flat list of byte blocks. The file holds a 256-byte header, a format
 * block, an index of record lengths and then the records themselves. startHeadParse opens the
 * file, reads the header and stores count and item in fields; the stream stays open, positioned
 * after the header. startDataParse must come next, and it closes the stream when done. Lengths
 * read from the file are checked against the remaining file size before any array is sized from
 * them.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ParserGenerator {
    private int version = 0;
    private int secret = 0;
    private int sign = 0;
    private int count = 0;
    private int item = 0;
    private FileInputStream fileInputStream;
    private ArrayList<byte[]> mByteArrayList;//储存findex所描述的byte[]数据（~）
    private FileHeader mFileHeader;//存储"ATA"文件Head相关信息
    private int[] indexInt;

    /**
     * 解析文件的Head部分
     */
    public FileHeader startHeadParse(File file) throws IOException {
        // The stream is not closed here; startDataParse reads on from byte 256 and closes it.
        fileInputStream = new FileInputStream(file);
        byte[] head = new byte[256];
        fileInputStream.read(head);

        for(int i = 0;i < 8;i++) {
            LogUtil.e("前八位为：" + head[i]);
        }

        // Fields from byte 8 on are big-endian ints of four bytes each; bytes 0–7 are only logged.
        for (int i=8;i<12;i++) {
            LogUtil.e(i + ":" + head[i]);
            version = version << 8 | (head[i] & 0xff);
        }
        LogUtil.e("version:" + version );
        for (int i=12;i<16;i++) {
            secret = secret << 8 | (head[i] & 0xff);
        }
        LogUtil.e("secret:" + secret );
        for (int i=16;i<20;i++) {
            sign = sign << 8 | (head[i] & 0xff);
        }
        LogUtil.e("sign:" + sign );
        for (int i=20;i<24;i++) {
            count = count << 8 | (head[i] & 0xff);
        }
        LogUtil.e("count:" + count );
        for (int i=24;i<28;i++) {
            item = item << 8 |(head[i] & 0xff);
        }
        LogUtil.e("item:" + item );
        mFileHeader = new FileHeader();
        mFileHeader.setVersion(version);
        mFileHeader.setSecretKeySize(secret);
        mFileHeader.setSecretKeySize(sign);
        mFileHeader.setCount(count);
        mFileHeader.setItem(item);

        return mFileHeader;
    }

    public ArrayList startDataParse() throws IOException{
        try {
        // Bytes left after the header, counted from the channel's current position.
        long remaining = fileInputStream.getChannel().size() - fileInputStream.getChannel().position();
        // The format block of 40 + item bytes and 4 index bytes per record must fit, and long
        // arithmetic keeps large values from overflowing. E.g. item 2 and count 3 need 54 bytes.
        if (count < 0 || item < 0 || 40L + item + 4L * count > remaining) {
            throw new IOException("Invalid ATA header");
        }
        remaining -= 40L + item + 4L * count;
        byte[] format = new byte[40 + item];
        fileInputStream.read(format);
        for (byte b:format) {
            LogUtil.e("format:" + b);
        }

        byte[] indexes = new byte[4*count];
        fileInputStream.read(indexes);
        indexInt = new int[count];
        for (int i=0;i < count;i++) {
            int index = 0;
            for (int j = 0; j < 4; j++) {
                LogUtil.e("" + indexes[i*4+j]);
                index = index << 8 | (indexes[i*4+j] & 0xff);
            }
            LogUtil.e("index:" + index);
            // Each record must hold at least its size table of 4 * item bytes and fit in what is
            // left. Since that amount shrinks per record, the records together never exceed the
            // file.
            if (index < 4L * item || index > remaining) {
                throw new IOException("Invalid ATA index");
            }
            remaining -= index;
            indexInt[i] = index;
        }

        mByteArrayList = new ArrayList<>();
        int[][] itemSize = new int[count][item];
        for (int i = 0;i < count;i++) {
            byte[] data = new byte[indexInt[i]];
            fileInputStream.read(data);//读到data里
            LogUtil.e("读取数量" + data.length);
            for (int j=0;j<item;j++) {
                int size = 0;
                for (int s = 0;s < 4;s++) {
                    // The first item ints of a record are the big-endian sizes of its blocks.
                    size = size << 8 | (data[j*4+s] & 0xff);
                }
                LogUtil.e("模块" + j + ":" + size);
                itemSize[i][j] = size;
            }

            int course = 0;
            for (int j = 0;j<item;j++) {
                // Each block must end within the record. E.g. item 2 with sizes 5 and 7 in a
                // 20-byte record: the table fills bytes 0–7, block 0 is 8–12 and block 1 is 13–19.
                if (itemSize[i][j] < 0 || (long) item * 4 + course + itemSize[i][j] > data.length) {
                    throw new IOException("Invalid ATA item size");
                }
                byte[] byte1 = new byte[itemSize[i][j]];
                LogUtil.e("读取开始位置:" + (item*4+course));
                for (int k = 0;k<itemSize[i][j];k++) {
                    byte1[k] = data[item*4+k+course];
                }
                course += itemSize[i][j];
                // Blocks are appended in record order, so block j of record i sits at i * item +
                // j, the layout ParserATASetFile relies on.
                mByteArrayList.add(byte1);
                LogUtil.e(byte1.length + "");
            }
            LogUtil.e("mByteArrayList length:" + mByteArrayList.size());
        }
        // The list is empty when count or item is 0; nothing is logged then.
        byte[] bytes = mByteArrayList.isEmpty() ? new byte[0] : mByteArrayList.get(0);
        for (byte b:bytes) {
            LogUtil.e("拿到byte:" + b);
        }

         return mByteArrayList;
        } finally {
            // Closing here means each header parse allows one data parse.
            fileInputStream.close();
        }
    }
}
