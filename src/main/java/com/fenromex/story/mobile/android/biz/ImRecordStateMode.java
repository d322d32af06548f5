/*
 * Records microphone audio for a story one sentence at a time, joins each sentence's recorded
 * pieces into one MP4, plays back one sentence or everything recorded up to a sentence, and
 * finally packs the per-sentence files into a story file whose extension follows the type code.
 * One shared instance from getInstance holds the recorder, the player and the counters that every
 * method reads and writes. startRecord and pauseRecord write pieces into
 * filePath+storyName+"temp/<count>/". stopRecord, reached through nextSentence, afterSentence or
 * stopThisSentenceRecord, merges those pieces into "Record/<count>.mp4", and completed passes the
 * Record files to a writer chosen by type. State changes go to the caller's Handler as the
 * RECORD_START, PLAY_PAUSE, RECORD_OVER and PLAY_START codes, or as what 0 when playback stops.
 */
package com.fenromex.story.mobile.android.biz;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.GDEFileCreate;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.TTAFileCreateO;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 *         录音状态处理类
 */
public class ImRecordStateMode implements IRecordStateMode {
    /**
     * Type codes accepted by the constructor; each picks the file suffix there and the save
     * routine in completed.
     */
    public static final int TTA = 279;
    public static final int ATA = 509;
    public static final int GDA = 917;
    public static final int GDE = 918;
    /**
     * One player shared by listen and listenAll; it is created on demand and set back to null by
     * allRerecord and releaseAll, so callers must null-check it.
     */
    MediaPlayer mediaPlayer;
    Context mContext;
    private int type;
    /**
     * Extension of the final story file; it is used by saveGDE, by deleteAll and by the ".gda"
     * check that decides where saveGDE takes its audio files.
     */
    private String suffix = "";
    private String filePath, storyName = "";
    /**
     * Index of the sentence whose pieces sit in temp/<count>/ and which stopRecord merges; it
     * moves to a new sentence only after the merge in nextSentence and afterSentence, and
     * allRerecord resets it to 0.
     */
    private int count = 0;
    /**
     * Prefix for the next piece's file name, recomputed by getPath from how many files the
     * sentence folder already holds, so pieces sort in recording order.
     */
    private int number = 0;
    private MediaRecorder mMediaRecorder;
    /**
     * Toggle read by listen and listenAll: when true the next call stops playback, when false it
     * starts it; the completion listeners clear it.
     */
    private boolean isPlayer = false;
    private Handler mHandler;
    /**
     * Values of Message.what sent to mHandler; the stop paths in this class send what 0 rather
     * than any of these.
     */
    public static final int PLAY_START = 839;      // 播放
    public static final int PLAY_PAUSE = 850;      // 暂停
    public static final int RECORD_START = 4851;      // 开始录制
    public static final int RECORD_OVER = 838;      // 停止录制

    /**
     * Single shared instance; it stays alive until releaseMySelf clears it.
     */
    private static ImRecordStateMode mImRecordStateMode = null;
    /**
     * Collects every piece path asked for by mediaRecorderStartRecord; allRerecord empties it.
     */
    private ArrayList<String> mArrayList;

    /**
     * Fixes the story name, base folder, handler and type for the whole life of the instance; a
     * type other than the four codes leaves suffix as initialised.
     */
    private ImRecordStateMode(Context context, String storyName, String filePath, Handler handler, int type) {

        LogUtil.e(storyName);
        this.storyName = storyName;
        mContext = context;
        this.filePath = filePath;
        mHandler = handler;
        this.type = type;

        switch (type) {
            case TTA:
                suffix = ".tta";
                break;
            case ATA:
                suffix = ".ata";
                break;
            case GDA:
                suffix = ".gda";
                break;
            case GDE:
                suffix = ".gde";
                break;
        }
        mArrayList = new ArrayList<>();
    }

    public String getStoryName() {
        return storyName;
    }

    /**
     * Only the first call's arguments take effect; later calls return the same object and ignore
     * new story names, paths, handlers or types until releaseMySelf has run.
     */
    public static ImRecordStateMode getInstance(Context context, String storyName, String filePath, Handler handler, int type) {
        if (mImRecordStateMode == null)
            mImRecordStateMode = new ImRecordStateMode(context, storyName, filePath, handler, type);
        return mImRecordStateMode;
    }

    /**
     * Only drops the static reference so the next getInstance builds a fresh object; the recorder
     * and player are freed by releaseAll, not here.
     */
    @Override
    public void releaseMySelf() {
        if (mImRecordStateMode != null) {
            mImRecordStateMode = null;
        }
    }

    /**
     * Returns 6 whatever nowCount is.
     */
    @Override
    public int centerBtn(int nowCount) {
        return 6;
    }

    /**
     * Returns 1 even when prepare fails inside mediaRecorderStartRecord; success can only be seen
     * through the RECORD_START message.
     */
    public int startRecord() {

        mediaRecorderStartRecord();
        return 1;
    }

    /**
     * The recorder is created once and reused; after pauseRecord's reset it needs full
     * configuration again, which the block below supplies.
     */
    private void mediaRecorderStartRecord() {
        if (mMediaRecorder == null)
            mMediaRecorder = new MediaRecorder();
        // If configuring throws IllegalStateException, the recorder is reset to its initial state
        // and the same settings are applied once more; a second failure propagates to the caller.
        try {
            try {
                /***
                 *   注意录制声音的顺序
                 *   1:声音来源 2:输出格式 3:音频录制编码
                 * */
                mMediaRecorder.setAudioSamplingRate(MyConstant.AudioSamplingRat);
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            } catch (IllegalStateException e) {
                LogUtil.e("-----------------录音初始化异常");
                mMediaRecorder.reset();
                mMediaRecorder.setAudioSamplingRate(MyConstant.AudioSamplingRat);
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
        } finally {

        }
        // Each recording goes to a new piece file inside the current sentence's temp folder, so
        // pausing and resuming adds files rather than overwriting one.
        String path = getPath();
        LogUtil.e("录音地址：" + path);

        mArrayList.add(getPath());
        // Parent folder of the piece, used only for the log line.
        String pathMK = path.substring(0, path.lastIndexOf("/"));
        LogUtil.e("录音地址文件是否存在：" + pathMK);

        try {
            // The output file has to be set before prepare, and prepare before start, or
            // MediaRecorder throws IllegalStateException.
            mMediaRecorder.setOutputFile(path);
            /**
             * 前面的guard条件不满足时, 掉用start()会发生什么, 自然是IllegalStateException.*/
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            // RECORD_START is sent only after start succeeds; an IOException from prepare is
            // logged and no message is sent.
            mHandler.sendEmptyMessage(RECORD_START);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("-----------------录音异常");
        }
    }

    /**
     * Builds temp/<count>/ under filePath+storyName and names the next piece
     * "<number>_<millis>.mp4", with number equal to the files already there; for example, with
     * count 3 and two earlier pieces the result is filePath+storyName+"temp/3/2_<millis>.mp4".
     */
    private String getPath() {

        File file = new File(filePath + storyName + "temp/" + count + "/");
        LogUtil.e("path:" + file.getPath());
        if (!file.exists()) {
            boolean mkdirs = file.mkdirs();
            LogUtil.e("创建文件夹" + mkdirs);
            // A folder that was just created is empty, so this delete succeeds and the folder is
            // created again; if the delete fails, the folder from the first mkdirs stays in place.
            boolean delete = file.delete();
            if (delete) {
                boolean mkdirs1 = file.mkdirs();
                LogUtil.e("创建文件夹" + mkdirs1);
            }
        }
        // listFiles returns null when the path is not a readable folder, and number then starts at
        // 0.
        File[] files = file.listFiles();
        if (files != null) {
            number = files.length;
        } else {
            number = 0;
        }
        String path = filePath + storyName + "temp/" + count + "/" + number + "_" + System.currentTimeMillis() + ".mp4";
        return path;
    }

    /**
     * Stopping ends and finalises the current piece; if stop throws, the method returns 0 without
     * resetting and without messages, otherwise it returns 2, also when no recorder exists.
     */
    public int pauseRecord() {

        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e("录音异常");
                return 0;
            }

            //reset()方法会把MediaRecorder对象恢复到刚new出来时的未初始化状态
            mMediaRecorder.reset();
            // PLAY_PAUSE is sent before RECORD_OVER, so the handler sees them in that order.
            mHandler.sendEmptyMessage(PLAY_PAUSE);
            number++;
            mHandler.sendEmptyMessage(RECORD_OVER);
        }
        return 2;
    }

    /**
     * Merges the pieces of the sentence held in count, not nowCount, into Record/<count>.mp4 and
     * resets number for the next sentence; the Record folder is created first so the output file
     * can be opened.
     */
    public int stopRecord(int nowCount) {

        number = 0;
        String file = filePath + storyName + "Record/" + count + ".mp4";
        File file1 = new File(filePath + storyName + "Record/");
        if (!file1.exists()) {
            file1.mkdirs();
        }
        Mp4Parser(file, count);
        return 3;
    }

    /**
     * Does nothing when the sentence folder is missing or empty; otherwise it sorts the pieces,
     * keeps only ".mp4" files that exist and are non-empty, parses each, joins all audio tracks
     * into one track and all video tracks into another, and writes the result to sentenceFile.
     */
    private void Mp4Parser(String sentenceFile, int nowCount) {

        LogUtil.e("合成地址：" + sentenceFile);

        final String pathTest = filePath + storyName + "temp/" + count + "/";
        File file = new File(pathTest);
        if (file.isDirectory() && file.exists() && file.list().length != 0) {
            File[] files = file.listFiles();
            // Sorting by numeric prefix keeps recording order past nine pieces: "10_x.mp4" comes
            // after "9_x.mp4", whereas a plain name sort would put "10_" before "2_".
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    int x = segmentIndex(a);
                    int y = segmentIndex(b);
                    return x < y ? -1 : (x == y ? 0 : 1);
                }
            });

            ArrayList<String> arrayList = new ArrayList<>();
            for (File f : files) {
                // Keeps only names ending in ".mp4"; names without a dot are skipped.
                if (f.getAbsolutePath().lastIndexOf(".") != -1) {
                    String su = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf("."), f.getAbsolutePath().length());
                    LogUtil.e(su);
                    if (su.equals(".mp4")) {
                        arrayList.add(f.getAbsolutePath());
                    }
                }
            }
            try {
                LogUtil.e("合成文件个数：" + files.length);
                // Sized by the filtered list; an entry whose file has vanished stays null and is
                // skipped in the next loop.
                String[] videoUris = new String[arrayList.size()];
                for (int i = 0; i < videoUris.length; i++) {
                    String dizhi = arrayList.get(i);
                    if (new File(dizhi).exists()) {
                        LogUtil.e("合成文件存在：" + dizhi);
                        videoUris[i] = dizhi;
                    } else {
                        LogUtil.e("合成文件不存在error：" + dizhi);
                    }
                    LogUtil.e("合成文件地址：" + videoUris[i]);
                }
                List<Movie> inMovies = new ArrayList<Movie>();
                for (String videoUri : videoUris) {
                    if (videoUri != null) {
                        if (new File(videoUri).exists()) {
                            if (new File(videoUri).length() != 0) {
                                inMovies.add(MovieCreator.build(videoUri));
                            }
                        }

                    }
                }
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();

                for (Movie m : inMovies) {
                    for (Track t : m.getTracks()) {
                        // Tracks are split by their MP4 handler type, "soun" for audio and "vide"
                        // for video, so each kind is appended only to tracks of its own kind.
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }

                Movie result = new Movie();

                if (!audioTracks.isEmpty()) {
                    // AppendTrack plays its tracks back to back in array order, which is the
                    // sorted piece order.
                    result.addTrack(new AppendTrack(audioTracks
                            .toArray(new Track[audioTracks.size()])));
                }

                if (!videoTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(videoTracks
                            .toArray(new Track[videoTracks.size()])));
                }

                Container out = new DefaultMp4Builder().build(result);

                // The merged container is written from the start of sentenceFile through a
                // read-write channel, which is closed right after.
                FileChannel fc = new RandomAccessFile(String.format(
                        sentenceFile), "rw").getChannel();
                out.writeContainer(fc);
                fc.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Takes the digits before the first '_' as the sort key, for example "12_5000.mp4" gives 12;
     * with no '_' or a leading '_' the whole name is parsed, and any name that is not a number
     * gives Integer.MAX_VALUE so it sorts last.
     */
    private static int segmentIndex(File f) {
        String name = f.getName();
        int end = name.indexOf('_');
        try {
            return Integer.parseInt(end > 0 ? name.substring(0, end) : name);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Stops any playback first, then merges the current sentence, and only then moves count to
     * nowCount; setting count earlier would merge the new sentence's folder and leave the
     * just-recorded pieces unmerged.
     */
    @Override
    public int nextSentence(int nowCount) {
        if (mediaPlayer != null) {
            LogUtil.e("mediaPlayer不为空 ");
            if (isPlayer || mediaPlayer.isPlaying()) {
                LogUtil.e("mediaPlayer正在播放 ");
                isPlayer = false;
                // pause, stop and reset return the player to its idle state, so the next listen
                // call can give it a new data source.
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.reset();
                LogUtil.e("播放暂停");

                Message message = new Message();
                message.what = 0;//表明操作的状态
                mHandler.sendMessage(message);
            }
        }
        LogUtil.e("下一句");
        stopRecord(nowCount);
        count = nowCount;
        return 0;
    }

    /**
     * Same steps as nextSentence: stop playback, merge the sentence in count, then switch count to
     * nowCount.
     */
    @Override
    public int afterSentence(int nowCount) {

        if (mediaPlayer != null) {
            if (isPlayer || mediaPlayer.isPlaying()) {
                isPlayer = false;
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.reset();
                LogUtil.e("播放暂停");

                Message message = new Message();
                message.what = 0;//表明操作的状态
                mHandler.sendMessage(message);
            }
        }
        stopRecord(nowCount);
        count = nowCount;
        return 0;
    }

    /**
     * Chooses the writer by type; GDA and GDE both use saveGDE and differ only through suffix, and
     * total is passed on only for TTA.
     */
    @Override
    public int completed(int total, ArrayList<TextReadEntity> arrayList) {

        switch (type) {
            case TTA:
                LogUtil.e("TTA");
                saveTTA(total, arrayList);
                break;
            case ATA:
                LogUtil.e("ATA");
                saveATA();
                break;
            case GDA:
                LogUtil.e("GDA");
                saveGDE(arrayList);
                break;
            case GDE:
                LogUtil.e("GDE");
                saveGDE(arrayList);
                break;
        }
        return 0;
    }

    /**
     * Writes nothing for an empty list; otherwise each entry i supplies order i, its recorded
     * time, language "ch", its text and that text's length, plus an audio file taken from
     * Record/<i>.mp4 for ".gda" or from the entry's own path for other suffixes, and the result
     * goes to SDSTORAGE+user+"/my/"+storyName+suffix.
     */
    private void saveGDE(ArrayList<TextReadEntity> arrayList) {
        ArrayList<TextReadEntity> mTextReadEntities = arrayList;

        int total = mTextReadEntities.size();
        if (total != 0) {

            GDEFileCreate gdeFileCreate = new GDEFileCreate(total);
            int[] order = new int[total];
            int[] time = new int[total];
            String[] language = new String[total];
            int[] textNumber = new int[total];
            String[] text = new String[total];
            File[] files = new File[total];
            TextReadEntity textReadEntity;
            for (int i = 0; i < total; ++i) {
                textReadEntity = mTextReadEntities.get(i);
                order[i] = i;
                // 获取时间信息
                time[i] = textReadEntity.getTime();
                language[i] = "ch";
                // The character count is taken from the same content string stored in text[i], so
                // the two always match.
                textNumber[i] = textReadEntity.getContent()
                        .length();
                text[i] = textReadEntity.getContent();
                if (suffix.equals(".gda")) {
                    LogUtil.e(filePath + storyName + "Record/" + i + ".mp4");
                    files[i] = new File(filePath + storyName + "Record" + "/" + i
                            + ".mp4");
                } else {
                    files[i] = new File(textReadEntity.getFilePath());
                }
            }
            gdeFileCreate.setDatas(order, time, language, textNumber,
                    text, files);
            try {
                gdeFileCreate
                        .startWrite(new File(MyConstant.SDSTORAGE + MyConstant.getUserName(mContext) + "/my/"
                                + storyName + suffix));
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogUtil.e("保存");
        }

    }

    private void saveATA() {

    }

    /**
     * Builds total entries from Record/0.mp4 up to Record/<total-1>.mp4 and writes them to
     * SDSTORAGE+user+"/my/"+storyName+".tta"; a non-null arrayList must hold at least total items,
     * or get(i) throws IndexOutOfBoundsException.
     */
    private void saveTTA(int total, ArrayList<TextReadEntity> arrayList) {

        TTAFileCreateO ttaFileCreate = new TTAFileCreateO(total);
        int[] order = new int[total];
        int[] time = new int[total];
        String[] language = new String[total];
        int[] textNumber = new int[total];
        String[] text = new String[total];
        File[] files = new File[total];
        for (int i = 0; i < total; ++i) {
            order[i] = i;
            int timeMP4 = 0;
            // Duration in milliseconds comes from preparing a short-lived player on the sentence
            // file; a missing file keeps time 0, while its path is still put in files[i].
            if (new File(filePath + storyName + "Record" + "/" + i + ".mp4").exists()) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(filePath + storyName + "Record" + "/" + i + ".mp4");
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                timeMP4 = mediaPlayer.getDuration();
                mediaPlayer.release();
            }

            time[i] = timeMP4;
            language[i] = "ch";
            // Text length is written as 0 here, unlike saveGDE, which stores the real length.
            textNumber[i] = 0;

            if (arrayList == null) {
                text[i] = "";
            } else {
                text[i] = arrayList.get(i).getContent();
            }
            files[i] = new File(filePath + storyName + "Record" + "/" + i + ".mp4");
        }
        ttaFileCreate.setDatas(order, time, language, textNumber, text, files);
        try {
            LogUtil.e("写入地址：" + MyConstant.SDSTORAGE
                    + MyConstant.getUserName(mContext) + "/my/" + storyName
                    + ".tta");
            ttaFileCreate.startWrite(new File(MyConstant.SDSTORAGE
                    + MyConstant.getUserName(mContext) + "/my/" + storyName
                    + ".tta"));
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.e("TTA写入异常");
        }
        LogUtil.e("保存");
    }

    /**
     * Deletes the saved story file and all Record and temp data first, then resets counters and
     * flags, and releases both player and recorder and sets them to null, so the next startRecord
     * or listen call builds new ones.
     */
    @Override
    public int allRerecord() {
        deleteAll();
        count = 0;
        number = 0;
        isPlayer = false;
        if (mediaPlayer != null) {
            LogUtil.e("mediaPlayer不是空");
            if (mediaPlayer.isPlaying()) {
                LogUtil.e("mediaPlayer正在播放");
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } else {
                LogUtil.e("mediaPlayer不在播放");
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
        if (mMediaRecorder != null) {
            try {
                number = 0;
                mMediaRecorder.release();
                LogUtil.e("释放release");
                mMediaRecorder = null;
                LogUtil.e("释放成功");
            } catch (IllegalStateException e) {
                LogUtil.e("释放异常" + e);
                e.printStackTrace();
            }

        } else {
            LogUtil.e("没有释放");
        }
        // The piece list is emptied so it matches the deleted temp folder.
        if (mArrayList != null) {
            mArrayList.clear();
        }
        CustomToast.showToast(mContext, "全部重录");
        return 0;
    }

    /**
     * 先删除之前录音
     */
    private void deleteAll() {
        // Removes the finished story file for this suffix, then the Record and temp folders under
        // filePath+storyName.
        File file = new File(MyConstant.SDSTORAGE
                + MyConstant.getUserName(mContext) + "/my/" + storyName
                + suffix);
        if (file.exists()) {

            file.delete();
        }
        File file1 = new File(filePath + storyName + "Record/");
        LogUtil.e("-------------删除" + file1.getPath());
        if (file1.exists()) {
            fDelete(file1);
            file1.delete();
        }

        File file2 = new File(filePath + storyName + "temp/");
        LogUtil.e("-------------删除" + file2.getPath());
        if (file2.exists()) {
            fDelete(file2);
            file2.delete();
        }
    }

    /**
     * Deletes files two levels deep, matching the temp/<count>/<piece> layout: plain files
     * directly inside, and the files inside each subfolder.
     */
    private void fDelete(File file1) {

        if (file1.listFiles().length != 0) {
            for (File file : file1.listFiles()) {
                if (file.isDirectory()) {
                    for (File f : file.listFiles()) {
                        f.delete();
                    }
                } else {
                    file.delete();
                }
            }
        }
    }


    /**
     * For nowCount 0 with no Record/0.mp4 it only shows a toast; otherwise it merges every
     * existing Record/<i>.mp4 for i from 0 to nowCount, in index order, into
     * SDSTORAGE+"tmpstorylisten.mp4" and then toggles playback of that file, returning 5 when
     * playback starts and 0 when it stops or nothing was found.
     */
    @Override
    public int listenAll(int nowCount) {

        LogUtil.e("试听:" + count);
        LogUtil.e("试听a:" + nowCount);

        final String filetest = filePath + storyName + "Record/" + nowCount + ".mp4";
        File file = new File(filetest);
        // Only sentence 0 is required here; for a later nowCount, gaps are allowed, for example
        // nowCount 2 with files 0 and 2 merges 0 then 2.
        if (!file.exists() && nowCount == 0) {
            CustomToast.showToast(mContext, "本句还未录制");
            return 0;
        } else {
            File file1 = new File(MyConstant.SDSTORAGE
                    + "tmpstorylisten.mp4");
            // The previous merged file is removed first, so playback uses only the files present
            // now.
            if (file1.exists()) {
                file1.delete();
                LogUtil.e("删除已经合成的全部试听");
            }
            int fileCount = 0;
            ArrayList<Integer> arrayList = new ArrayList<>();
            for (int i = 0; i < nowCount + 1; ++i) {
                String path = filePath + storyName + "Record/" + i + ".mp4";
                if (new File(path).exists()) {
                    LogUtil.e(filePath + storyName + "Record/" + i + ".mp4存在");
                    fileCount++;
                    arrayList.add(i);
                } else {
                    LogUtil.e(filePath + storyName + "Record/" + i + ".mp4不存在");
                }
            }
            if (arrayList.size() == 0) {
                CustomToast.showToast(mContext, "未找到录音文件");
                return 0;
            }
            try {
                LogUtil.e("合成文件个数：" + fileCount);
                // fileCount equals arrayList.size(), so get(i) stays in range; an empty file
                // leaves its slot null, and the next loop skips it.
                String[] videoUris = new String[fileCount];
                for (int i = 0; i < videoUris.length; i++) {
                    if (arrayList.get(i) != null) {
                        String dizhi = filePath + storyName + "Record/" + String.valueOf(arrayList.get(i)) + ".mp4";
                        if (new File(dizhi).exists()) {
                            if (new File(dizhi).length() != 0) {
                                videoUris[i] = dizhi;
                                LogUtil.e("合成文件地址：" + videoUris[i]);
                            }
                        }
                    }
                }
                List<Movie> inMovies = new ArrayList<Movie>();
                for (String videoUri : videoUris) {
                    if (videoUri != null) {
                        if (new File(videoUri).exists()) {
                            if (new File(videoUri).length() != 0) {
                                inMovies.add(MovieCreator.build(videoUri));
                            }
                        }

                    }
                }
                List<Track> videoTracks = new LinkedList<Track>();
                List<Track> audioTracks = new LinkedList<Track>();

                for (Movie m : inMovies) {
                    for (Track t : m.getTracks()) {
                        if (t.getHandler().equals("soun")) {
                            audioTracks.add(t);
                        }
                        if (t.getHandler().equals("vide")) {
                            videoTracks.add(t);
                        }
                    }
                }

                Movie result = new Movie();

                if (!audioTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(audioTracks
                            .toArray(new Track[audioTracks.size()])));
                }

                if (!videoTracks.isEmpty()) {
                    result.addTrack(new AppendTrack(videoTracks
                            .toArray(new Track[videoTracks.size()])));
                }

                Container out = new DefaultMp4Builder().build(result);

                FileChannel fc = new RandomAccessFile(String.format(
                        MyConstant.SDSTORAGE + "tmpstorylisten.mp4"), "rw").getChannel();
                out.writeContainer(fc);
                fc.close();

            } catch (IOException e) {
                e.printStackTrace();
                LogUtil.e("异常");
            }

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            // Set again on each call; when playback ends it clears the toggle, resets the player
            // and sends what 0 so the caller can show the idle state.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // 正常播放完毕后的处理代码
                    isPlayer = false;
                    LogUtil.e("播放完毕");
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                    mediaPlayer.reset();

                    Message message = new Message();
                    message.what = 0;//表明操作的状态
                    mHandler.sendMessage(message);
                }
            });


            LogUtil.e("isPlayer:" + isPlayer);
            // The merge above runs even on this stopping path, so the temporary file is rebuilt
            // before playback is stopped.
            if (isPlayer) {
                isPlayer = false;
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.reset();
                LogUtil.e("播放暂停");

                Message message = new Message();
                message.what = 0;//表明操作的状态
                mHandler.sendMessage(message);
            } else {
                isPlayer = true;
                LogUtil.e(MyConstant.SDSTORAGE + "tmpstorylisten.mp4");
                try {

                    // setDataSource needs the idle state, which holds for a new player or one left
                    // reset by the stop branch or the completion listener.
                    mediaPlayer.setDataSource(MyConstant.SDSTORAGE
                            + "tmpstorylisten.mp4");
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mHandler.sendEmptyMessage(PLAY_START);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                CustomToast.showToast(mContext, "试听全部");
                return 5;
            }
        }
        return 0;
    }

    /**
     * Plays only Record/<nowCount>.mp4, treating a missing or zero-length file as not recorded and
     * returning 0; otherwise a call during playback stops it and returns 0, and a call while idle
     * starts it and returns 4.
     */
    @Override
    public int listen(int nowCount) {

        LogUtil.e("试听a:" + nowCount);
        final String filetest = filePath + storyName + "Record/" + nowCount + ".mp4";
        File file = new File(filetest);
        if (!file.exists()) {
            LogUtil.e("没有找到：" + filetest + "     文件");
            CustomToast.showToast(mContext, "本句还未录制");
            return 0;
        } else {
            if (file.length() == 0) {
                LogUtil.e("文件：" + filetest + "     大小为0");
                CustomToast.showToast(mContext, "本句还未录制");
                return 0;
            }
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    //正常播放完毕后的处理代码
                    isPlayer = false;
                    LogUtil.e("播放完毕");
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                    mediaPlayer.reset();

                    Message message = new Message();
                    message.what = 0;//表明操作的状态
                    mHandler.sendMessage(message);
                }
            });
            if (isPlayer) {
                isPlayer = false;
                mediaPlayer.pause();
                mediaPlayer.stop();
                mediaPlayer.reset();
                LogUtil.e("播放暂停");

                Message message = new Message();
                message.what = 0;//表明操作的状态
                mHandler.sendMessage(message);

            } else {
                isPlayer = true;
                LogUtil.e("changeView :播放  play:" + filetest);
                try {
                    mediaPlayer.setDataSource(filetest);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    mHandler.sendEmptyMessage(PLAY_START);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a failed prepare the toggle is cleared and the player reset, so the next
                    // call tries to start again instead of trying to stop.
                    isPlayer = false;
                    mediaPlayer.reset();
                }
                CustomToast.showToast(mContext, "试听");
                return 4;
            }

        }
        return 0;
    }

    /**
     * Merges the sentence held in count without moving to another sentence, so later recordings
     * still go to the same temp folder.
     */
    @Override
    public int stopThisSentenceRecord(int nowCount) {
        stopRecord(nowCount);
        CustomToast.showToast(mContext, "停止录音");
        return 0;
    }

    /**
     * Frees both media objects; stop on a recorder that is not recording throws
     * IllegalStateException, which is caught so release still runs.
     */
    @Override
    public void releaseAll() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            isPlayer = false;
        }
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                number++;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }
}
