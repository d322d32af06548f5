/*
 * Decodes a binary file of records split into sized chunks, in two calls on one instance.
 * startHeadParse opens the file, reads a 256-byte header and decodes big-endian ints from fixed
 * offsets into fields. startDataParse must come next: it uses count and item from those fields and
 * reads on from the same stream. It skips a format block, reads an index of per-record lengths,
 * then reads each record. Each record starts with a table of item sizes, and startDataParse cuts
 * the rest of the record into chunks of those sizes. The result is one flat list of count*item
 * chunks in record order, and the stream is closed when startDataParse ends.
 */
package com.fenromex.story.mobile.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class ParserTTASetFile
{
    private FileInputStream fileInputStream;
    private int sign;
    private int secret;
    private int count;
    private int item;
    private int version;
    private int[] indexInt;

    private ArrayList<byte[]> mByteArrayList;

    public void startHeadParse(File file) throws IOException
    {
        fileInputStream = new FileInputStream(file);
        byte[] head = new byte[256];
        try
        {
            // The whole header is taken in one read. Bytes 0–7 are only logged, and each field
            // after them is 4 bytes.
            fileInputStream.read(head);//读取文件头信息
        }
        catch (IOException e)
        {
            fileInputStream.close();
            throw e;
        }


        for (int i = 0; i < 8; i++)
        {
            LogUtil.e("前八位为：" + head[i]);
        }


        for (int i = 8; i < 12; i++)
        {
            LogUtil.e(i + ":" + head[i]);
            // Builds a big-endian int: each step shifts the earlier bytes left and ORs in the next
            // byte, masked to 0–255 so a negative byte does not spread its sign. Bytes 00 00 01 02
            // give 258. Four shifts of 8 push out any earlier value, so the field needs no reset
            // before a repeat call.
            version = (version << 8) | (0xff & head[i]);

        }
        LogUtil.e("version:" + version);
        for (int i = 12; i < 16; i++)
        {
            secret = (secret << 8) | (0xff & head[i]);

        }
        LogUtil.e("secret:" + secret);

        for (int i = 16; i < 20; i++)
        {
            sign = (sign << 8) | (0xff & head[i]);

        }
        LogUtil.e("sign:" + sign);

        for (int i = 20; i < 24; i++)
        {
            count = (count << 8) | (0xff & head[i]);

        }
        LogUtil.e("count:" + count);

        for (int i = 24; i < 28; i++)
        {
            item = (item << 8) | (0xff & head[i]);

        }
        LogUtil.e("item:" + item);
    }


    public ArrayList startDataParse() throws IOException
    {
        try
        {
        // Checks before allocating: negative counts are rejected, and so is a format block longer
        // than the bytes left in the file. The sum is done in long so item + 40 cannot overflow.
        if (item < 0 || count < 0 || (long) item + 40 > remaining())
        {
            throw new IOException("invalid header: count=" + count + ", item=" + item);
        }
        // The format block is item + 40 bytes long and is only logged.
        byte[] format = new byte[item + 40];
        fileInputStream.read(format);

        for (byte aFormat : format)
        {
            LogUtil.e("format:" + aFormat);
        }
        if ((long) count * 4 > remaining())
        {
            throw new IOException("invalid header: count=" + count);
        }
        // The index holds count lengths of 4 bytes each, one per record.
        byte[] index = new byte[count * 4];
        fileInputStream.read(index);

        int index_temp;
        indexInt = new int[count];
        for (int i = 0; i < count; i++)
        {
            index_temp = 0;
            for (int j = 0; j < 4; j++)
            {
                LogUtil.e("" + index[i * 4 + j]);
                index_temp = (index_temp << 8) | (0xff & index[i * 4 + j]);

            }
            LogUtil.e("index:" + index_temp);
            // A record must hold at least its size table of item * 4 bytes; with item 3 any length
            // under 12 is rejected.
            if (index_temp < 0 || index_temp < (long) item * 4)
            {
                throw new IOException("invalid index: " + index_temp);
            }
            indexInt[i] = index_temp;

        }
        // The lengths are summed in long so that many large values cannot wrap, and the total must
        // fit in what is left of the file.
        long total = 0;
        for (int i = 0; i < count; i++)
        {
            total += indexInt[i];
        }
        if (total > remaining())
        {
            throw new IOException("invalid index total: " + total);
        }
        mByteArrayList = new ArrayList<byte[]>();
        // Builds a count-by-item int table through reflection, the same shape as new
        // int[count][item].
        int[][] itemSize = (int[][]) Array.newInstance(int.class, count, item);
        for (int i = 0; i < count; i++)
        {
            byte[] data = new byte[indexInt[i]];
            fileInputStream.read(data);

            LogUtil.e("读取数量" + data.length);

            for (int j = 0; j < item; j++)
            {
                int itemS = 0;

                for (int k = 0; k < 4; k++)
                {
                    itemS = (itemS << 8) | (0xff & data[j * 4 + k]);
                }
                LogUtil.e("模块" + j + ":" + itemS);
                itemSize[i][j] = itemS;
            }
            int start = 0;
            for (int j = 0; j < item; j++)
            {
                // Chunk j starts after the size table plus the sizes already used. With item 2,
                // sizes 5 and 7 and a 20-byte record, chunk 0 spans bytes 8–12 and chunk 1 spans
                // bytes 13–19, which ends exactly at 20.
                if (itemSize[i][j] < 0 || (long) item * 4 + start + itemSize[i][j] > data.length)
                {
                    throw new IOException("invalid item size: " + itemSize[i][j]);
                }
                byte[] bytes = new byte[itemSize[i][j]];
                LogUtil.e("读取开始位置:" + (item * 4 + start));
                for (int k = 0; k < itemSize[i][j]; k++)
                {
                    bytes[k] = data[item * 4 + k + start];
                }

                start = start + itemSize[i][j];
                mByteArrayList.add(bytes);
                LogUtil.e("" + bytes.length);
            }
            LogUtil.e("mByteArrayList length:" + mByteArrayList.size());
        }
        return mByteArrayList;
        }
        finally
        {
            // Closes the stream on success and on any exception, so each startHeadParse allows
            // only one startDataParse.
            fileInputStream.close();
        }
    }


    private long remaining() throws IOException
    {
        // The channel position follows the stream's reads, so this is the count of unread bytes in
        // the file.
        return fileInputStream.getChannel().size() - fileInputStream.getChannel().position();
    }


    private interface GoBack
    {
        public void callBack(int[] index, byte[] mByteArray);
    }


}
