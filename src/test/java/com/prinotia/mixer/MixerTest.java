/*
 * Drives MixerActivity, opened from a panel by tapping MIXER, by moving channel handles with raw
 * touch events. It checks the frame sent: the one written to the BLE lamp, or the one the cloud
 * holds for the Wi-Fi lamp. press puts a finger down on a handle and moves it without lifting;
 * release moves and lifts, so each release follows a press on the same channel. Finally the BLE
 * lamp's mixer is reopened to check that its channel values were kept apart from the Wi-Fi lamp's.
 */
package com.prinotia.mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.util.ByteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 8-channel mixer opened from CT30 (BLE lamp) and CT50 (Wi-Fi lamp). */
@RunWith(RobolectricTestRunner.class)
public class MixerTest extends AppTest {

    /** Puts a finger on the channel's handle and moves it to x (px in its track). */
    static void press(AppDriver app, int channel, float x) {
        View track = app.top().findViewById(channel).findViewById(R.id.mixer_row_rl);
        View handle = track.findViewById(R.id.mixer_handle_rl);
        long t = SystemClock.uptimeMillis();
        // The down event lands on the handle's centre so the drag grabs it; y stays at 5 px inside
        // the track.
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (handle.getLeft() + handle.getRight()) / 2f, 5, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 5, 0));
    }

    /** Moves the finger to x and lifts it. */
    static void release(AppDriver app, int channel, float x) {
        View track = app.top().findViewById(channel).findViewById(R.id.mixer_row_rl);
        long t = SystemClock.uptimeMillis();
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 5, 0));
        track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5, 0));
        // Idles after the lift so the final frame goes out before the test reads it.
        app.idle(0);
    }

    static String shown(AppDriver app, int channel) {
        // The channel's value as shown, in decimal.
        return ((TextView) app.top().findViewById(channel).findViewById(R.id.mixer_right_tv)).getText().toString();
    }

    static String hex(String decimal) {
        return ByteUtils.color_base10toBase16(decimal);
    }

    @Test
    public void channelsReachTheLampWhileDraggingAndAreRememberedPerLamp() throws Exception {
        BleLamp desk = bleLamp("AA:BB:CC:00:06:03", "03", "Desk", true);
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "M50A01", "05", "Hall");
        AppDriver app = signIn(account, 3000);

        openOnHome(app, "Desk");
        app.tap("MIXER");
        assertTrue(app.top() instanceof MixerActivity);
        assertEquals("128", shown(app, R.id.mixer_ch5));
        press(app, R.id.mixer_ch5, 40);
        // The frame expected while the finger is still down: a fixed prefix, then ch5's hex value
        // between two 80 bytes.
        String held = "a50203" + "80" + hex(shown(app, R.id.mixer_ch5)) + "80";
        app.waitFor(() -> desk.written().startsWith(held));   // the slider reports every 220 ms while held
        release(app, R.id.mixer_ch5, 150);
        String ch5 = shown(app, R.id.mixer_ch5);
        // After the lift, characters 6 to 11 hold ch5's final value between the same neighbours.
        assertEquals("80" + hex(ch5) + "80", desk.written().substring(6, 12));
        press(app, R.id.mixer_ch1, 30);
        release(app, R.id.mixer_ch1, 20);
        String ch1 = shown(app, R.id.mixer_ch1);
        // Characters 24 to 31: 0f, then ch1's value, then 8080.
        assertEquals("0f" + hex(ch1) + "8080", desk.written().substring(24, 32));
        app.back();
        app.back();

        openOnHome(app, "Hall");
        app.tap("MIXER");
        assertEquals("128", shown(app, R.id.mixer_ch5));
        press(app, R.id.mixer_ch8, 120);
        release(app, R.id.mixer_ch8, 170);
        String ch8 = shown(app, R.id.mixer_ch8);
        // The Hall lamp's frame reaches the cloud with a different prefix and trailing byte.
        app.waitFor(() -> cloudFrameOf(account).startsWith("a50305" + "80" + hex(ch8) + "00"));
        app.back();
        app.back();

        openOnHome(app, "Desk");
        app.tap("MIXER");
        assertEquals(ch1, shown(app, R.id.mixer_ch1));
        assertEquals(ch5, shown(app, R.id.mixer_ch5));
        // The Desk lamp's mixer keeps its own ch1 and ch5; ch8, which was moved only on Hall, is
        // still 128.
        assertEquals("128", shown(app, R.id.mixer_ch8));
    }

    private static String cloudFrameOf(String account) {
        try {
            // The checked exception is wrapped so the helper can be called inside waitFor's
            // lambda.
            return cloudFrame(account, "M50A01");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
