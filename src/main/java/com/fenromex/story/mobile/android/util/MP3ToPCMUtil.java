/*
 * Turns a story's local recording into a .pau file of pause break points under SDSTORAGE and
 * reports the outcome through a Handler. startDecode and onlyDecode hand the whole job to the
 * native mp3Test2 call, passing five tuning values from MyApplication and two key-file paths. A
 * Java path does the analysis itself: initMediaDecode opens the audio track, and DecodeRunnable
 * repeats srcAudioFormatToPCMDownApi to gather the PCM into outStream. At end of stream suanFa
 * scans the samples for quiet runs, and suanFa2 picks recommended points and writes the file
 * through PAUFileCreateO. Decoding state lives in fields, so a reused instance keeps it between
 * runs.
 */
package com.fenromex.story.mobile.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.FileBreakPointHeader;
import com.fenromex.story.mobile.android.entity.MusicPauseDot;
import com.fenromex.story.mobile.android.entity.PointFileInformation;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * MP3解码
 */
public class MP3ToPCMUtil {
    private MediaExtractor mediaExtractor;//音频提取器
    private MediaCodec mediaCodec;//解码器
    /**
     * -1 marks a value not yet read from a track; getTimeFormSampleRate falls back to a default
     * while either one is -1.
     */
    private int channelCount = -1;//音频通道//1 单声道  2双声道
    private int sampleRate = -1;//音频采样率 越大音质越好


    private ByteBuffer[] decodeInputBuffers;//解码器输入缓冲区
    private ByteBuffer[] decodeOutputBuffers;//解码器输出缓冲区
    private MediaCodec.BufferInfo decodeBufferInfo;//解码器缓冲区信息
    private long decodeSize;//解码已经读取的数据
    /**
     * codeOver ends the DecodeRunnable loop and is also set when no input buffer is returned.
     * codeOverT is set only at a real end of input, so the finishing step needs it as well.
     */
    private boolean codeOver = false;//解码是否结束
    private boolean codeOverT = false;
    /**
     * Holds the entire decoded track in memory; 2048 is only the starting capacity, and the stream
     * grows as chunks are written.
     */
    ByteArrayOutputStream outStream = new ByteArrayOutputStream(2048);//输出流
    private boolean isOK = false;
    /**
     * Bytes of the current stereo frame, kept in fields because each byte arrives in a separate
     * loop iteration.
     */
    private int leftLow = 0;
    private int leftHigh = 0;
    private int rightLow = 0;
    private int rightHigh = 0;

    private Context mContext;
    private Thread parThread = null;

    private ArrayList<BreakPoint> mBreakPointArrayListForTotal;//总断点集合
    private ArrayList<BreakPoint> mBreakPointArrayListForRecom;//推荐断点集合

    private Handler mHandler;
    private static MP3ToPCMUtil mMP3ToPCMUtil;

    /**
     * Later calls with the same context, story and handler return the same instance; different
     * arguments create a new one.
     */
    public static MP3ToPCMUtil getInstance(Context context, StoryInformation storyInformation, Handler handler) {
        // The check compares references, so a distinct but equal StoryInformation object still
        // replaces the instance, and the replacement starts with fresh decode state and empty
        // lists.
        if (mMP3ToPCMUtil == null || mMP3ToPCMUtil.storyInformation != storyInformation
                || mMP3ToPCMUtil.mHandler != handler || mMP3ToPCMUtil.mContext != context) {
            mMP3ToPCMUtil = new MP3ToPCMUtil(context, storyInformation, handler);
        }
        return mMP3ToPCMUtil;
    }

    private StoryInformation storyInformation;
    private String path;

    public MP3ToPCMUtil(Context context, StoryInformation storyInformation, Handler handler) {
        this.storyInformation = storyInformation;
        // The recording path is read once here, so later changes to the story object do not reach
        // this instance.
        this.path = storyInformation.getStoryLocalRecording();
        this.mHandler = handler;
        this.mContext = context;
    }

    /**
     * Picks the first track whose MIME type starts with audio, then configures and starts a
     * decoder for it. channelCount and sampleRate are read from every track visited before that
     * check, so they end up holding the chosen track's values, or the last track's values when no
     * track is audio.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initMediaDecode() {
        LogUtil.e("解码：初始化解码器");
        try {
            mediaExtractor = new MediaExtractor();//此类可分离视频文件的音轨和视频轨道
            mediaExtractor.setDataSource(path);
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // A track without a bitrate makes getInteger throw NullPointerException, which is
                // caught here so that the track is still considered.
                try {
                    //获取比特率
                    int bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                    LogUtil.e("解码：比特率" + bitrate);
                } catch (NullPointerException e) {
                } finally {
                    LogUtil.e("解码：比特率：错误");
                }
                LogUtil.e("解码：声道数" + format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                LogUtil.e("解码：采样率" + format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);
                    mediaCodec = MediaCodec.createDecoderByType(mime);
                    mediaCodec.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // With no decoder, after an IOException or when no track is audio, the buffer arrays stay
        // unset; the decode step indexes them directly, so it cannot run after this return.
        if (mediaCodec == null) {
            LogUtil.e("解码：create mediaDecode failed");
            if (mediaExtractor != null) {
                mediaExtractor.release();
            }
            return;
        }
        mediaCodec.start();
        LogUtil.e("启动MediaCodec");
        decodeInputBuffers = mediaCodec.getInputBuffers();
        decodeOutputBuffers = mediaCodec.getOutputBuffers();
        decodeBufferInfo = new MediaCodec.BufferInfo();
        LogUtil.e("解码：decodeInputBuffers:" + decodeInputBuffers.length);
        LogUtil.e("解码：decodeOutputBuffers:" + decodeOutputBuffers.length);
        if(decodeInputBuffers.length != 4){
            LogUtil.e("length" + decodeInputBuffers.length);
        }
    }

    /**
     * Runs decode steps on its own thread until codeOver is set. Each step feeds input to the
     * codec and drains whatever output is ready.
     */
    private class DecodeRunnable implements Runnable {

        @Override
        public void run() {
            LogUtil.e("解码：启动线程");
            while (!codeOver) {
                srcAudioFormatToPCMDownApi();
            }
        }
    }
    private int i = -1;
    /**
     * Stored in the field i to pick the success message in startDecode: 1 sends 212 with the
     * story, 2 sends 213 with the story, and any other value, including the default -1, sends 1.
     */
    public void startDecode(int i) {
        this.i = i;
        startDecode();
    }

    /**
     * yuzhi is the amplitude below which a 16-bit sample, ranging from -32768 to 32767, counts as
     * quiet. upyuzhi is how many loud samples a pause absorbs before it ends, and both values are
     * written into the .pau metadata.
     */
    private int yuzhi = 3000;
    private int upyuzhi = 800;
    public native String mp3Test(String input, String output);
    /**
     * Implemented in native-lib; a return value of exactly ok signals success.
     */
    public native String mp3Test2(String input, String output, int block_size, int yuzhi, int sum_block, int cha, int jiange,String pubkey,String prikey);

    static {
        // Runs when the class is initialized. If the library is missing, System.loadLibrary throws
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Runs the same native conversion as startDecode on the caller's thread but sends no message.
     * It returns the output path when the call returns ok and an empty string otherwise.
     */
    public String onlyDecode() {
        MyApplication myApplication = MyApplication.getInstance();
        // getPoint must supply at least five values; they are passed in order as block_size,
        // yuzhi, sum_block, cha and jiange.
        int[] a =myApplication.getPoint();
        String name = storyInformation.getStoryName();
        String publickey = mContext.getFilesDir().getAbsolutePath() + "/key1.txt";
        String privatekey = mContext.getFilesDir().getAbsolutePath() + "/key2.txt";
        // The output path joins SDSTORAGE, the name saved under uesrIsLogin, /story/ and the story
        // name plus .pau; suanFa2 writes to the same path.
        String out = mp3Test2(path,MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mContext, "uesrIsLogin", "name") + "/story/" + name + ".pau",a[0],a[1],a[2],a[3],a[4],publickey,privatekey);
        if ("ok".equals(out)){
            return MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mContext, "uesrIsLogin", "name") + "/story/" + name + ".pau";
        }else {
            return "";
        }
    }

    /**
     * Blocks the calling thread for the whole native conversion. Failure sends 323, or shows a
     * toast when there is no Handler, while success with no Handler is silent.
     */
    public void startDecode() {
        MyApplication myApplication = MyApplication.getInstance();
        int[] a =myApplication.getPoint();
        String name = storyInformation.getStoryName();
        LogUtil.e("storyname:"+name);
        String publickey = mContext.getFilesDir().getAbsolutePath() + "/key1.txt";
        String privatekey = mContext.getFilesDir().getAbsolutePath() + "/key2.txt";
        String out = mp3Test2(path,MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mContext, "uesrIsLogin", "name") + "/story/" + name + ".pau",a[0],a[1],a[2],a[3],a[4],publickey,privatekey);
        LogUtil.e(out);
        LogUtil.e(""+i);
        if ("ok".equals(out)) {
            if (null != mHandler) {
                if (i == 1){
                    Message msg = new Message();
                    msg.what = 212;
                    msg.obj = storyInformation;
                    mHandler.sendMessage(msg);
                }else if (i == 2){
                    Message msg = new Message();
                    msg.what = 213;
                    msg.obj = storyInformation;
                    mHandler.sendMessage(msg);
                }else {
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }
        }else {
            if (null == mHandler) {
                CustomToast.showToast(mContext, R.string.pau_error);
            } else {
                Message msg = new Message();
                msg.what = 323;
                mHandler.sendMessage(msg);
            }
        }
    }

    private boolean flagIsOk = false;

    /**
     * 解码主方法
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void srcAudioFormatToPCMDownApi() {
        // One decode step: it queues up to length - 1 input samples, for example 3 when the codec
        // has 4 input buffers, then drains output with a wait of 10000 µs (10 ms) per dequeue. The
        // loop index shadows the field i.
        for (int i = 0; i < decodeInputBuffers.length - 1; i++) {
            // A timeout of -1 waits until an input buffer is free, and a negative index stops the
            // whole decode by setting codeOver.
            int inputIndex = mediaCodec.dequeueInputBuffer(-1);
            if (inputIndex < 0) {
                codeOver = true;
                LogUtil.e("解码：结束:inputIndex结束了");
                return;
            }
            ByteBuffer inputBuffer = decodeInputBuffers[inputIndex];
            inputBuffer.clear();//清空缓存
            int sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);//MediaExtractor读取数据到inputBuffer中
            // At end of input an empty buffer flagged END_OF_STREAM is queued and both end flags
            // are set. Real samples are queued with presentation time 0.
            if (sampleSize < 0) {//小于0 代表所有数据已读取完成
                //通知MediaDecode数据已结束
                mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                codeOver = true;
                codeOverT = true;
                LogUtil.e("解码：结束:sampleSize结束了");
            } else {
                //通知MediaDecode解码刚刚传入的数据
                mediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                //MediaExtractor 移动到下一取样处。
                mediaExtractor.advance();
                decodeSize += sampleSize;
            }
        }
        //获取解码得到的byteBuffer数据
        int outputIndex = mediaCodec.dequeueOutputBuffer(decodeBufferInfo, 10000);
        ByteBuffer outputBuffer;
        byte[] chunkPCM;
        //每次解码完成的数据不一定一次性全部加入到byte数组，所以需要循环判断，防止数组越界
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mediaCodec.getOutputFormat();
        }
        // Each ready buffer is copied out at its reported size, appended to outStream and released
        // back to the codec. The loop ends at the first negative index, such as try-again-later.
        while (outputIndex >= 0) {
            outputBuffer = decodeOutputBuffers[outputIndex];//拿到用于存放PCM数据的Buffer
            chunkPCM = new byte[decodeBufferInfo.size];//BufferInfo内定义了此数据块的大小
            outputBuffer.get(chunkPCM);//将Buffer内的数据取出到字节数组中
            outputBuffer.clear();//数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
            putPCMData(chunkPCM);//将PCM数据写入输出流

            mediaCodec.releaseOutputBuffer(outputIndex, false);//此操作一定要做，不然MediaCodec用完所有的Buffer后 将不能向外输出数据
            outputIndex = mediaCodec.dequeueOutputBuffer(decodeBufferInfo, 10000);//再次获取数据，如果没有数据输出则outputIndex=-1
            // flagIsOk is set only when the flags of the latest dequeued buffer equal
            // END_OF_STREAM exactly.
            if (MediaCodec.BUFFER_FLAG_END_OF_STREAM == decodeBufferInfo.flags) {
                flagIsOk = true;
            }
        }
        // Finishing needs the end of input (codeOver and codeOverT) and an end-of-stream output
        // flag. It analyzes all the PCM, releases the codec and extractor, and clears the two
        // one-shot flags; codeOver stays true, so the runnable stops after this step.
        if (outputIndex == -1) {
            if (codeOver == true && codeOverT == true && flagIsOk) {
                LogUtil.e("解码：解析完成");
                isOK = true;
                byte[] newByte = outStream.toByteArray();
                suanFa(newByte);
                mediaCodec.stop();
                mediaCodec.release();
                mediaExtractor.release();
                codeOverT = false;
                flagIsOk = false;
            }
        }
    }

    private void putPCMData(byte[] pcmChunk) {
        //将音频信息写到输出流
        synchronized (MP3ToPCMUtil.class) {
            try {
                outStream.write(pcmChunk);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private int singleLeft;
    private int singleRight;

    /**
     * Channel counts other than 1 or 2 are only logged: no break points are computed, no file is
     * written and no message is sent.
     */
    private void suanFa(byte[] newByte) {
        if (1 == channelCount) {
            //单声道解析
            singleChannle(newByte);
        } else if (2 == channelCount) {
            //双声道解析
            doubleChannel(newByte);
        } else {
            LogUtil.e("声道错误");
        }
    }

    /**
     * 单声道的解析方式
     */
    private void singleChannle(byte[] newByte) {
        // Mono PCM is 16-bit little-endian, with the even byte as the unsigned low part and the
        // odd byte as the signed high part. For example, bytes 0x10 then 0xFF give 16 + (-1 << 8)
        // = -240. selectPoint receives the index of the high byte, so positions are measured in
        // bytes.
        for (int i = 0; i < newByte.length; i++) {
            switch (i % 2) {
                case 0:
                    singleLeft = newByte[i] & 0xff;
                    break;
                case 1:
                    singleRight = (int) (newByte[i]);
                    int rlData = singleLeft + (singleRight << 8);
                    selectPoint(i, rlData);
                    break;
            }
            // suanFa2 runs once, after the last byte; an empty array skips the loop, so nothing is
            // computed or written.
            if (i == newByte.length - 1) {
                LogUtil.e("newByte长" + newByte.length);
                suanFa2();
            }
        }
    }

    /**
     * 双声道的解析方式
     */
    private void doubleChannel(byte[] newByte) {
        // Stereo frames are 4 bytes, and only the left sample, bytes 0 and 1, reaches selectPoint,
        // together with the byte index of its high byte.
        for (int i = 0; i < newByte.length; i++) {
            switch (i % 4) {
                case 0:
                    leftLow = newByte[i] & 0xff;
                    break;
                case 1:
                    leftHigh = (int) (newByte[i]);
                    int rlData = leftLow + (leftHigh << 8);
                    selectPoint(i, rlData);
                    break;
                case 2:
                    rightLow = (int) (newByte[i]);
                    break;
                case 3:
                    rightHigh = (int) (newByte[i]);
                    break;
            }
            if (i == newByte.length - 1) {
                suanFa2();
            }
        }
    }

    /**
     * State of the pause being tracked: startNumI and now are its first and latest quiet byte
     * indexes, and special counts loud samples since it began. lowData keeps the largest rlData
     * seen, with lowI as its index.
     */
    private int specialStartHighCont = 0;
    private int specialEndHighCont = 0;
    private int sumSp = 0;
    private boolean isStart = false;
    private int startNumI = -1;
    private int special = 0;
    private int now = 0;
    private int lowData = -1;
    private int lowI = -1;
    /**
     * Candidate pauses, stored as start and end byte indexes, that passed the length check in
     * workOut; initData does not clear this list.
     */
    private ArrayList<MusicPauseDot> mArrayList = new ArrayList<MusicPauseDot>();

    /**
     * 筛选断点
     */
    private void selectPoint(int i, int rlData) {
        //阈值可调
        if (Math.abs(rlData) < yuzhi) {
            // The first quiet sample opens a pause. Loud samples are counted only while a pause is
            // open, and quiet samples in between do not reset the count. With upyuzhi at 800 the
            // count reaches 801 on the 801st loud sample, and the 802nd closes the pause through
            // workOut and initData.
            if (!isStart) {
                startCont(i, i, rlData);
                isStart = true;
            } else {
                startCont(-1, i, rlData);
            }
            // 低于值 停顿开始
        } else {
            //高于值的次数上限可调
            if (isStart) {
                if (special > upyuzhi) {
                    specialEndHighCont = i;
                    workOut();

                    initData();
                } else {
                    if (special == 0) {
                        specialStartHighCont = i;
                    }
                    special++;
                }
                // 几秒之类有说话

            }
            //高于值 停顿结束 说话
        }
    }

    /**
     * 停顿开始
     */
    private void startCont(int startI, int nowI, int rlData) {
        // A startI of -1 means the pause is already open, so only the latest index and the peak
        // value are updated.
        if (startI != -1) {
            startNumI = startI;
        }
        now = nowI;
        if (rlData > lowData) {
            lowData = rlData;
            lowI = nowI;
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        specialStartHighCont = 0;
        specialEndHighCont = 0;
        sumSp = 0;
        isStart = false;
        startNumI = -1;
        special = 0;
        now = 0;
        lowData = -1;
        lowI = -1;
    }

    /**
     * Returns PCM bytes per 10 ms of 16-bit audio, that is sampleRate * 2 bytes * channels / 100,
     * written here as * 16 / 800. At 44100 Hz stereo this is 44100 * 16 * 2 / 800 = 1764, which is
     * also the fallback value.
     */
    private int getTimeFormSampleRate() {
        int time = 1764;
        if (-1 != sampleRate && -1 != channelCount) {
            time = sampleRate * 16 * channelCount / 800;
        } else {
            LogUtil.e("采样率有误:" + sampleRate);
            LogUtil.e("声道数有误:" + channelCount);
        }
        return time;
    }

    /**
     * 筛选断点的推算
     */
    private void workOut() {
        // cha is the pause length in bytes, and it must exceed 20 units of 10 ms, or 200 ms; at
        // 44100 Hz stereo that is 1764 * 10 * 2 = 35280 bytes.
        int i = (now + startNumI) / 2;
        int cha = now - startNumI;
        int point = i;
        if (cha > getTimeFormSampleRate() * 10 * 2) {
            LogUtil.e("" + getTimeFormSampleRate() * 10 * 2);
            int baifenbi = point / getTimeFormSampleRate();
            mArrayList.add(new MusicPauseDot(startNumI, now));
        }
    }

    /**
     * Recommended points, held in a field that suanFa2 does not clear, so entries from an earlier
     * run on the same instance remain.
     */
    private ArrayList<MusicPauseDot> thrArray = new ArrayList<MusicPauseDot>();

    /**
     * Every candidate first becomes a total break point. Recommended ones come from a forward scan
     * over getTime values with a moving basePoint. Each pass takes the candidates in the window,
     * keeps the one with the largest getCha and moves basePoint to it, while an empty window
     * advances basePoint by 100. With no candidates, isPass starts false and the loop runs once.
     */
    private void suanFa2() {
        int basePoint = 0;
        int i = 0;
        int max = 0;
        boolean isPass = !mArrayList.isEmpty();
        int index1 = 0;
        int index2 = 0;
        ArrayList<MusicPauseDot> arrayList = new ArrayList<MusicPauseDot>();
        LogUtil.e("多少数据要处理:" + mArrayList.size());
        mBreakPointArrayListForTotal = new ArrayList<>();
        for (i = 0; i < mArrayList.size(); i++) {
            MusicPauseDot musicPauseDot = mArrayList.get(i);
            mBreakPointArrayListForTotal.add(new BreakPoint(i, musicPauseDot.getTime(), musicPauseDot.getCha(), 0));
            LogUtil.e("要处理的时间:"+musicPauseDot.getTime()+",长度为"+musicPauseDot.getCha());
        }
        do {
            for (i =0;i < mArrayList.size();i++){
                MusicPauseDot musicPauseDot = mArrayList.get(i);
                musicPauseDot.setSampleRate(getTimeFormSampleRate());
                // Window rule: the time must lie strictly between basePoint and basePoint + 900
                // and also be above 350.
                if (musicPauseDot.getTime() < basePoint + 900 && musicPauseDot.getTime() > basePoint && musicPauseDot.getTime() > 350) {
                    arrayList.add(musicPauseDot);
                }
                // Checked on every pass, this stops the scan once the last candidate's time falls
                // below basePoint + 800.
                if (i == mArrayList.size() - 1) {
                    if (musicPauseDot.getTime() < basePoint + 800){
                        isPass = false;
                    }
                }
            }
            if (arrayList.size() != 0) {
                for (MusicPauseDot musicPauseDot:arrayList) {
                    musicPauseDot.setSampleRate(getTimeFormSampleRate());
                    // The strict greater-than keeps the earlier candidate when two have the same
                    // getCha.
                    if (musicPauseDot.getCha() > max) {
                        max = musicPauseDot.getCha();
                        basePoint = musicPauseDot.getTime();
                        index1 = musicPauseDot.getStartDot();
                        index2 = musicPauseDot.getEndDot();
                    }
                }
                MusicPauseDot musicPauseDot = new MusicPauseDot();
                musicPauseDot.setStartDot(index1);
                musicPauseDot.setEndDot(index2);
                musicPauseDot.setSampleRate(getTimeFormSampleRate());
                // A new point less than 350 after the last recommended one replaces it only when
                // its getCha is smaller; otherwise the new point is dropped.
                if (thrArray.size() != 0) {
                    if (musicPauseDot.getTime() - thrArray.get(thrArray.size() - 1).getTime() < 350) {
                        if (musicPauseDot.getCha() < thrArray.get(thrArray.size() - 1).getCha()) {
                            thrArray.remove(thrArray.size() - 1);
                            thrArray.add(musicPauseDot);
                        }
                    } else {
                        thrArray.add(musicPauseDot);
                    }
                } else {
                    thrArray.add(musicPauseDot);
                }
                max = 0;
                arrayList.clear();
            } else {
                basePoint += 100;
            }
        }
        while (isPass);
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mBreakPointArrayListForRecom = new ArrayList<>();
        //推荐断点集合  mBreakPointArrayListForRecom
        for (i= 0;i< thrArray.size();i++){
            MusicPauseDot musicPauseDotRecom = thrArray.get(i);
            mBreakPointArrayListForRecom.add(new BreakPoint(i,musicPauseDotRecom.getTime(),musicPauseDotRecom.getCha(),0));
        }

        // The header stores the counts of recommended and total points, matching the two lists
        // given to setPoint.
        FileBreakPointHeader mFileBreakPointHeader = new FileBreakPointHeader(mBreakPointArrayListForRecom.size(),mBreakPointArrayListForTotal.size());
        PAUFileCreateO mPauFileCreateO = new PAUFileCreateO(mFileBreakPointHeader);
        mPauFileCreateO.setPoint(mBreakPointArrayListForRecom,mBreakPointArrayListForTotal);

        PointFileInformation pointFileInformation = new PointFileInformation();
        pointFileInformation.setChannelCount(channelCount);
        pointFileInformation.setSamplingRate(sampleRate);
        // The quiet threshold and the loud-sample limit are stored in the fields named average
        // volume and no-quiet-zone count.
        pointFileInformation.setAverageVolume(yuzhi);
        pointFileInformation.setNoQuietZoneCount(upyuzhi);

        //文件生成
        String name = storyInformation.getStoryName();
        File file = null;
        try {
            // This is the path that startDecode passes to the native code. The file is created
            // only when missing, before startWrite fills it.
            file = new File(MyConstant.SDSTORAGE + SharedPreferenceUtils.getSPInformation(mContext, "uesrIsLogin", "name") + "/story/" + name +".pau");
            if (!file.exists()) {
                file.createNewFile();
            }
            mPauFileCreateO.startWrite(file,pointFileInformation);

        } catch (IOException e) {
            e.printStackTrace();
            // A write failure sends 323, the code startDecode uses for a native failure, and
            // message 1 is not sent.
            if (null != mHandler) {
                Message msg = new Message();
                msg.what = 323;
                mHandler.sendMessage(msg);
            }
            return;
        }

        // Message 1 is sent only when writing the file did not throw.
        if (null != mHandler) {
            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);
        }
    }
}
