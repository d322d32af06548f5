/*
 * Writes guide files with GDEFileCreate and reads them back through ParseGDAFile, checking every
 * record item by item with assertRecord. One test covers a text-only .gde, a .gda with a missing
 * clip, and rewriting the .gda with fewer cues.
 */
package com.fenromex.story.mobile.android.util;

import static com.fenromex.story.mobile.android.StoryScenes.silentMp4;
import static com.fenromex.story.mobile.android.StoryScenes.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** The guide files as the app writes them (GDEFileCreate) come back whole through its reader (ParseGDAFile). */
@RunWith(RobolectricTestRunner.class)
public class GuideFilesRoundTripTest {
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "guides");

    private static ArrayList<byte[]> read(File file) throws Exception {
        ParseGDAFile parser = new ParseGDAFile();
        parser.startHeadParse(file);
        return parser.startDataParse();
    }

    /**
     * Records are six items each, starting at record * 6. The expected order and cue time are
     * rebuilt big-endian from their low bytes only, so record must be under 128 and time under
     * 65536; for example 1300 = 0x0514 expects 0,0,5,20. The text length is compared with
     * text.length(), a char count, not the UTF-8 byte count.
     */
    private static void assertRecord(ArrayList<byte[]> items, int record, int time, String text, byte[] clip) {
        int at = record * 6;
        assertArrayEquals("order", new byte[]{0, 0, 0, (byte) record}, items.get(at));
        assertArrayEquals("cue time", new byte[]{0, 0, (byte) (time >> 8), (byte) time}, items.get(at + 1));
        assertEquals("ch", new String(items.get(at + 2), StandardCharsets.UTF_8));
        assertArrayEquals("text length", new byte[]{0, 0, 0, (byte) text.length()}, items.get(at + 3));
        assertEquals(text, new String(items.get(at + 4), StandardCharsets.UTF_8));
        assertArrayEquals("clip", clip, items.get(at + 5));
    }

    @Test
    public void gdeTextsAndGdaClipsComeBackAsWritten() throws Exception {
        // .gde, as the text guide screen saves it: texts at their cue times, no clip files.
        File gde = new File(dir, "导读.gde");
        // The folder is made here because the .gde is the first file written into it.
        dir.mkdirs();
        String[] texts = {"从前有个放羊娃", "“狼来了！”他大喊"};
        GDEFileCreate writer = new GDEFileCreate(2);
        // The fourth array gives each text's char count, which assertRecord expects back as item
        // 3. An empty path per cue means no clip and reads back as an empty item.
        writer.setDatas(new int[]{0, 1}, new int[]{200, 1300}, new String[]{"ch", "ch"}, new int[]{texts[0].length(), texts[1].length()},
                texts, new File[]{new File(""), new File("")});
        writer.startWrite(gde);
        ArrayList<byte[]> entries = read(gde);
        assertEquals(12, entries.size());
        assertRecord(entries, 0, 200, texts[0], new byte[0]);
        assertRecord(entries, 1, 1300, texts[1], new byte[0]);

        // .gda, as the guide recorder saves it over Record/<i>.mp4: the second cue was never recorded.
        byte[] first = silentMp4(10);
        byte[] third = silentMp4(14);
        // Record/1.mp4 is only named and never written, so cue 1's clip comes back empty.
        File[] clips = {write(new File(dir, "Record/0.mp4"), first), new File(dir, "Record/1.mp4"), write(new File(dir, "Record/2.mp4"), third)};
        File gda = new File(dir, "导读.gda");
        GDEFileCreate recorder = new GDEFileCreate(3);
        recorder.setDatas(new int[]{0, 1, 2}, new int[]{200, 1300, 2500}, new String[]{"ch", "ch", "ch"}, new int[]{1, 1, 1},
                new String[]{"一", "二", "三"}, clips);
        recorder.startWrite(gda);
        ArrayList<byte[]> recorded = read(gda);
        assertEquals(18, recorded.size());
        assertRecord(recorded, 0, 200, "一", first);
        assertRecord(recorded, 1, 1300, "二", new byte[0]);
        assertRecord(recorded, 2, 2500, "三", third);

        // Saving again over the same file (fewer cues) leaves nothing of the longer file behind.
        GDEFileCreate again = new GDEFileCreate(1);
        // Writes one record over the three-record file; getting 6 items back shows the old tail
        // was dropped rather than left after the new data.
        again.setDatas(new int[]{0}, new int[]{200}, new String[]{"ch"}, new int[]{1}, new String[]{"一"}, new File[]{clips[0]});
        again.startWrite(gda);
        ArrayList<byte[]> shorter = read(gda);
        assertEquals(6, shorter.size());
        assertRecord(shorter, 0, 200, "一", first);
    }
}
