/*
 * Joins several in-memory MP4 files into one file at the path given to the constructor. Each input
 * is parsed with mp4parser, and its tracks are sorted into sound and video lists by handler type.
 * Each list is then joined end to end with AppendTrack, and the resulting container is written
 * through a file channel. Any exception is logged and turned into an empty-string result.
 */
package com.fenromex.story.mobile.android.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 把一段段 mp4 录音（TTA/ATA 文件里取出的数据）按顺序拼成一个 mp4 文件
 */
public class ParserAndCompose {
    /**
     * This is the destination path, set once per instance; every successful call replaces the file
     * there.
     */
    private String outPath;

    public ParserAndCompose(String outPath) {
        this.outPath = outPath;
    }

    /**
     * @param mp4Datas 每一项是一个完整的 mp4 文件内容
     * @return 合成后的文件路径，失败时为 ""
     */
    public String startHandler(ArrayList<byte[]> mp4Datas) {
        RandomAccessFile randomAccessFile = null;
        try {
            List<Track> audioTracks = new LinkedList<Track>();
            List<Track> videoTracks = new LinkedList<Track>();
            // Input order decides playback order, because tracks are appended in list order. Null
            // or empty entries are skipped, so a list made up only of those ends in the
            // empty-result branch.
            for (byte[] data : mp4Datas) {
                if (data == null || data.length == 0) {
                    continue;
                }
                Movie movie = MovieCreator.build(new MemoryDataSourceImpl(data));
                for (Track track : movie.getTracks()) {
                    // Tracks whose handler is neither "soun" nor "vide" are dropped.
                    if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    } else if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    }
                }
            }
            if (audioTracks.isEmpty() && videoTracks.isEmpty()) {
                LogUtil.e("没有可合成的音频");
                return "";
            }
            Movie result = new Movie();
            if (!audioTracks.isEmpty()) {
                // The sound tracks from all inputs become one track. For example, three 5-second
                // clips give a single 15-second track.
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }
            Container out = new DefaultMp4Builder().build(result);
            File file = new File(outPath);
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // The old file is deleted first because RandomAccessFile in "rw" mode does not
            // truncate. Without this, a longer previous file would leave its tail after the new
            // content.
            if (file.exists()) {
                file.delete();
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            FileChannel fc = randomAccessFile.getChannel();
            out.writeContainer(fc);
            // On the success path the channel is closed here, and the finally block still closes
            // the RandomAccessFile on every path.
            fc.close();
            return outPath;
        } catch (Exception e) {
            LogUtil.e("mp4合成失败:" + e);
            return "";
        } finally {
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
