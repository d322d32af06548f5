/*
 * Checks SentenceSelectTree's line splitting by capturing what it posts to a main-looper Handler.
 * split runs getData, drains the main looper and requires exactly one message, with what 9969 and
 * a list of lines as obj. run builds a string of n copies of one character, so each case can place
 * a break mark at a known offset.
 */
package com.fenromex.story.mobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenromex.story.mobile.android.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Splitting a text for recording: lines of at most 32 characters, broken after 。？！, else ：；, else ，”, else hard; blanks dropped. */
@RunWith(RobolectricTestRunner.class)
public class SentenceSelectTreeTest {

    private static List<String> split(String text) {
        final List<List<String>> got = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                // Any other message code fails the test at delivery, so only the result message is
                // accepted.
                assertEquals(9969, msg.what);
                got.add((List<String>) msg.obj);
            }
        };
        new SentenceSelectTree(text, handler).getData();
        // Draining the main looper delivers the queued message; without it got would stay empty
        // and the size check would fail.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static String run(String c, int n) {
        return String.join("", java.util.Collections.nCopies(n, c));
    }

    @Test
    public void splitsIntoLinesAtThePreferredMarks() throws Exception {
        AppHarness.host();
        // The space and the newline are dropped, and the 11 remaining characters fit in one line.
        assertEquals(Arrays.asList("小兔子乖乖，把门开开。"), split("小兔子 乖乖，\n把门开开。 "));

        // s1 is 10 characters and s2 is 12, so s2's ！ sits at character 22, the last such mark
        // inside the first 32. The result is a 22-character line followed by s3's 20.
        String s1 = run("天", 9) + "。", s2 = run("地", 11) + "！", s3 = run("人", 19) + "。";
        assertEquals("the last 。？！ in the 32-character window ends the line",
                Arrays.asList(s1 + s2, s3), split(s1 + s2 + s3));

        // a is 16 characters with ，at 6 and ：at 16; b adds a ，at 27. The cut falls at the ：, and
        // b's 31 characters then fit whole.
        String a = run("天", 5) + "，" + run("地", 9) + "：", b = run("人", 10) + "，" + run("和", 20);
        assertEquals("：； before ，”", Arrays.asList(a, b), split(a + b));

        // The ” is the only mark, at character 20, so the line breaks there and the 20 remaining
        // characters form the second line.
        String c = run("天", 19) + "”" + run("地", 20);
        assertEquals(Arrays.asList(run("天", 19) + "”", run("地", 20)), split(c));

        assertEquals("no mark: a hard cut at 32", Arrays.asList(run("天", 32), run("天", 8)), split(run("天", 40)));
    }
}
