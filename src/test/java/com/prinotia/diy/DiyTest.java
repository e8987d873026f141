package com.prinotia.diy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.R;
import com.prinotia.hjlights.PanelTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DIY colour sequences: list, create, edit, switch and delete through the cloud stand-in; played from the panels. */
@RunWith(RobolectricTestRunner.class)
public class DiyTest {

    @BeforeClass
    public static void cloud() {
        AppDriver.useCloud();
    }

    @Before
    public void freshProcess() {
        AppDriver.freshProcess();
    }

    /** Taps "+" in the colour dots and enters r, g, b in the dialog. */
    static Dialog addColour(AppDriver app, String r, String g, String b) {
        RecyclerView dots = app.top().findViewById(R.id.de_dot_recycler);
        dots.getChildAt(dots.getChildCount() - 1).findViewById(R.id.vh_dot_add_img).performClick();
        app.idle(0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ac_r_et)).setText(r);
        ((TextView) d.findViewById(R.id.ac_g_et)).setText(g);
        ((TextView) d.findViewById(R.id.ac_b_et)).setText(b);
        d.findViewById(R.id.input_sure_btn).performClick();
        app.idle(0);
        return d;
    }

    static JSONObject onlyDiy(String account) throws Exception {
        JSONArray diys = AppDriver.CLOUD.diys(account);
        assertEquals(1, diys.length());
        return diys.getJSONObject(0);
    }

    static boolean empty(AppDriver app) {
        return app.top().findViewById(R.id.diy_empty_rl).getVisibility() == View.VISIBLE;
    }

    @Test
    public void createEditSwitchAndDeleteThroughTheCloud() throws Exception {
        AppDriver app = new AppDriver();
        String account = PanelTest.newAccount();
        AppDriver.CLOUD.addLamp(account, "D30A01", "03", "Hall");
        PanelTest.signIn(app, account);
        PanelTest.openOnHome(app, "Hall");
        app.click(R.id.panel_btn_diy);
        assertTrue(app.top() instanceof DiyListActivity);
        PanelTest.waitFor(app, () -> empty(app));

        app.click(R.id.diy_main_btn);
        assertTrue(app.texts().contains("New DIY"));
        ((TextView) app.top().findViewById(R.id.de_input_et)).setText("Sunset");
        app.click(R.id.de_main_btn);
        assertEquals("Set colours", ShadowToast.getTextOfLatestToast());
        assertTrue(addColour(app, "255", "1x", "0").isShowing());   // not a number: the dialog stays
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(addColour(app, "255", "0", "0").isShowing());
        addColour(app, "0", "0", "255");
        addColour(app, "0", "255", "0");
        RecyclerView dots = app.top().findViewById(R.id.de_dot_recycler);
        dots.getChildAt(1).findViewById(R.id.vh_dot_rm_img).performClick();
        PanelTest.slide(app, R.id.de_bright_slider, 0.8f);
        PanelTest.slide(app, R.id.de_speed_slider, 0.5f);
        ((View) app.top().findViewById(R.id.de_mode_jump_img).getParent()).performClick();
        app.click(R.id.de_main_btn);
        PanelTest.waitFor(app, () -> app.top() instanceof DiyListActivity && app.texts().contains("Sunset"));
        JSONObject diy = onlyDiy(account);
        assertEquals("Sunset|1|4|5|1|255_0_0,0_255_0", diy.getString("diy_name") + "|" + diy.getString("diy_enable") + "|"
                + diy.getString("diy_bright") + "|" + diy.getString("diy_speed") + "|" + diy.getString("diy_flicker_type")
                + "|" + diy.getString("diy_colors"));
        app.back();
        PanelTest.waitFor(app, () -> app.texts().contains("Sunset"));   // on the panel's preset grid
        app.click(R.id.panel_btn_diy);
        PanelTest.waitFor(app, () -> app.top() instanceof DiyListActivity && app.texts().contains("Sunset"));

        PanelTest.tap(app, "Sunset");
        assertTrue(app.texts().contains("Edit DIY"));
        ((TextView) app.top().findViewById(R.id.de_input_et)).setText("Dusk");
        app.click(R.id.de_main_btn);
        PanelTest.waitFor(app, () -> app.texts().contains("Dusk"));
        assertEquals(diy.getString("id"), onlyDiy(account).getString("id"));
        assertEquals("255_0_0,0_255_0", onlyDiy(account).getString("diy_colors"));

        RecyclerView list = app.top().findViewById(R.id.diy_recycle_view);
        list.getChildAt(0).findViewById(R.id.vh_diy_switch_iv).performClick();
        PanelTest.waitFor(app, () -> onlyDiyEnable(account).equals("0"));
        assertTrue(app.texts().contains("Off"));

        PanelTest.tap(app, "Dusk");
        app.click(R.id.de_more_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        PanelTest.waitFor(app, () -> app.top() instanceof DiyListActivity && empty(app));
        assertEquals(0, AppDriver.CLOUD.diys(account).length());
    }

    @Test
    public void enabledDiyPlaysOnCt30BleLampUntilAnotherControl() throws Exception {
        AppDriver app = new AppDriver();
        BluetoothDevice desk = PanelTest.bleLamp("03", "Desk");
        String account = PanelTest.newAccount();
        AppDriver.CLOUD.addDiy(account, "Resting", "0", "3", "5", "9_9_9");
        AppDriver.CLOUD.addDiy(account, "Wave", "1", "7", "10", "255_0_0,0_0_255");
        AppDriver.CLOUD.addDiy(account, "Broken", "1", "3", "5", "255_0_0,1_2");
        PanelTest.signIn(app, account);
        PanelTest.openOnHome(app, "Desk");
        PanelTest.waitFor(app, () -> app.texts().contains("Wave"));
        assertFalse(app.texts().contains("Resting"));

        app.click(R.id.panel_btn_power);
        String on = PanelTest.written(desk);
        PanelTest.tap(app, "Broken");   // a colour that is not r_g_b: nothing is played
        app.idle(3000);
        assertEquals(on, PanelTest.written(desk));
        PanelTest.tap(app, "Wave");
        // brightness 7 is sent as the top gear 05, speed 10 as 0a; a step every 2000 - 10 * 200 + 400 ms
        assertEquals("050a0f" + "ff0000", PanelTest.written(desk).substring(20, 32));
        app.idle(300);
        assertEquals("050a0f" + "ff0000", PanelTest.written(desk).substring(20, 32));
        app.idle(200);
        assertEquals("050a0f" + "0000ff", PanelTest.written(desk).substring(20, 32));
        app.idle(350);
        assertEquals("050a0f" + "ff0000", PanelTest.written(desk).substring(20, 32));

        PanelTest.slide(app, R.id.ct_speed_slider, 0.2f);
        String speed = PanelTest.written(desk);
        assertEquals("0502" + "0f" + "ff0000", speed.substring(20, 32));
        app.idle(3000);
        assertEquals(speed, PanelTest.written(desk));
    }

    @Test
    public void enabledDiyPlaysOnCt50WifiLampUntilThePanelCloses() throws Exception {
        AppDriver app = new AppDriver();
        String account = PanelTest.newAccount();
        AppDriver.CLOUD.addLamp(account, "D50A01", "05", "Hall");
        AppDriver.CLOUD.addDiy(account, "Glow", "1", "2", "3", "0_255_0,255_255_255");
        PanelTest.signIn(app, account);
        PanelTest.openOnHome(app, "Hall");
        PanelTest.waitFor(app, () -> app.texts().contains("Glow"));
        app.click(R.id.panel_btn_power);
        PanelTest.tap(app, "Glow");
        PanelTest.waitFor(app, () -> cloudState(account).startsWith("02030f00ff00", 2));
        app.idle(1800);   // speed 3: 2000 - 3 * 200 + 400 ms a step
        PanelTest.waitFor(app, () -> cloudState(account).startsWith("02030fffffff", 2));

        app.back();
        int sent = AppDriver.CLOUD.packets().size();
        app.idle(4000);
        Thread.sleep(300);
        assertEquals(sent, AppDriver.CLOUD.packets().size());
    }

    private static String cloudState(String account) {
        try {
            return PanelTest.cloudFrame(account, "D50A01").substring(18);
        } catch (Exception e) {
            return "";
        }
    }

    private static String onlyDiyEnable(String account) {
        try {
            return onlyDiy(account).getString("diy_enable");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
