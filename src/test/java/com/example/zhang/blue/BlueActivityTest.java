/*
 * Robolectric tests that drive BlueActivity as a user would: sign in, open the user page, tap the
 * Bluetooth row and launch the activity that the tap starts. Discovery, pairing and bonding are
 * simulated with shadow devices and hand-sent system broadcasts. Each test then checks what the
 * screen, the "BLUE" preferences, the audio route and the bond state show. The cases are a speaker
 * that pairs, a phone without Bluetooth support, and devices that are skipped or refuse to pair.
 */
package com.example.zhang.blue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.AppHarness;
import com.fenromex.story.mobile.android.MyTabSteps;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.activity.MainActivity;
import com.fenromex.story.mobile.android.fragment.UserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/** My › User › story machine: search, pair and connect a Bluetooth speaker. */
@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {
    /** BluetoothClass major class audio/video: a loudspeaker and, outside the filter, a phone. */
    private static final int LOUDSPEAKER = 0x0414;
    private static final int PHONE = 0x020C;

    /**
     * Turns the adapter on before the user page opens, checks that the tap starts BlueActivity,
     * and launches it from that intent.
     */
    private BlueActivity openFromUserPage() throws Exception {
        MainActivity main = MyTabSteps.signIn("test", "123456");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UserFragment user = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        user.getView().findViewById(R.id.blue_rl).performClick();
        // nextStarted waits, with a limit of 1000, for the next activity start intent.
        Intent intent = AppHarness.nextStarted(1000);
        assertEquals(BlueActivity.class.getName(), intent.getComponent().getClassName());
        return (BlueActivity) AppHarness.launch(intent);
    }

    /**
     * Builds a shadow device; pairs decides whether a bond attempt made by the activity succeeds.
     */
    private static BluetoothDevice device(String address, String name, int deviceClass, boolean pairs) throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // BluetoothClass has no public int constructor, so reflection is used to build one with
        // the given device class.
        Constructor<BluetoothClass> make = BluetoothClass.class.getDeclaredConstructor(int.class);
        make.setAccessible(true);
        shadowOf(device).setBluetoothClass(make.newInstance(deviceClass));
        shadowOf(device).setCreatedBond(pairs);
        return device;
    }

    /** What the system broadcasts while it searches and pairs. */
    private static void system(Context context, String action, BluetoothDevice device, int bondState) throws InterruptedException {
        Intent intent = new Intent(action);
        if (device != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        }
        // Extras are added only when given: a null device or a bond state of 0 leaves them out, as
        // for discovery finished.
        if (bondState != 0) {
            intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState);
        }
        // Stops the shadow adapter's discovery so that isDiscovering matches the broadcast.
        if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        }
        context.sendBroadcast(intent);
        MyTabSteps.waitFor(() -> true, 0);
    }

    private static String text(BlueActivity blue, int id) {
        return ((TextView) blue.findViewById(id)).getText().toString();
    }

    @Test
    public void searchPairsAndConnectsTheStoryMachine() throws Exception {
        BlueActivity blue = openFromUserPage();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        blue.findViewById(R.id.search_story_math).performClick();
        // The search button starts discovery, and the status shows the linking text.
        assertTrue(adapter.isDiscovering());
        assertEquals(blue.getString(R.string.linking), text(blue, R.id.text));

        BluetoothDevice speaker = device("00:11:22:33:44:55", "故事机", LOUDSPEAKER, true);
        system(blue, BluetoothDevice.ACTION_FOUND, speaker, 0);
        // The found loudspeaker is bonded right away, which shows that the activity called
        // createBond and the shadow allowed it.
        assertEquals(BluetoothDevice.BOND_BONDED, speaker.getBondState());
        system(blue, BluetoothDevice.ACTION_PAIRING_REQUEST, speaker, 0);
        // The pairing request is answered with the PIN "0000".
        assertEquals("0000", new String(shadowOf(speaker).getPin(), StandardCharsets.UTF_8));
        // The BONDED broadcast is what switches the screen to the connected state checked below.
        system(blue, BluetoothDevice.ACTION_BOND_STATE_CHANGED, speaker, BluetoothDevice.BOND_BONDED);

        assertEquals(blue.getString(R.string.linked), text(blue, R.id.text));
        assertEquals(blue.getString(R.string.dislink), text(blue, R.id.stop_blue));
        assertEquals(View.GONE, blue.findViewById(R.id.search_story_math).getVisibility());
        // The name and address of the connected speaker are saved in the "BLUE" preferences.
        assertEquals("故事机", blue.getSharedPreferences("BLUE", Context.MODE_PRIVATE).getString("BLUE_NAME", ""));
        assertEquals("00:11:22:33:44:55", blue.getSharedPreferences("BLUE", Context.MODE_PRIVATE).getString("BLUE_ADDRESS", ""));
        // Connecting also turns Bluetooth SCO audio on.
        assertTrue(((AudioManager) blue.getSystemService(Context.AUDIO_SERVICE)).isBluetoothScoOn());
        ImageView logo = blue.findViewById(R.id.image);
        // Once connected, the logo switches to the story_machine_w image.
        assertEquals(R.drawable.story_machine_w, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void phoneWithoutBluetoothOffersNoSearch() throws Exception {
        MainActivity main = MyTabSteps.signIn("test", "123456");
        // Bluetooth is reported as unsupported before the user page opens.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        UserFragment user = MyTabSteps.openMy(main, R.id.btn_fragmentmy_user);
        user.getView().findViewById(R.id.blue_rl).performClick();
        BlueActivity blue = (BlueActivity) AppHarness.launch(AppHarness.nextStarted(1000));
        // The status text starts with an apology, and no search button is shown.
        assertTrue(text(blue, R.id.text).startsWith("抱歉"));
        assertEquals(View.GONE, blue.findViewById(R.id.search_story_math).getVisibility());
    }

    @Test
    public void deviceThatFailsToPairOrIsNoSpeakerIsNotKept() throws Exception {
        BlueActivity blue = openFromUserPage();
        blue.findViewById(R.id.search_story_math).performClick();

        // a phone nearby is not a story machine: it is not paired, and the search ends with nothing found
        BluetoothDevice phone = device("00:11:22:33:44:66", "手机", PHONE, true);
        system(blue, BluetoothDevice.ACTION_FOUND, phone, 0);
        // The phone would accept a bond, so BOND_NONE shows that the activity did not try; its
        // device class is what keeps it out.
        assertEquals(BluetoothDevice.BOND_NONE, phone.getBondState());
        // With nothing kept, the end of discovery shows the not-found text, and the button turns
        // into relink.
        system(blue, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);
        assertTrue(text(blue, R.id.text).startsWith("没有找到您的故事机"));
        assertEquals(blue.getString(R.string.btn_relink), text(blue, R.id.stop_blue));

        // a speaker that refuses to pair: nothing is saved and the screen does not say connected
        blue.findViewById(R.id.search_story_math).performClick();
        // A loudspeaker whose bond attempt fails.
        BluetoothDevice refusing = device("00:11:22:33:44:77", "坏故事机", LOUDSPEAKER, false);
        system(blue, BluetoothDevice.ACTION_FOUND, refusing, 0);
        // A BOND_NONE broadcast reports the failed pairing.
        system(blue, BluetoothDevice.ACTION_BOND_STATE_CHANGED, refusing, BluetoothDevice.BOND_NONE);
        assertEquals(BluetoothDevice.BOND_NONE, refusing.getBondState());
        assertFalse(blue.getString(R.string.linked).equals(text(blue, R.id.text)));
        // No name is saved, the search button is shown again, and the logo is the story_machine_b
        // image.
        assertEquals("", blue.getSharedPreferences("BLUE", Context.MODE_PRIVATE).getString("BLUE_NAME", ""));
        assertEquals(View.VISIBLE, blue.findViewById(R.id.search_story_math).getVisibility());
        ImageView logo = blue.findViewById(R.id.image);
        assertEquals(R.drawable.story_machine_b, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }
}
