/*
 * Exercises TimerUtils and TimerListModel directly, without walking the timer screens. panelOf
 * points HJDataManager's panel at the single lamp of the current home, and timer() builds models
 * that end ten minutes after they start. The tests check which timers the lamp receives, how
 * FastSP's store keeps other lamps' entries apart, the list screen's limit check, and how repeat
 * days become text.
 */
package com.prinotia.timer;

import static com.draberix.light.AppTest.bleLamp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draberix.light.AppTest.BleLamp;
import com.draberix.light.R;
import com.prinotia.util.BleManager;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules under the timer screens: the lamp's SETOFFLINE, the phone's list, the limit, the repeat text. */
@RunWith(RobolectricTestRunner.class)
public class TimerRulesTest {

    /**
     * An empty JSON object gives a blank model before the fields are set. The end is start plus
     * 600 s, so 1893459600 ends at 1893460200.
     */
    private static TimerListModel timer(String id, String on, String start) {
        TimerListModel t = new TimerListModel();
        t.initLocalObj(new JSONObject());
        t.alarmId = id;
        t.isSwitchOn = on;
        t.ble_timeStart = start;
        t.ble_timeEnd = String.valueOf(Long.parseLong(start) + 600);
        return t;
    }

    /**
     * Clears the group state so the panel is one lamp. It then checks that the first panel model's
     * wifi id is the MAC without colons, the key the timers are stored under.
     */
    private static void panelOf(String mac) throws Exception {
        HJDataManager.getShared().panelIsGroup = false;
        HJDataManager.getShared().panelGModel = null;
        HJDataManager.getShared().panelModels = BleManager.getShared().hj_simpleGetCurHomeArr();
        assertEquals(mac.replace(":", ""), HJDataManager.getShared().panelModels.get(0).getWifiID());
    }

    @Test
    public void theLampGetsOnlyTheSwitchedOnTimersAndOtherLampsKeepTheirs() throws Exception {
        BleLamp lamp = bleLamp("AA:BB:CC:00:03:01", "03", "Desk", true);
        panelOf("AA:BB:CC:00:03:01");
        // An entry for another lamp, AABBCC0000FF, is stored first, to show that the update
        // touches only this lamp's key.
        FastSP.setTimerStr("{\"AABBCC0000FF\":[{\"alarmId\":\"7\",\"isSwitchOn\":\"1\"}]}");

        // Timer 1 is off and timer 2 is on. The lamp gets only timer 2, while the phone keeps
        // both.
        TimerUtils.updateTimerList(Arrays.asList(timer("1", "0", "1893456000"), timer("2", "1", "1893459600")), null);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject cmd = lamp.lastCommand();
        JSONArray task = cmd.getJSONArray("TASK");
        assertEquals(1, task.length());
        assertEquals("1893459600", task.getJSONObject(0).getString("timestart"));
        assertEquals("1893460200", task.getJSONObject(0).getString("timeend"));
        // TIMESET carries the phone's current time in seconds; the check allows a minute of slack.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(cmd.getString("TIMESET"))) < 60);
        JSONObject stored = new JSONObject(FastSP.getTimerStr());
        assertEquals(1, stored.getJSONArray("AABBCC0000FF").length());
        assertEquals(2, stored.getJSONArray("AABBCC000301").length());

        // The one-element array lets the lambda hand out the callback's result. It is true here
        // because this lamp's stored list holds two timers.
        boolean[] dot = new boolean[1];
        TimerUtils.checkTimerValid((valid, list) -> dot[0] = valid && list.size() == 2);
        assertTrue(dot[0]);
    }

    @Test
    public void aBleLampTakesAtMostFiveTimers() throws Exception {
        bleLamp("AA:BB:CC:00:03:02", "03", "Desk", false);
        panelOf("AA:BB:CC:00:03:02");
        JSONArray five = new JSONArray();
        // Five switched-off timers stored under this lamp's key are enough to reach the limit.
        for (int i = 0; i < 5; i++) five.put(timer("" + i, "0", "1893456000").convertToLocalObj());
        FastSP.setTimerStr(new JSONObject().put("AABBCC000302", five).toString());

        TimerListActivity list = Robolectric.buildActivity(TimerListActivity.class).setup().get();
        list.findViewById(R.id.timer_main_btn).performClick();
        assertEquals("超过最大数量", ShadowToast.getTextOfLatestToast());
        // Besides the limit toast, no editor activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void repeatDaysReadAsNeverEveryDayOrTheDayNames() {
        TimerListModel t = new TimerListModel();
        // Null, empty and 0 all count as no repeat.
        for (String never : new String[]{null, "", "0"}) {
            t.wifi_repeatDays = never;
            assertEquals("Never", t.formatRepeatText());
        }
        // All seven days, in any order, read as Every day. Otherwise 1 is Monday and 7 is Sunday,
        // so 2,7 gives Tuesday Sunday.
        t.wifi_repeatDays = "7,1,2,3,4,5,6";
        assertEquals("Every day", t.formatRepeatText());
        t.wifi_repeatDays = "2,7";
        assertEquals("Tuesday Sunday", t.formatRepeatText());
    }
}
