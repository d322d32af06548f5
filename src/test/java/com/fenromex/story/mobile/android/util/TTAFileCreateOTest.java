/*
 * Round-trips three recordings through a .tta pack. The audio files written to the cache dir come
 * from segment(0.5), an empty file and segment(1.2). TTAFileCreateO gets parallel arrays for
 * index, time, language, text count, text and file, then writes the pack. ParserTTASetFile must
 * run startHeadParse before startDataParse. The test also checks that writing again keeps the same
 * length, and that a file cut short makes the data parse throw IOException.
 */
package com.fenromex.story.mobile.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.fragment.CreateFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** The .tta pack of the recordings (TTAFileCreateO) read back by ParserTTASetFile: six items per sentence, audio last. */
@RunWith(RobolectricTestRunner.class)
public class TTAFileCreateOTest {

    @Test
    @SuppressWarnings("unchecked")
    public void packAndUnpackRoundTrip() throws Exception {
        AppHarness.host();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The middle file stays empty, and its text is "", to check that zero-length audio and
        // text survive the round trip.
        File first = new File(dir, "0.mp4"), empty = new File(dir, "1.mp4"), third = new File(dir, "2.mp4");
        byte[] firstAudio = CreateFlow.segment(0.5), thirdAudio = CreateFlow.segment(1.2);
        CreateFlow.write(first, firstAudio);
        CreateFlow.write(empty, new byte[0]);
        CreateFlow.write(third, thirdAudio);
        String[] texts = {"池塘里有一群小蝌蚪。", "", "“鲤鱼阿姨，我们的妈妈在哪里？”"};

        TTAFileCreateO pack = new TTAFileCreateO(3);
        // Position i of each array belongs to sentence i; all arrays have length 3, matching the
        // count given to the constructor.
        pack.setDatas(new int[]{0, 1, 2}, new int[]{500, 0, 1200}, new String[]{"ch", "ch", "ch"}, new int[]{10, 0, 16},
                texts, new File[]{first, empty, third});
        File tta = new File(dir, "story.tta");
        pack.startWrite(tta);

        ParserTTASetFile unpack = new ParserTTASetFile();
        unpack.startHeadParse(tta);
        ArrayList<byte[]> items = unpack.startDataParse();
        // Six items for each of the three sentences, 18 in all.
        assertEquals(3 * 6, items.size());
        int[] time = {500, 0, 1200}, textNumber = {10, 0, 16};
        byte[][] audio = {firstAudio, new byte[0], thirdAudio};
        for (int i = 0; i < 3; i++) {
            // Sentence i's items start at i * 6; for example, the third sentence's audio is item 2
            // * 6 + 5 = 17. The int items are read with ByteBuffer's default big-endian order.
            assertEquals(i, ByteBuffer.wrap(items.get(i * 6)).getInt());
            assertEquals(time[i], ByteBuffer.wrap(items.get(i * 6 + 1)).getInt());
            assertEquals("ch", new String(items.get(i * 6 + 2), StandardCharsets.UTF_8));
            assertEquals(textNumber[i], ByteBuffer.wrap(items.get(i * 6 + 3)).getInt());
            assertEquals(texts[i], new String(items.get(i * 6 + 4), StandardCharsets.UTF_8));
            assertArrayEquals(audio[i], items.get(i * 6 + 5));
        }

        // written again over the same file, the pack replaces it
        long once = tta.length();
        // If the pack appended instead of replacing, the length would grow instead of staying
        // equal.
        pack.startWrite(tta);
        assertEquals(once, tta.length());

        byte[] bad = Files.readAllBytes(tta.toPath());
        // Cutting off the last 100 bytes leaves the header intact, so startHeadParse still
        // succeeds and only startDataParse is expected to fail.
        Files.write(tta.toPath(), java.util.Arrays.copyOf(bad, bad.length - 100));
        ParserTTASetFile truncated = new ParserTTASetFile();
        truncated.startHeadParse(tta);
        try {
            truncated.startDataParse();
            throw new AssertionError("a cut .tta file was read");
        } catch (java.io.IOException expected) {
            // the sizes in the index no longer fit the file
        }
    }
}
