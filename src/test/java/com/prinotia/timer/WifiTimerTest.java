/*
 * Runs the timer screens of a Wi-Fi lamp against the simulated cloud in AppDriver.CLOUD, where a
 * timer is a cron entry with repeat days and HH:mm times rather than dates. After each save,
 * switch or delete, the test reads the lamp's entries back through cron(). It uses app.until to
 * wait for the screen or the cloud entry to show the result.
 */
package com.prinotia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiTimerTest extends AppTest {
    private static final String ACCOUNT = "wifi-timer@example.com";
    private static final String LAMP = "5CCF7F0A0104";

    /**
     * Turns the checked exception into an AssertionError so that cron() can be called inside
     * app.until lambdas and assertions.
     */
    private static JSONArray cron() {
        try {
            return AppDriver.CLOUD.timers(ACCOUNT, null, LAMP);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void timersOfAWifiLampAreTheCloudsCronWithRepeatDays() throws Exception {
        // The account and the lamp are registered in the simulated cloud before sign-in, so the
        // home lists Shelf.
        AppDriver.CLOUD.addUser(ACCOUNT, PASSWORD);
        AppDriver.CLOUD.addLamp(ACCOUNT, LAMP, "04", "Shelf");
        AppDriver app = signIn(ACCOUNT, 3200);
        openOnHome(app, "Shelf");
        // Power is pressed first so that a panel state exists for the timer to copy into
        // cmd_start.
        app.click(R.id.panel_btn_power);
        app.click(R.id.panel_btn_timer);
        app.until(() -> app.top().findViewById(R.id.timer_empty_rl).isShown());

        app.click(R.id.timer_main_btn);
        // The date parts are passed as 0; the cloud entry keeps only the HH:mm times.
        pick(app, R.id.te_row1_rl, 0, 0, 0, 7, 30);
        pick(app, R.id.te_row2_rl, 0, 0, 0, 8, 15);
        app.click(R.id.te_row3_rl);
        app.tap("Monday");
        app.tap("Wednesday");
        app.click(R.id.tr_more_tv);
        assertTrue(app.top() instanceof TimerEditActivity);
        assertTrue(app.texts().contains("Monday Wednesday"));
        app.click(R.id.te_row4_rl);
        app.type("Evening");
        app.click(R.id.te_main_btn);
        app.until(() -> app.top() instanceof TimerListActivity && app.texts().contains("07:30-08:15"));
        assertTrue(app.texts().toString(), app.texts().containsAll(Arrays.asList("Evening, Monday Wednesday", "Off")));
        JSONObject sent = cron().getJSONObject(0);
        // Monday and Wednesday reach the cloud as 1,3.
        assertEquals("1,3", sent.getString("repeat"));
        assertEquals("08:15", sent.getString("time_end"));
        // A new timer starts disabled. cmd_start is the panel frame with power byte 01, and
        // cmd_end is the same frame with 00.
        assertEquals("0", sent.getString("enable"));
        String light = sent.getString("cmd_start");
        assertEquals("01", light.substring(18, 20));
        assertEquals(light.substring(0, 18) + "00" + light.substring(20), sent.getString("cmd_end"));

        app.click(R.id.vh_timer_switch_iv);
        // Switching on is checked in the cloud entry itself, polled until enable reads 1.
        app.until(() -> "1".equals(cron().optJSONObject(0).optString("enable")));

        // every day, from the repeat screen opened with the days saved
        app.click(R.id.vh_timer_shape_rl);
        app.click(R.id.te_row3_rl);
        // Adding the other five days to the saved two selects all seven. The cloud gets
        // 1,2,3,4,5,6,7, the list shows Every day, and enable stays 1 through the edit.
        for (String day : Arrays.asList("Tuesday", "Thursday", "Friday", "Saturday", "Sunday")) app.tap(day);
        app.click(R.id.tr_more_tv);
        app.click(R.id.te_main_btn);
        app.until(() -> app.texts().contains("Evening, Every day"));
        assertEquals("1,2,3,4,5,6,7", cron().getJSONObject(0).getString("repeat"));
        assertEquals("1", cron().getJSONObject(0).getString("enable"));

        app.click(R.id.vh_timer_shape_rl);
        app.click(R.id.te_more_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        // Deleting from the editor removes the cron entry, leaving the lamp with none.
        app.until(() -> app.top() instanceof TimerListActivity && app.top().findViewById(R.id.timer_empty_rl).isShown());
        assertEquals(0, cron().length());
    }
}
