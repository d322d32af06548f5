/*
 * Reads a binary breakpoint file: a 512-byte header, then recomCount and after them totalCount
 * records of 16 bytes each. The records are decoded into two BreakPoint arrays and handed to the
 * callback. Most header fields are big-endian ints, while the two counts and every record field
 * are little-endian. The counts are checked against the file length before any record is read, and
 * the stream is closed before the callback runs. Loading the class also loads the native-lib
 * library behind the two native methods.
 */
package com.fenromex.story.mobile.android.util;

import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.FileBreakPointHeader;
import com.fenromex.story.mobile.android.entity.PointFileInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ParsePAUFile {
    private File mFile;
    private FileInputStream mFileInputStream;
    private PointFileInformation mPointFileInformation;
    private FileBreakPointHeader mFileBreakPointHeader;
    private BreakPoint[] totalBreakPoints;
    private BreakPoint[] recomBreakPoints;

    static {
        // Runs once at class load; if the library cannot be loaded, the UnsatisfiedLinkError
        // leaves the class unusable.
        System.loadLibrary("native-lib");
    }

    public ParsePAUFile( File file) {
        mFile = file;
    }

    /**
     * The callback runs on the calling thread only after all records are read and the stream is
     * closed; an IOException from opening, reading or the header check skips it.
     */
    public void startParse(BreakPointCallback callBack)throws IOException {
        mFileBreakPointHeader = new FileBreakPointHeader();
        mPointFileInformation = new PointFileInformation();

        mFileInputStream = new FileInputStream(mFile);
        try {
        byte[] head = new byte[512];
        mFileInputStream.read(head);

        // Bytes 8–11 form version big-endian: each step shifts left 8 bits and ORs in the next
        // byte, masked with 0xff so a negative byte adds no sign bits, e.g. 00 00 01 02 gives 258.
        int i = 8;
        int version = 0;
        for (; i < 12; i++)
             version = version << 8 | (head[i] & 0xff);



        i = 12;
        int secretKey = 0;
        for (; i < 16; i++)
            secretKey = secretKey << 8 | (head[i] & 0xff);

        i = 16;
        int sign = 0;
        for (; i < 20; i++)
            sign = sign << 8 | (head[i] & 0xff);

        i = 20;
        int recomCount = 0;
        for (; i < 24; i++) {
             // These counts are little-endian: i % 4 runs 0 to 3, so byte 20 is the lowest, e.g.
             // bytes 03 00 00 00 give 3.
             recomCount |= (head[i] & 0xff) << (8 * (i % 4));
            LogUtil.e("推荐点 "+i + "：" + "recomCount:" + recomCount);
        }

        i = 24;
        int totalCount = 0;
        for (; i < 28; i++) {
            totalCount |= (head[i] & 0xff) << (8 * (i % 4));
            LogUtil.e("总点 "+i + "：" + "recomCount:" + totalCount);
        }
        // Rejects counts that are negative or whose 16-byte records need more than the bytes after
        // the header. The long cast keeps the sum and product from overflowing int. E.g. a
        // 1000-byte file leaves 488 bytes, room for at most 30 records.
        if (recomCount < 0 || totalCount < 0
                || ((long) recomCount + totalCount) * 16 > mFile.length() - head.length) {
            mFileInputStream.close();
            throw new IOException("Invalid PAU header");
        }

        // Eight bytes, 28–35, read big-endian into a long.
        long time = 0;
        i = 28;
        for (;i<36;i++) {
            time = time << 8 |(head[i] & 0xff);
        }
        LogUtil.e("time:" + time );

        // Reading jumps to offset 346; bytes 36–345 go into no value.
        i = 346;
        int nodeId = 0;
        for (;i<350;i++) {
            nodeId = nodeId << 8 | (head[i] & 0xff);
        }
        LogUtil.e("nodeId:" + nodeId);

        i=350;
        int storyId = 0;
        for (;i < 354;i++) {
            storyId = storyId << 8 | (head[i] & 0xff);
        }
        LogUtil.e("storyId:" + storyId);

        i=354;
        int fileSize = 0;
        for (;i < 358;i++) {
            fileSize = fileSize << 8 | (head[i] & 0xff);
        }
        LogUtil.e("fileSize:" + fileSize);

        i=358;
        int fileTime = 0;
        for (;i < 362;i++) {
            fileTime = fileTime << 8 | (head[i] & 0xff);
        }
        LogUtil.e("fileTime:" + fileTime);

        i=362;
        int samp = 0;
        for (;i < 366;i++) {
            samp = samp << 8 | (head[i] & 0xff);
        }
        LogUtil.e("samp:" + samp);

        i=366;
        int channel = 0;
        for (;i < 370;i++) {
            channel = channel << 8 | (head[i] & 0xff);
        }
        LogUtil.e("channel:" + channel);

        i=444;
        int yu = 0;
        for (;i < 448;i++) {
            yu = yu << 8 | (head[i] & 0xff);
        }
        LogUtil.e("yu:" + yu);

        i=448;
        int no = 0;
        for (;i < 452;i++) {
            no = no << 8 | (head[i] & 0xff);
        }
        LogUtil.e("no:" + no);

        i=452;
        int setim = 0;
        for (;i < 456;i++) {
            setim = setim << 8 | (head[i] & 0xff);
        }
        LogUtil.e("setim:" + setim);

        i=456;
        int avg = 0;
        for (;i < 460;i++) {
            avg = avg << 8 | (head[i] & 0xff);
        }
        LogUtil.e("avg:" + avg);

        LogUtil.e("以下是推荐点:" + recomCount);
         // Records follow the header directly, the recomCount ones first, so the order of these
         // two loops matches the file layout.
         recomBreakPoints = new BreakPoint[recomCount];
        for (int j = 0;j<recomCount;j++) {
            LogUtil.e("以下是推荐点:" + recomCount);
            byte[] point = new byte[16];
            mFileInputStream.read(point);

            int order = 0;
            for (i=0; i < 4;i++) {
                // Each record is four little-endian ints: order, timepoint, pauseTime and isRen.
                order = order |(point[i] & 0xff) << (8 * (i%4));
            }

            int timepoint = 0;
            for (i = 4;i < 8;i++) {
                timepoint = timepoint |(point[i] & 0xff) << (8 * (i%4));
            }
            LogUtil.e("timepoint:" + timepoint);

            int pauseTime = 0;
            for (i = 8;i < 12;i++) {
                pauseTime= pauseTime |(point[i] & 0xff) << (8 * (i%4));
            }

            int isRen = 0;
            for (i=12;i<16;i++) {
                isRen = isRen |(point[i] & 0xff) << (8 * (i%4));
            }
            // timepoint and pauseTime are integer-divided by 10 before storage, e.g. 12345 becomes
            // 1234.
            BreakPoint breakPoint = new BreakPoint(order,timepoint/10,pauseTime/10,isRen);
            recomBreakPoints[j] = breakPoint;
        }

         // Same 16-byte layout and scaling as the loop above.
         totalBreakPoints = new BreakPoint[totalCount];
        for (int j = 0;j<totalCount;j++) {
            byte[] point = new byte[16];
            mFileInputStream.read(point);

            int order = 0;
            for (i=0; i < 4;i++) {
                order = order |(point[i] & 0xff) << (8 * (i%4));
            }

            int timepoint = 0;
            for (i = 4;i < 8;i++) {
                timepoint = timepoint |(point[i] & 0xff) << (8 * (i%4));
            }

            int pauseTime = 0;
            for (i = 8;i < 12;i++) {
                pauseTime= pauseTime |(point[i] & 0xff) << (8 * (i%4));
            }

            int isRen = 0;
            for (i=12;i<16;i++) {
                isRen = isRen |(point[i] & 0xff) << (8 * (i%4));
            }
            BreakPoint breakPoint = new BreakPoint(order,timepoint/10,pauseTime/10,isRen);
            totalBreakPoints[j] = breakPoint;
        }
        } finally {
            // Closes the stream on success and on every exception, including the invalid-header
            // path, which has already closed it.
            mFileInputStream.close();
        }

        callBack.callBack(recomBreakPoints,totalBreakPoints);
    }


    public interface BreakPointCallback {
        void callBack(BreakPoint[] recomBreakPoints,BreakPoint[] totalBreakPoints);
    }
    public interface Ia extends BreakPointCallback {}

    public native BreakPoint[] parsePAUForRecommendC(String logDir);
    public native BreakPoint[] parsePAUForTotalC(String logDir);
}
