/*
 * Walks the timer screens of a BLE lamp end to end through AppDriver: sign in, open the lamp's
 * panel, then add, switch on, edit and delete timers. Each step is checked in three places: the
 * texts on screen, the SETOFFLINE command the simulated lamp last received, and the per-lamp JSON
 * list that FastSP keeps on the phone. Times are compared as Unix seconds in the default time
 * zone. Timer commands are checked against the last panel frame with only its power byte changed.
 */
package com.prinotia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.hjlights.CT30Activity;
import com.prinotia.util.FastSP;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class BleTimerTest extends AppTest {
    private static final String MAC = "AA:BB:CC:00:01:03";

    /**
     * Gives local time as epoch seconds in text, the form in which timestart and timeend are sent.
     * For example, 2030-01-02 07:30 in UTC gives 1893569400.
     */
    static String seconds(String local) throws Exception {
        return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(local).getTime() / 1000);
    }

    private static int visibility(AppDriver app, int id) {
        return app.top().findViewById(id).getVisibility();
    }

    /** Adds a timer from the timer list: its start and end on one day of January 2030, its name, save. */
    private static void addTimer(AppDriver app, int day, int h0, int m0, int h1, int m1, String name) {
        app.click(R.id.timer_main_btn);
        // Month 0 is January because the picker takes Calendar's zero-based month. Row 1 sets the
        // start, row 2 the end and row 4 the name.
        pick(app, R.id.te_row1_rl, 2030, 0, day, h0, m0);
        pick(app, R.id.te_row2_rl, 2030, 0, day, h1, m1);
        app.click(R.id.te_row4_rl);
        app.type(name);
        app.click(R.id.te_main_btn);
    }

    @Test
    public void timersOfABleLampAreKeptOnThePhoneAndSentToTheLamp() throws Exception {
        BleLamp lamp = bleLamp(MAC, "03", "Desk", true);
        AppDriver app = signIn("ble-timer@example.com", 3200);
        openOnHome(app, "Desk");
        app.click(R.id.panel_btn_timer);
        assertEquals(View.VISIBLE, visibility(app, R.id.timer_empty_rl));

        // the lamp has no last command yet: a timer cannot copy it
        addTimer(app, 2, 7, 30, 8, 15, "Wake");
        assertEquals("Please set the light on the panel first", ShadowToast.getTextOfLatestToast());

        // Two backs return to the panel. Pressing power makes the lamp's latest frame, kept as
        // light, the state that the next timer copies.
        app.back();
        app.back();
        app.click(R.id.panel_btn_power);
        String light = lamp.frames.get(lamp.frames.size() - 1);
        app.click(R.id.panel_btn_timer);
        addTimer(app, 2, 7, 30, 8, 15, "Wake");
        // A valid save returns to the list, which shows the time range, the name with its start
        // date, and Off.
        assertTrue(app.top() instanceof TimerListActivity);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("07:30-08:15", "Wake, 2030-01-02", "Off")));
        assertEquals(0, lamp.lastCommand().getJSONArray("TASK").length());   // new timers start switched off

        // switched on: stored on the phone, and the lamp gets it with the power byte set
        app.click(R.id.vh_timer_switch_iv);
        JSONObject cmd = lamp.lastCommand();
        assertEquals("SETOFFLINE", cmd.getString("CMD"));
        JSONObject task = cmd.getJSONArray("TASK").getJSONObject(0);
        assertEquals(seconds("2030-01-02 07:30"), task.getString("timestart"));
        assertEquals(seconds("2030-01-02 08:15"), task.getString("timeend"));
        // The start command is the panel frame with its power byte (chars 18–20) set to 01; the
        // end command is the same frame with 00.
        assertEquals(light.substring(0, 18) + "01" + light.substring(20), task.getString("cmdstart"));
        assertEquals(light.substring(0, 18) + "00" + light.substring(20), task.getString("cmdend"));
        // FastSP keys the phone's timers by the MAC without colons, here AABBCC000103.
        JSONArray stored = new JSONObject(FastSP.getTimerStr()).getJSONArray(MAC.replace(":", ""));
        assertEquals("1", stored.getJSONObject(0).getString("isSwitchOn"));

        app.back();
        assertTrue(app.top() instanceof CT30Activity);
        // Back on the panel, the timer button shows its dot while a switched-on timer is stored.
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.panel_btn_timer).findViewById(R.id.panel_dot_rl).getVisibility());

        // edit keeps the commands and the switch
        app.click(R.id.panel_btn_timer);
        app.click(R.id.vh_timer_shape_rl);
        // Only the end moves, to 3 January 09:00. The list still shows the start date, and the
        // lamp gets the new end because the timer is still switched on.
        pick(app, R.id.te_row2_rl, 2030, 0, 3, 9, 0);
        app.click(R.id.te_main_btn);
        assertTrue(app.texts().contains("Wake, 2030-01-02"));
        assertTrue(app.texts().contains("07:30-09:00"));
        assertEquals(seconds("2030-01-03 09:00"), lamp.lastCommand().getJSONArray("TASK").getJSONObject(0).getString("timeend"));

        // a second timer, both edited: deleting one keeps the other on the phone and in the lamp
        addTimer(app, 4, 20, 0, 21, 0, "Read");
        RecyclerView rows = app.top().findViewById(R.id.timer_recycle_view);
        // Read sits in row index 1 and is switched on here. That is why it remains the one task in
        // the lamp after Wake is deleted.
        rows.getChildAt(1).findViewById(R.id.vh_timer_switch_iv).performClick();
        app.idle(0);
        app.tap("Read");
        // Read's end moves to 22:00, the value checked in the lamp's task below.
        pick(app, R.id.te_row2_rl, 2030, 0, 4, 22, 0);
        app.click(R.id.te_main_btn);
        app.tap("Wake");
        // te_more_tv in the editor deletes the timer once the dialog is confirmed.
        app.click(R.id.te_more_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.idle(0);
        assertTrue(app.texts().toString(), app.texts().contains("Read, 2030-01-04") && !app.texts().contains("Wake, 2030-01-02"));
        JSONArray tasks = lamp.lastCommand().getJSONArray("TASK");
        assertEquals(1, tasks.length());
        assertEquals(seconds("2030-01-04 22:00"), tasks.getJSONObject(0).getString("timeend"));
        stored = new JSONObject(FastSP.getTimerStr()).getJSONArray(MAC.replace(":", ""));
        assertEquals(1, stored.length());
        assertEquals("Read", stored.getJSONObject(0).getString("alarmName"));

        // Deleting the last timer brings back the empty view and sends an empty TASK list. It
        // leaves an empty array under the MAC key rather than removing the key.
        app.click(R.id.vh_timer_shape_rl);
        app.click(R.id.te_more_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.idle(0);
        assertEquals(View.VISIBLE, visibility(app, R.id.timer_empty_rl));
        assertEquals(0, lamp.lastCommand().getJSONArray("TASK").length());
        assertEquals("[]", new JSONObject(FastSP.getTimerStr()).getJSONArray(MAC.replace(":", "")).toString());
    }
}
