/*
 * Checks how the Story tab's five bottom buttons choose their picture from the changeSkin value in
 * the "change" preferences. The first test writes a 40×30 PNG to /storage/sdcard/search2.png,
 * turns the skin on and signs in. It then expects each button's bottom drawable to be a bitmap
 * that was not made from a resource, 40 pixels wide and equal to the one on the previous button.
 * The second test turns the skin on without writing the file and expects each button to have no
 * drawable or a resource one. The first test deletes its file and the directories it created in
 * finally.
 */
package com.fenromex.story.mobile.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;

import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The Story tab's buttons take the custom skin picture when the skin is switched on and its file exists. */
@RunWith(RobolectricTestRunner.class)
public class StoryFragmentSkinTest {
    /**
     * The five Story tab buttons whose bottom drawable is checked.
     */
    private static final int[] BUTTONS = {R.id.btn_fragmentstory_homepage, R.id.btn_fragmentstory_recommend, R.id.btn_fragmentstory_classify,
            R.id.btn_fragmentstory_ranking, R.id.btn_fragmentstory_search};

    @Test
    public void customSkinPictureIsShownOnTheStoryTab() throws Exception {
        File skin = new File("/storage/sdcard/search2.png");
        List<File> made = new ArrayList<>();
        // Walks up from the skin's folder until it reaches one that exists, putting each missing
        // folder at the front. If only /storage exists, made ends as [/storage/sdcard]; if neither
        // exists, it ends as [/storage, /storage/sdcard].
        for (File dir = skin.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            made.add(0, dir);
        }
        try {
            // mkdirs returns false when the folder already exists, so isDirectory accepts that
            // case too.
            assertTrue(skin.getParentFile().mkdirs() || skin.getParentFile().isDirectory());
            // The 40-pixel width written here is what identifies the custom picture later.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", skin);
            RuntimeEnvironment.getApplication().getSharedPreferences("change", Context.MODE_PRIVATE).edit()
                    .putString("changeSkin", "true").commit();

            MainActivity main = MyTabSteps.signIn("test", "123456");
            Drawable first = null;
            for (int id : BUTTONS) {
                // Index 3 of getCompoundDrawables is the bottom drawable.
                Drawable bottom = ((Button) main.findViewById(id)).getCompoundDrawables()[3];
                assertTrue(bottom instanceof BitmapDrawable);
                // A resource id of zero or less means the drawable was not built from a resource,
                // so it came from the file.
                assertTrue(shadowOf(bottom).getCreatedFromResId() <= 0);
                assertEquals(40, ((BitmapDrawable) bottom).getBitmap().getWidth());
                if (first != null) {
                    // Each button after the first must show a drawable equal to the one before it.
                    assertEquals(first, bottom);
                }
                first = bottom;
            }
        } finally {
            skin.delete();
            // Deletes the created folders from the innermost out, because a folder can be removed
            // only once it is empty.
            for (int i = made.size() - 1; i >= 0; i--) {
                made.get(i).delete();
            }
        }
    }

    @Test
    public void skinOffOrFileMissingKeepsTheDefaultButtons() throws Exception {
        // The skin is on, but nothing here writes search2.png, so this case covers the
        // missing-file branch.
        RuntimeEnvironment.getApplication().getSharedPreferences("change", Context.MODE_PRIVATE).edit()
                .putString("changeSkin", "true").commit();
        MainActivity main = MyTabSteps.signIn("test", "123456");
        for (int id : BUTTONS) {
            Drawable bottom = ((Button) main.findViewById(id)).getCompoundDrawables()[3];
            // Null or a resource-based drawable both count as the default look.
            assertTrue(bottom == null || shadowOf(bottom).getCreatedFromResId() > 0);
        }
    }
}
