/*
 * Drives the DIY screens through AppDriver and checks both what the screens show and what
 * AppDriver.CLOUD stored for the account. Two static helpers do the repeated work: one adds a
 * colour through the dialog, and the other reads back the single DIY the account must own. The
 * tests create, edit, switch and delete a DIY, refresh a long list while it scrolls, and make
 * saves fail. They also play enabled DIYs from a CT30 Bluetooth panel and a CT50 Wi-Fi panel. Each
 * test signs in, opens a lamp on Home and taps that panel's DIY button, so the list always belongs
 * to that lamp.
 */
package com.prinotia.diy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.util.FastSP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** DIY colour sequences: list, create, edit, switch and delete through the cloud stand-in; played from the panels. */
@RunWith(RobolectricTestRunner.class)
public class DiyTest extends AppTest {

    /** Taps "+" in the colour dots and enters r, g, b in the dialog. */
    static Dialog addColour(AppDriver app, String r, String g, String b) {
        // The "+" is the last child of the dot list, so this tap works however many colours are
        // already there.
        RecyclerView dots = app.top().findViewById(R.id.de_dot_recycler);
        dots.getChildAt(dots.getChildCount() - 1).findViewById(R.id.vh_dot_add_img).performClick();
        // idle(0) lets the tap's work run, so the colour dialog exists before getLatestDialog
        // reads it.
        app.idle(0);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ac_r_et)).setText(r);
        ((TextView) d.findViewById(R.id.ac_g_et)).setText(g);
        ((TextView) d.findViewById(R.id.ac_b_et)).setText(b);
        // The dialog is returned so callers can test isShowing: it stays open on input that is not
        // a number.
        d.findViewById(R.id.input_sure_btn).performClick();
        app.idle(0);
        return d;
    }

    /**
     * Fails the test unless the account owns exactly one DIY, which also proves that an edit
     * changed the record instead of adding a second one.
     */
    static JSONObject onlyDiy(String account) throws Exception {
        JSONArray diys = AppDriver.CLOUD.diys(account);
        assertEquals(1, diys.length());
        return diys.getJSONObject(0);
    }

    static boolean empty(AppDriver app) {
        return app.top().findViewById(R.id.diy_empty_rl).getVisibility() == View.VISIBLE;
    }

    /**
     * Trace of the saved colours: red, blue and green are added, then the dot at index 1 (blue) is
     * removed, which leaves 255_0_0,0_255_0. The sliders at 0.8 and 0.5 are stored as brightness 4
     * and speed 5, and tapping the jump mode stores flicker type 1.
     */
    @Test
    public void createEditSwitchAndDeleteThroughTheCloud() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "D30A01", "03", "Hall");
        AppDriver app = signIn(account, 3000);
        openOnHome(app, "Hall");
        app.click(R.id.panel_btn_diy);
        assertTrue(app.top() instanceof DiyListActivity);
        app.waitFor(() -> empty(app));

        app.click(R.id.diy_main_btn);
        assertTrue(app.texts().contains("New DIY"));
        app.type(R.id.de_input_et, "Sunset");
        app.click(R.id.de_main_btn);
        // Saving with a name but no colours is refused with a toast.
        assertEquals("Set colours", ShadowToast.getTextOfLatestToast());
        assertTrue(addColour(app, "255", "1x", "0").isShowing());   // not a number: the dialog stays
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(addColour(app, "255", "0", "0").isShowing());
        addColour(app, "0", "0", "255");
        addColour(app, "0", "255", "0");
        RecyclerView dots = app.top().findViewById(R.id.de_dot_recycler);
        dots.getChildAt(1).findViewById(R.id.vh_dot_rm_img).performClick();
        slide(app, R.id.de_bright_slider, 0.8f);
        slide(app, R.id.de_speed_slider, 0.5f);
        ((View) app.top().findViewById(R.id.de_mode_jump_img).getParent()).performClick();
        app.click(R.id.de_main_btn);
        app.waitFor(() -> app.top() instanceof DiyListActivity && app.texts().contains("Sunset"));
        JSONObject diy = onlyDiy(account);
        // The six fields are joined as name|enable|bright|speed|flicker|colours, so one comparison
        // checks all of them; a new DIY is stored enabled ("1").
        assertEquals("Sunset|1|4|5|1|255_0_0,0_255_0", diy.getString("diy_name") + "|" + diy.getString("diy_enable") + "|"
                + diy.getString("diy_bright") + "|" + diy.getString("diy_speed") + "|" + diy.getString("diy_flicker_type")
                + "|" + diy.getString("diy_colors"));
        app.back();
        app.waitFor(() -> app.texts().contains("Sunset"));   // on the panel's preset grid
        app.click(R.id.panel_btn_diy);
        app.waitFor(() -> app.top() instanceof DiyListActivity && app.texts().contains("Sunset"));

        app.tap("Sunset");
        assertTrue(app.texts().contains("Edit DIY"));
        app.type(R.id.de_input_et, "Dusk");
        app.click(R.id.de_main_btn);
        app.waitFor(() -> app.texts().contains("Dusk"));
        // The id and the colours are unchanged, so renaming to Dusk edits the record in place.
        assertEquals(diy.getString("id"), onlyDiy(account).getString("id"));
        assertEquals("255_0_0,0_255_0", onlyDiy(account).getString("diy_colors"));

        RecyclerView list = app.top().findViewById(R.id.diy_recycle_view);
        // The first row's switch sets diy_enable to "0" in the cloud, and the row then reads Off.
        list.getChildAt(0).findViewById(R.id.vh_diy_switch_iv).performClick();
        app.waitFor(() -> onlyDiyEnable(account).equals("0"));
        assertTrue(app.texts().contains("Off"));

        app.tap("Dusk");
        app.click(R.id.de_more_tv);
        // Delete asks for confirmation first; after the sure button the record is gone and the
        // list shows its empty view.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.waitFor(() -> app.top() instanceof DiyListActivity && empty(app));
        assertEquals(0, AppDriver.CLOUD.diys(account).length());
    }

    /**
     * Twelve DIYs make the list long enough to scroll. The test passes only if the refreshed list
     * still reaches Seq12 after a 2000 px scroll made while the refresh is pending.
     */
    @Test
    public void listScrolledWhileAPullRefreshIsPending() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "D30A01", "03", "Hall");
        for (int i = 1; i <= 12; i++) AppDriver.CLOUD.addDiy(account, "Seq" + i, "0", "3", "5", "255_0_0");
        AppDriver app = signIn(account, 3000);
        openOnHome(app, "Hall");
        app.click(R.id.panel_btn_diy);
        app.waitFor(() -> app.texts().contains("Seq1"));

        SwipeRefreshLayout pull = app.top().findViewById(R.id.diy_refresh_layout);
        // onRefresh is read by reflection from the layout's private mListener and called directly,
        // which starts a refresh without a swipe; getDeclaredField throws NoSuchFieldException if
        // that field is absent.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        ((RecyclerView) app.top().findViewById(R.id.diy_recycle_view)).scrollBy(0, 2000);   // before the answer
        app.waitFor(() -> app.texts().contains("Seq12"));
    }

    /**
     * Both saves fail on the cloud side, and each time the edit screen must stay open with the
     * cloud's message as a toast. The first fails because the DIY was deleted while its screen was
     * open, the second because the session token is refused.
     */
    @Test
    public void failedSavesKeepTheScreenOpen() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "D30A01", "03", "Hall");
        String id = AppDriver.CLOUD.addDiy(account, "Wave", "0", "3", "5", "255_0_0");
        AppDriver app = signIn(account, 3000);
        openOnHome(app, "Hall");
        app.click(R.id.panel_btn_diy);
        app.waitFor(() -> app.texts().contains("Wave"));

        app.tap("Wave");
        boolean[] gone = {false};
        // A one-element array is used because a lambda can only assign through an effectively
        // final local; gone[0] turns true once the removal reports success.
        new PanelDiyModel(onlyDiy(account)).rmFromRemote(ok -> gone[0] = ok);   // removed on another phone meanwhile
        app.waitFor(() -> gone[0]);
        app.type(R.id.de_input_et, "Dusk");
        app.click(R.id.de_main_btn);
        app.waitFor(() -> ("no DIY " + id).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.top() instanceof DiyEditActivity);
        app.back();

        FastSP.setToken("lapsed");   // the session ended on the server
        app.click(R.id.diy_main_btn);
        app.type(R.id.de_input_et, "Sunset");
        addColour(app, "255", "0", "0");
        app.click(R.id.de_main_btn);
        app.waitFor(() -> "please sign in".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.top() instanceof DiyEditActivity);
        // The typed name survives the refused save.
        assertEquals("Sunset", app.text(R.id.de_input_et));
    }

    /**
     * Resting is stored with enable 0 and is absent from the panel. desk.written() is compared
     * before and after a tap to see whether a frame was sent: Broken's second colour, 1_2, has
     * only two parts and leaves the last frame unchanged.
     */
    @Test
    public void enabledDiyPlaysOnCt30BleLampUntilAnotherControl() throws Exception {
        BleLamp desk = bleLamp("AA:BB:CC:00:05:03", "03", "Desk", true);
        String account = newAccount();
        AppDriver.CLOUD.addDiy(account, "Resting", "0", "3", "5", "9_9_9");
        AppDriver.CLOUD.addDiy(account, "Wave", "1", "7", "10", "255_0_0,0_0_255");
        AppDriver.CLOUD.addDiy(account, "Broken", "1", "3", "5", "255_0_0,1_2");
        AppDriver app = signIn(account, 3000);
        openOnHome(app, "Desk");
        app.waitFor(() -> app.texts().contains("Wave"));
        assertFalse(app.texts().contains("Resting"));

        app.click(R.id.panel_btn_power);
        String on = desk.written();
        app.tap("Broken");   // a colour that is not r_g_b: nothing is played
        app.idle(3000);
        assertEquals(on, desk.written());
        app.tap("Wave");
        // brightness 7 is sent as the top gear 05, speed 10 as 0a; a step every 2000 - 10 * 200 + 400 ms
        assertEquals("050a0f" + "ff0000", desk.written().substring(20, 32));
        app.idle(300);
        assertEquals("050a0f" + "ff0000", desk.written().substring(20, 32));
        app.idle(200);
        assertEquals("050a0f" + "0000ff", desk.written().substring(20, 32));
        app.idle(350);
        assertEquals("050a0f" + "ff0000", desk.written().substring(20, 32));

        // Moving the speed slider to 0.2 sends speed 02 and ends the playback: 3000 ms later the
        // last frame is still the slider's frame.
        slide(app, R.id.ct_speed_slider, 0.2f);
        String speed = desk.written();
        assertEquals("0502" + "0f" + "ff0000", speed.substring(20, 32));
        app.idle(3000);
        assertEquals(speed, desk.written());
    }

    @Test
    public void enabledDiyPlaysOnCt50WifiLampUntilThePanelCloses() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "D50A01", "05", "Hall");
        AppDriver.CLOUD.addDiy(account, "Glow", "1", "2", "3", "0_255_0,255_255_255");
        AppDriver app = signIn(account, 3000);
        openOnHome(app, "Hall");
        app.waitFor(() -> app.texts().contains("Glow"));
        app.click(R.id.panel_btn_power);
        app.tap("Glow");
        // The Wi-Fi lamp is driven through the cloud. Its state shows 00ff00 for 0_255_0 first,
        // then ffffff for 255_255_255 after one 1800 ms step.
        app.waitFor(() -> cloudState(account).startsWith("02030f00ff00", 2));
        app.idle(1800);   // speed 3: 2000 - 3 * 200 + 400 ms a step
        app.waitFor(() -> cloudState(account).startsWith("02030fffffff", 2));

        app.back();
        // The packet count is taken once the panel has closed. It must not grow over 4000 ms of
        // idle plus a real 300 ms sleep, so no further step is sent.
        int sent = AppDriver.CLOUD.packets().size();
        app.idle(4000);
        Thread.sleep(300);
        assertEquals(sent, AppDriver.CLOUD.packets().size());
    }

    /**
     * Returns the state part of the lamp's last cloud frame, from character 18 on. Any exception,
     * for example a frame that does not exist yet or is too short, gives "" so waitFor keeps
     * polling.
     */
    private static String cloudState(String account) {
        try {
            return cloudFrame(account, "D50A01").substring(18);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A JSONException is rethrown as an AssertionError, which is unchecked, so callers need no
     * throws clause.
     */
    private static String onlyDiyEnable(String account) {
        try {
            return onlyDiy(account).getString("diy_enable");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
