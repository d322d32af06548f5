/*
 * Checks crash handling end to end: a worker thread throws, the app's handler writes the crash to
 * log.txt and posts it as a feedback node, and the log is deleted once sent. A unique marker from
 * System.nanoTime ties each crash to its report among the server's nodes. With the Settings send
 * switch off, the log is kept and not sent until the switch is back on and MainActivity starts
 * again.
 */
package com.fenromex.story.mobile.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.fragment.CommandFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** A crash is written to log.txt and reported to the server as a feedback node; the Settings switch can hold it back. */
@RunWith(RobolectricTestRunner.class)
public class DeBugHandlerTest {
    private static final File LOG = new File(MyConstant.SDSTORAGE + "log.txt");

    private static void crash(String message) throws InterruptedException {
        // Throwing on a separate thread sends the exception to uncaught-exception handling instead
        // of failing the test, and join waits for the thread to die.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        worker.start();
        worker.join();
    }

    private static boolean reported(String marker) {
        for (Map<String, Object> node : AppHarness.server().nodes().values()) {
            if ("feedback".equals(node.get("type")) && node.toString().contains(marker)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void crashIsLoggedAndReported() throws Exception {
        MyTabSteps.signIn("test", "123456");
        // Clearing the log first means the later !LOG.exists() check can only pass by the log
        // being removed after this crash.
        LogUtil.deleteLogFile();
        String marker = "crash-" + System.nanoTime();
        crash(marker);
        assertTrue(MyTabSteps.waitFor(() -> reported(marker), 20000));
        assertTrue(MyTabSteps.waitFor(() -> !LOG.exists(), 5000));
    }

    @Test
    public void uploadSwitchedOffKeepsTheLogUntilAllowed() throws Exception {
        MainActivity main = MyTabSteps.signIn("test", "123456");
        LogUtil.deleteLogFile();
        CommandFragment settings = MyTabSteps.openMy(main, R.id.btn_fragmentmy_command);
        // The first click turns the upload switch off.
        settings.getView().findViewById(R.id.fragment_command_rl_ssv_send).performClick();

        String marker = "kept-" + System.nanoTime();
        crash(marker);
        // The condition is never true, so this only waits 500 ms for the crash to be written.
        MyTabSteps.waitFor(() -> false, 500);
        assertTrue(new String(Files.readAllBytes(LOG.toPath()), StandardCharsets.UTF_8).contains(marker));
        assertFalse(reported(marker));

        // allowed again: the next start of the main screen sends the kept log
        settings.getView().findViewById(R.id.fragment_command_rl_ssv_send).performClick();
        main.finish();
        AppHarness.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertTrue(MyTabSteps.waitFor(() -> reported(marker), 20000));
        assertTrue(MyTabSteps.waitFor(() -> !LOG.exists(), 5000));
    }
}
