/*
 * Exercises the .pau break-point file from both writers (PAUFileCreateO.startBC and startWrite)
 * and both readers (the callback-based startParse and the parsePAUFor…C calls), plus the MP3 pause
 * detection of MP3ToPCMUtil. Times go in as milliseconds and read back in 10 ms steps. The helpers
 * startParse and points turn a parse into two arrays and a comparable string, so the Java and
 * native readers can be checked against each other.
 */
package com.fenromex.story.mobile.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenromex.story.mobile.android.app.MyApplication;
import com.fenromex.story.mobile.android.entity.BreakPoint;
import com.fenromex.story.mobile.android.entity.FileBreakPointHeader;
import com.fenromex.story.mobile.android.entity.PointFileInformation;
import com.fenromex.story.mobile.android.entity.StoryInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sentence break-point file (.pau) as native-lib and the Java side write and read it, and the pauses
 * native-lib finds in an MP3 (tones.mp3, 16 kHz mono, 7.1 s: a 440 Hz tone with silences at 1.03-1.73 s,
 * 3.84-4.91 s and 5.91-6.6 s).
 */
@RunWith(RobolectricTestRunner.class)
public class PAUFileFormatTest {
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pau");

    /** The test MP3, read from the sources: Maven filters the test resources, which would change its bytes. */
    public static byte[] tones() throws IOException {
        // A relative path resolved against the working directory, so the tests must run from the
        // module root.
        return Files.readAllBytes(new File("src/test/resources/com/fenromex/story/mobile/android/util/tones.mp3").toPath());
    }

    private static BreakPoint[][] startParse(File file) throws IOException {
        final BreakPoint[][] read = new BreakPoint[2][];
        // read is returned straight after, so this relies on callBack running before startParse
        // returns; otherwise both slots stay null.
        new ParsePAUFile(file).startParse(new ParsePAUFile.Ia() {
            @Override
            public void callBack(BreakPoint[] recomBreakPoints, BreakPoint[] totalBreakPoints) {
                read[0] = recomBreakPoints;
                read[1] = totalBreakPoints;
            }
        });
        return read;
    }

    /** order, time, pause time, artificial flag of each point. */
    private static String points(BreakPoint[] points) {
        StringBuilder b = new StringBuilder();
        // Each point prints as [order time pauseTime artificial], for example [1 430 110 1].
        for (BreakPoint p : points) {
            b.append('[').append(p.getOrder()).append(' ').append(p.getTime()).append(' ').append(p.getPauseTime()).append(' ')
                    .append(p.getIsArtificial()).append(']');
        }
        return b.toString();
    }

    @Test
    public void pauWrittenByNativeLibReadsBackInJavaAndNative() throws Exception {
        dir.mkdirs();
        // as ChangePAUPointAcitvity saves them: milliseconds, the recommended point numbered on its own
        ArrayList<BreakPoint> total = new ArrayList<>(Arrays.asList(new BreakPoint(0, 1350, 600, 0),
                new BreakPoint(1, 4300, 1100, 1), new BreakPoint(2, 6250, 600, 0)));
        // The recommended list is numbered from 0 on its own, though its point is the total list's
        // order 1.
        ArrayList<BreakPoint> recommended = new ArrayList<>(Arrays.asList(new BreakPoint(0, 4300, 1100, 1)));
        File pau = new File(dir, "小兔子乖乖.pau");
        new PAUFileCreateO().startBC(pau.getPath(), 3, total, 1, recommended);
        // 512 header bytes, plus 16 bytes for each of the four points (three total, one
        // recommended), plus 4, gives 580 bytes.
        assertEquals(512 + 4 * 16 + 4, pau.length());

        BreakPoint[][] read = startParse(pau);
        // Values read back divided by 10: 4300 ms becomes 430 and 1100 ms becomes 110.
        assertEquals("read back in 10 ms steps", "[0 430 110 1]", points(read[0]));
        assertEquals("[0 135 60 0][1 430 110 1][2 625 60 0]", points(read[1]));
        ParsePAUFile parser = new ParsePAUFile(pau);
        // The native readers must give the same strings as the Java callback.
        assertEquals(points(read[0]), points(parser.parsePAUForRecommendC(pau.getPath())));
        assertEquals(points(read[1]), points(parser.parsePAUForTotalC(pau.getPath())));

        // the header is the Java writer's layout: an empty file from each writer differs only in its update time
        File javaPau = new File(dir, "java.pau");
        PAUFileCreateO javaWriter = new PAUFileCreateO(new FileBreakPointHeader(0, 0));
        javaWriter.setPoint(new BreakPoint[0], new BreakPoint[0]);
        javaWriter.startWrite(javaPau, new PointFileInformation());
        File nativePau = new File(dir, "native.pau");
        new PAUFileCreateO().startBC(nativePau.getPath(), 0, new BreakPoint[0], 0, new BreakPoint[0]);
        byte[] fromJava = Files.readAllBytes(javaPau.toPath());
        byte[] fromNative = Files.readAllBytes(nativePau.toPath());
        assertEquals(fromJava.length, fromNative.length);
        assertEquals("the update time, big-endian ms", System.currentTimeMillis(), ByteBuffer.wrap(fromNative, 28, 8).getLong(), 60000);
        // Bytes 28 to 35 hold the update time; zeroing them leaves only the layout to compare.
        Arrays.fill(fromNative, 28, 36, (byte) 0);
        assertArrayEquals(fromJava, fromNative);
        assertEquals(0, startParse(nativePau)[1].length);
    }

    @Test
    public void pausesInAnMp3BecomeBreakPoints() throws Exception {
        dir.mkdirs();
        File mp3 = new File(dir, "tones.mp3");
        Files.write(mp3.toPath(), tones());
        int[] a = ((MyApplication) RuntimeEnvironment.getApplication()).getPoint(); // the app's thresholds, as MP3ToPCMUtil passes them
        File pau = new File(dir, "tones.pau");
        MP3ToPCMUtil util = new MP3ToPCMUtil(null, new StoryInformation(), null);
        // The native detector returns "ok" on success; its .pau output is then read like any
        // other.
        assertEquals("ok", util.mp3Test2(mp3.getPath(), pau.getPath(), a[0], a[1], a[2], a[3], a[4], "", ""));

        BreakPoint[][] read = startParse(pau);
        assertEquals(points(read[1]), 3, read[1].length);
        // The silences' middles and lengths in 10 ms steps: 1.03-1.73 s gives 138 and 70,
        // 3.84-4.91 s gives 437.5 and 107, and 5.91-6.6 s gives 625.5 and 69, each allowed 20
        // either way.
        int[] middles = {138, 438, 625};
        int[] lengths = {70, 107, 70};
        for (int i = 0; i < 3; i++) {
            assertEquals(i, read[1][i].getOrder());
            assertEquals(points(read[1]), middles[i], read[1][i].getTime(), 20);
            assertEquals(points(read[1]), lengths[i], read[1][i].getPauseTime(), 20);
        }
        // recommended: the longest pause at least 3.5 s after the last one; nothing 3.5 s after 4.4 s
        assertEquals(points(read[0]), 1, read[0].length);
        // The only recommended point is the total list's second point, at about 4.38 s.
        assertEquals(read[1][1].getTime(), read[0][0].getTime());

        File pcm = new File(dir, "tones.pcm");
        assertEquals("ok", util.mp3Test(mp3.getPath(), pcm.getPath()));
        // 7.1 s × 16000 samples × 2 bytes = 227200 bytes, give or take 0.2 s (6400 bytes).
        assertEquals("16-bit mono samples of 7.1 s and the encoder's padding", 7.1 * 16000 * 2, pcm.length(), 16000 * 2 * 0.2);
    }

    @Test
    public void damagedFilesAreRefused() throws Exception {
        dir.mkdirs();
        File pau = new File(dir, "cut.pau");
        new PAUFileCreateO().startBC(pau.getPath(), 2, new BreakPoint[]{new BreakPoint(0, 1000, 500, 0), new BreakPoint(1, 5000, 500, 0)},
                1, new BreakPoint[]{new BreakPoint(0, 5000, 500, 1)});
        RandomAccessFile cut = new RandomAccessFile(pau, "rw");
        // The header announces three points, but only 2 × 16 bytes follow it.
        cut.setLength(512 + 2 * 16);
        cut.close();
        try {
            startParse(pau);
            fail("a .pau promising three points but holding two was read");
        } catch (IOException expected) {
            // Invalid PAU header
        }
        ParsePAUFile parser = new ParsePAUFile(pau);
        // The native readers return null both for a damaged file and for a missing one.
        assertNull(parser.parsePAUForTotalC(pau.getPath()));
        assertNull(parser.parsePAUForRecommendC(new File(dir, "none.pau").getPath()));

        try {
            new PAUFileCreateO().startBC(new File(dir, "no/such/dir.pau").getPath(), 0, new BreakPoint[0], 0, new BreakPoint[0]);
            fail("a .pau was written into a missing folder");
        } catch (Exception expected) {
            // Catching Exception lets any other exception type reach the instanceof check and fail
            // as an assertion.
            assertTrue(expected instanceof IOException);
        }

        File notMp3 = new File(dir, "text.mp3");
        Files.write(notMp3.toPath(), "不是音频".getBytes("UTF-8"));
        File out = new File(dir, "text.pau");
        assertNotEquals("ok", new MP3ToPCMUtil(null, new StoryInformation(), null)
                .mp3Test2(notMp3.getPath(), out.getPath(), 3000, 800, 2, 40, 35, "", ""));
        // A failed detection leaves no .pau behind.
        assertFalse(out.exists());
    }
}
