/*
 * Round-trips the creation containers through the app's own writers and parsers, and checks the
 * joined MP4. Each writer takes a record count and parallel arrays through setDatas before
 * startWrite. Each parser needs its head parse before its data parse, which returns every record's
 * items in one flat list. ParserAndCompose then joins raw clip bytes into one file and returns its
 * path, or an empty string for bytes that are not video.
 */
package com.fenromex.story.mobile.android.util;

import static com.fenromex.story.mobile.android.StoryScenes.samples;
import static com.fenromex.story.mobile.android.StoryScenes.silentMp4;
import static com.fenromex.story.mobile.android.StoryScenes.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.fenromex.story.mobile.android.entity.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The creation containers (.tta, .ata, .gda) as the app writes them come back apart, and their clips join into one MP4. */
@RunWith(RobolectricTestRunner.class)
public class CreationFileParsersTest {
    /**
     * A folder under the app's cache dir, separate from the story storage the service tests use.
     */
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "creations");

    @Test
    public void ttaAndAtaRecordsComeBackAndTheirClipsJoinIntoOneMp4() throws Exception {
        byte[] first = silentMp4(20);
        byte[] second = silentMp4(30);
        File[] clips = {write(new File(dir, "0.mp4"), first), write(new File(dir, "1.mp4"), second)};

        File tta = new File(dir, "小熊.tta");
        TTAFileCreateO tw = new TTAFileCreateO(2);
        tw.setDatas(new int[]{0, 1}, new int[]{520, 780}, new String[]{"ch", "ch"}, new int[]{0, 0}, new String[]{"从前", "后来"}, clips);
        tw.startWrite(tta);
        ParserTTASetFile tp = new ParserTTASetFile();
        tp.startHeadParse(tta);
        ArrayList<byte[]> records = tp.startDataParse();
        // A .tta gives six items per record, so record r's item i is at 6r + i: index 10 is record
        // 1's text, and 5 and 11 are the two clips.
        assertEquals("two records of six items", 12, records.size());
        assertEquals("后来", new String(records.get(10), StandardCharsets.UTF_8));
        assertArrayEquals(first, records.get(5));
        assertArrayEquals(second, records.get(11));

        File ata = new File(dir, "小熊.ata");
        ATAFileCreate aw = new ATAFileCreate(2);
        // The .ata takes two time arrays and two clip arrays; the second clip array is reversed,
        // so its items show which array ends up as item 6.
        aw.setDatas(new int[]{0, 1}, new int[]{0, 520}, new int[]{520, 780}, new String[]{"ch", "ch"}, new String[]{"从前", "后来"}, clips,
                new File[]{clips[1], clips[0]});
        aw.startWrite(ata);
        ParserATASetFile ap = new ParserATASetFile();
        FileHeader header = ap.startParserHead(ata);
        assertEquals(2, header.getCount());
        // Seven items per record, so 2 × 7 = 14: index 6 is record 0's item 6, from clips[1], and
        // 13 is record 1's, from clips[0].
        assertEquals(7, header.getItem());
        ArrayList<byte[]> ataRecords = ap.startParserData();
        assertEquals(14, ataRecords.size());
        assertArrayEquals("item 6 is the recording", second, ataRecords.get(6));
        assertArrayEquals(first, ataRecords.get(13));

        // Joins the two .tta clips by their bytes; the result path is the one given to the
        // constructor.
        String joined = new ParserAndCompose(new File(dir, "小熊.mp4").getPath())
                .startHandler(new ArrayList<byte[]>(Arrays.asList(records.get(5), records.get(11))));
        assertEquals(new File(dir, "小熊.mp4").getPath(), joined);
        assertEquals("the clips' frames follow each other", 50, samples(joined));
    }

    @Test
    public void gdaGivesCueTimesAndClips() throws Exception {
        byte[] clip = silentMp4(10);
        File[] clips = {write(new File(dir, "g0.mp4"), clip), write(new File(dir, "g1.mp4"), silentMp4(12))};
        File gda = new File(dir, "导读.gda");
        GDEFileCreate writer = new GDEFileCreate(2);
        writer.setDatas(new int[]{0, 1}, new int[]{300, 1000}, new String[]{"ch", "ch"}, new int[]{4, 4}, new String[]{"小兔子呀", "开开门吧"}, clips);
        writer.startWrite(gda);

        ParseGDAFile parser = new ParseGDAFile();
        parser.startHeadParse(gda);
        ArrayList<byte[]> records = parser.startDataParse();
        // Twelve items again, six per record, with indexes 1 and 7 holding the two cue times: 300
        // = 0x012C gives 0,0,1,44 and 1000 = 0x03E8 gives 0,0,3,232.
        assertEquals(12, records.size());
        assertArrayEquals("the cue time, big-endian in 10 ms steps", new byte[]{0, 0, 1, 44}, records.get(1));
        assertArrayEquals(new byte[]{0, 0, 3, (byte) 232}, records.get(7));
        assertEquals("开开门吧", new String(records.get(10), StandardCharsets.UTF_8));
        assertArrayEquals(clip, records.get(5));
    }

    @Test
    public void damagedFilesAreRefused() throws Exception {
        File[] clips = {write(new File(dir, "d0.mp4"), silentMp4(10))};
        File tta = new File(dir, "坏.tta");
        TTAFileCreateO tw = new TTAFileCreateO(1);
        tw.setDatas(new int[]{0}, new int[]{260}, new String[]{"ch"}, new int[]{0}, new String[]{"一"}, clips);
        tw.startWrite(tta);
        RandomAccessFile cut = new RandomAccessFile(tta, "rw");
        // Cutting 100 bytes leaves the head readable, so only the data parse is expected to fail.
        cut.setLength(cut.length() - 100);
        cut.close();
        ParserTTASetFile tp = new ParserTTASetFile();
        tp.startHeadParse(tta);
        try {
            tp.startDataParse();
            fail("a cut .tta was read");
        } catch (IOException expected) {
            // the index promises more than the file holds
        }

        // A hand-made head of 300 bytes, zero except bytes 23 and 27.
        byte[] head = new byte[300];
        head[23] = 5;
        head[27] = 6;
        File gda = write(new File(dir, "坏.gda"), head);
        ParseGDAFile gp = new ParseGDAFile();
        gp.startHeadParse(gda);
        try {
            gp.startDataParse();
            fail("a .gda claiming five records was read");
        } catch (IOException expected) {
            // five records are announced, none are there
        }

        File out = new File(dir, "坏.mp4");
        // Non-video bytes give an empty path and leave no output file behind.
        assertEquals("", new ParserAndCompose(out.getPath()).startHandler(new ArrayList<byte[]>(Arrays.asList("不是视频".getBytes(StandardCharsets.UTF_8)))));
        assertFalse(out.exists());
    }
}
