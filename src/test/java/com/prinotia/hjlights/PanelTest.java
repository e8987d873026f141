/*
 * Drives the three panels and checks the frames they send. For BLE lamps the frame comes from
 * lamp.written(); for Wi-Fi lamps it is the one the cloud holds, read with cloudFrame. state cuts
 * out the state part, so that assertions compare hex fields by their position. preset, lit and
 * wheelRgb read the panel's views, and pickColour drags the wheel's handle. panelFrame reads the
 * last command kept on HJDataManager's first panel model. Each test leaves the panel and opens it
 * again, checking that the last state is shown.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.ByteUtils;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;
import com.prinotia.util.WebSocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The lamp panels CT30/CT40/CT50, opened from Home for a BLE lamp (faked GATT) or a Wi-Fi lamp (cloud stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PanelTest extends AppTest {

    static String state(String frame) {
        // Keeps the 18 characters at indices 18 to 35; tests slice them in pairs, e.g.
        // state(f).substring(6, 8) is frame characters 24 and 25.
        return frame.substring(18, 36);
    }

    /** The preset button showing this label (its lower one, or its only one). */
    static View preset(AppDriver app, String label) {
        RecyclerView grid = app.top().findViewById(R.id.ct_rgb_recycler);
        // Only rows laid out on screen are searched, so the label must be visible; otherwise an
        // AssertionError is thrown.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            TextView sub = row.findViewById(R.id.vh_rgb_bottom_tv);
            TextView center = row.findViewById(R.id.vh_rgb_center_tv);
            if ((sub.getVisibility() == View.VISIBLE ? sub : center).getText().toString().equals(label)) return row;
        }
        throw new AssertionError("no preset " + label);
    }

    static boolean lit(View v) {
        View dot = v.findViewById(R.id.panel_dot_rl);
        // Buttons carry panel_dot_rl and preset rows carry vh_shape_color_rl; either one being
        // visible marks the control as selected.
        return (dot != null ? dot : v.findViewById(R.id.vh_shape_color_rl)).getVisibility() == View.VISIBLE;
    }

    /** The R, G, B numbers the colour wheel shows, as hex. */
    static String wheelRgb(Activity a) {
        String hex = "";
        for (int id : new int[]{R.id.color_value_r, R.id.color_value_g, R.id.color_value_b}) {
            // Each decimal text is converted by ByteUtils and appended in R, G, B order; tests
            // compare the result with a six-character slice of the state.
            hex += ByteUtils.color_base10toBase16(((TextView) a.findViewById(id)).getText().toString());
        }
        return hex;
    }

    /** Drags the colour wheel's handle from the centre to the left. */
    static void pickColour(AppDriver app, Activity panel) {
        View touch = panel.findViewById(R.id.touch_rl);
        View handle = panel.findViewById(R.id.panel_center_iv);
        // From the handle's centre to 25% of the width and 40% of the height of the touch area.
        drag(app, touch, (handle.getLeft() + handle.getRight()) / 2f, (handle.getTop() + handle.getBottom()) / 2f,
                touch.getWidth() * 0.25f, touch.getHeight() * 0.4f);
    }

    static String panelFrame() {
        // The frame the open panel sent last, kept on the first panel model.
        return HJDataManager.getShared().panelModels.get(0).lastCommandStr;
    }

    /** Waits until the cloud holds the panel lamp's last command; returns its state part. */
    static String cloudState(AppDriver app, String account, String wifiId) throws Exception {
        // The frame is captured once, before polling, so the wait ends when the cloud holds this
        // exact frame; checked exceptions are wrapped because the lambda cannot throw them.
        String frame = panelFrame();
        app.until(() -> {
            try {
                return frame.equals(cloudFrame(account, wifiId));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return state(cloudFrame(account, wifiId));
    }

    @Test
    public void ct30OnBleLampSendsEachControlAndReopensWithItsState() throws Exception {
        // The BLE lamp exists before sign-in, so Home lists it when it loads.
        BleLamp lamp = bleLamp("AA:BB:CC:00:04:03", "03", "Desk", true);
        AppDriver app = signIn(newAccount(), 3000);
        Activity panel = openOnHome(app, "Desk");
        assertTrue(panel instanceof CT30Activity);

        String before = lamp.written();
        preset(app, "Yellow").performClick();
        assertTrue(app.texts().contains("Please turn on the light first"));
        // With the light off, a preset only raises the dialog: the written frame stays the same.
        assertEquals(before, lamp.written());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();

        app.click(R.id.panel_btn_power);
        assertEquals("01" + "02" + "08" + "00" + "ffffff" + "00" + "00", state(lamp.written()));
        slide(app, R.id.ct_bright_slider, 0.6f);
        slide(app, R.id.ct_speed_slider, 1f);
        preset(app, "Yellow").performClick();
        app.idle(0);
        // After brightness 0.6 and speed 1, Yellow sets the first four state bytes and its row
        // becomes selected.
        assertEquals("01" + "03" + "0a" + "04", state(lamp.written()).substring(0, 8));
        assertTrue(lit(preset(app, "Yellow")));
        app.click(R.id.panel_btn_auto);
        // Auto clears state characters 6 to 7 to 00.
        assertEquals("00", state(lamp.written()).substring(6, 8));

        pickColour(app, panel);
        String frame = lamp.written();
        // A wheel colour writes 0f followed by the wheel's R, G, B into characters 6 to 13, and
        // the panel model holds that same frame.
        assertEquals("0f" + wheelRgb(panel), state(frame).substring(6, 14));
        assertEquals(frame, panelFrame());

        app.back();
        // Leaving the panel stores the frame in the local device JSON; reopening shows power, the
        // level labels and the wheel colour taken from it.
        assertTrue(FastSP.getDeviceList().iterator().next().contains(frame));
        panel = openOnHome(app, "Desk");
        assertTrue(lit(panel.findViewById(R.id.panel_btn_power)));
        assertTrue(app.texts().containsAll(Arrays.asList("3 level", "10 level")));
        assertEquals(state(frame).substring(8, 14), wheelRgb(panel));
    }

    @Test
    public void ct50OnWifiLampSendsPauseAndModesAndReopensWithTheCloudsLastCommand() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "C50A01", "05", "Hall");
        AppDriver app = signIn(account, 3000);
        Activity panel = openOnHome(app, "Hall");
        assertTrue(panel instanceof CT50Activity);

        app.click(R.id.panel_btn_pause);
        assertTrue(app.texts().contains("Please turn on the light first"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        WebSocketManager.getShared().closeBlocking();   // the link drops: the frame goes out once it is back
        app.click(R.id.panel_btn_power);
        assertEquals("01", cloudState(app, account, "C50A01").substring(0, 2));
        app.click(R.id.panel_btn_pause);
        // Pause changes only the last state byte, from 00 to 01.
        assertEquals("01" + "02" + "08" + "00" + "ffffff" + "00" + "01", cloudState(app, account, "C50A01"));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));
        app.click(R.id.panel_btn_mode_sub);
        // Mode add gives 08, and mode sub then gives 0c.
        assertEquals("0c", cloudState(app, account, "C50A01").substring(6, 8));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));
        pickColour(app, panel);
        // A colour pick sets 0f at 6 to 7, and mode add then returns that byte to 08.
        assertEquals("0f" + wheelRgb(panel), cloudState(app, account, "C50A01").substring(6, 14));
        app.click(R.id.panel_btn_mode_add);
        assertEquals("08", cloudState(app, account, "C50A01").substring(6, 8));

        // Kept so the wait below can tell that Home has replaced the model with a freshly loaded
        // one.
        BindDeviceModel shown = HJDataManager.getShared().panelModels.get(0);
        app.back();
        app.click(R.id.nav_first_ll);   // the Home tab tapped again reloads the cloud's lamps
        app.waitFor(() -> HJDataManager.getShared().homeWifiItems.size() == 1 && HJDataManager.getShared().homeWifiItems.get(0) != shown);
        panel = openOnHome(app, "Hall");
        assertTrue(lit(panel.findViewById(R.id.panel_btn_power)));
        assertTrue(lit(panel.findViewById(R.id.panel_btn_pause)));
        assertTrue(lit(panel.findViewById(R.id.panel_btn_mode_add)));
        // Reopening from the cloud's last command lights power, pause and mode, and leaves auto
        // unlit.
        assertTrue(!lit(panel.findViewById(R.id.panel_btn_auto)));
    }

    @Test
    public void ct40OnBleLampSendsPresetsAndReopensWithIt() throws Exception {
        BleLamp lamp = bleLamp("AA:BB:CC:00:04:04", "04", "Shelf", true);
        AppDriver app = signIn(newAccount(), 3000);
        assertTrue(openOnHome(app, "Shelf") instanceof CT40Activity);

        app.click(R.id.panel_btn_power);
        slide(app, R.id.ct_speed_slider, 0.3f);
        preset(app, "Pulse").performClick();
        app.idle(0);
        // Speed 0.3 and the Pulse preset give these first four state bytes.
        assertEquals("01" + "02" + "03" + "0c", state(lamp.written()).substring(0, 8));
        app.back();
        openOnHome(app, "Shelf");
        assertTrue(lit(preset(app, "Pulse")));
        // After reopening, Pulse is selected and the speed label reads 3 level.
        assertTrue(app.texts().contains("3 level"));
    }

    @Test
    public void colourWheelReadsThePixelDrawnUnderTheFingerAndItsHandleStaysThere() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "C30A01", "03", "Wall");
        AppDriver app = signIn(account, 3000);
        Activity panel = openOnHome(app, "Wall");
        app.click(R.id.panel_btn_power);

        // A wheel picture of twice the view's pixels at twice the screen's density (drawn to fill the view): red left, blue right.
        View touch = panel.findViewById(R.id.touch_rl);
        int w = touch.getWidth() * 2, h = touch.getHeight() * 2;
        int[] pixels = new int[w * h];
        // Column is i % w: the left half is red and the right half blue, e.g. with w = 400, column
        // 150 is red and column 250 is blue.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % w < w / 2 ? Color.RED : Color.BLUE;
        Bitmap wheel = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        wheel.setDensity(2 * panel.getResources().getDisplayMetrics().densityDpi);
        ((ImageView) panel.findViewById(R.id.panel_color_iv)).setImageBitmap(wheel);

        View handle = panel.findViewById(R.id.panel_center_iv);
        // 75% across and halfway down lies in the blue half, so the frame's colour reads 0000ff.
        float x = touch.getWidth() * 0.75f, y = touch.getHeight() * 0.5f;
        drag(app, touch, (handle.getLeft() + handle.getRight()) / 2f, (handle.getTop() + handle.getBottom()) / 2f, x, y);
        assertEquals("0000ff", state(panelFrame()).substring(8, 14));

        touch.requestLayout();   // a layout pass that reaches the wheel, as a window resize does
        app.idle(0);
        // After the relayout the handle still covers the release point.
        assertTrue(handle.getLeft() < x && x < handle.getRight() && handle.getTop() < y && y < handle.getBottom());
    }
}
