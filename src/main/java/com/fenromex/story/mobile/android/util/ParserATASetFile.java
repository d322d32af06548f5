/*
 * Splits a container file into per-record .mp4 files. startParserHead must run first: it parses
 * the header through ParserGenerator, which leaves the stream open at the data, and remembers the
 * file for naming the output. startParserData then parses all records and takes block 0 of each as
 * its order number. It writes block 6 to a file in a sibling directory and passes both arrays to
 * the callback.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ParserATASetFile {
    private MyParserGenerator mParserGenerator;
    private File mFile;
    private FileHeader mFileHeader;

    public ParserATASetFile() {
        mParserGenerator = new MyParserGenerator();
    }

    public FileHeader startParserHead(File file) {
        mFile = file;
        try {
            // On IOException null is returned.
            mFileHeader = mParserGenerator.startHeadParse(file);
        } catch (IOException e) {
            e.printStackTrace();
            mFileHeader = null;
        }

        return mFileHeader;
    }


    /**
     * Returns the flat list of blocks without writing files; it also needs startParserHead to have
     * run first.
     */
    public ArrayList startParserData()throws IOException {
        return mParserGenerator.startDataParse();
    }

    /**
     * 解析并写入文件
     */
    public void startParserData(CallBack callBack)throws IOException {
        // A header that failed to parse leaves mFileHeader null, so the data step stops here.
        if (mFileHeader == null) {
            throw new IOException("file header not parsed");
        }
        ArrayList<byte[]> arrayList = mParserGenerator.startDataParse();
        // Drops the text from the last dot and appends "record/", e.g. "/x/story.ata" gives
        // "/x/storyrecord/"; a path without a dot throws StringIndexOutOfBoundsException.
        String path = mFile.getPath().substring(0,mFile.getPath().lastIndexOf(".")) + "record/";
        LogUtil.e("path:" + path);
        File pathFile = new File(path);
        if (!pathFile.exists()) {
            pathFile.mkdirs();
        }
        int[] order = new int[mFileHeader.getCount()];//存储order值。
        File[] files = new File[mFileHeader.getCount()];//存储解析出来的录音文件。
        int j = 0;
        for (int i = 0;i<arrayList.size();i++) {
            // Blocks arrive flat, item per record, so i % item is the block's place in its record.
            if (i % mFileHeader.getItem() == 0) {
                order[j] = byte2int(arrayList.get(i));
                LogUtil.e("第" + i + "个数据order:" + String.valueOf(order[j]));
            }

          // Files come only from records with more than six blocks, and j moves to the next record
          // only here.
          if (i % mFileHeader.getItem() == 6) {
              // The name is the file name up to its first dot plus the order, e.g. "story.ata"
              // with order 3 gives "story3.mp4".
              File file = new File(path + mFile.getName().substring(0,mFile.getName().indexOf(".")) + order[j] + ".mp4");
              FileOutputStream fileOutputStream = new FileOutputStream(file);
              fileOutputStream.write(arrayList.get(i));
              fileOutputStream.flush();
              fileOutputStream.close();
              files[j] = file;
              j++;
          }
        }

        for (int i=0; i<order.length;i++) {
            LogUtil.e(order[i] + " ----" + "order" );
        }
        callBack.callBack(order,files);
    }

    /**
     * Big-endian over every byte; with more than four bytes the leading ones are shifted out, e.g.
     * 00 00 01 02 gives 258.
     */
    private int byte2int(byte[] bytes) {
        int number = 0;
        for (int i = 0;i<bytes.length;i++) {
            LogUtil.e("byte:" + bytes[i]);
            number = number << 8 | (bytes[i] & 0xff);
        }
        LogUtil.e("number" + number);


        return number;
    }

    /**
     * Forwards both calls unchanged to ParserGenerator.
     */
    private class MyParserGenerator extends ParserGenerator {
        public MyParserGenerator() {
        }

        @Override
        public FileHeader startHeadParse(File file) throws IOException {
            return super.startHeadParse(file);
        }

        @Override
        public ArrayList startDataParse() throws IOException {
            return super.startDataParse();
        }
    }

    public interface CallBack {
        void callBack(int[] order,File[] files);
    }
}
