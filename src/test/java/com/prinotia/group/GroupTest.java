/*
 * Builds lamp groups through the Group tab, then checks the group records in AppDriver.CLOUD and
 * what the group panel sends to the lamps. The Bluetooth test creates a four-member group,
 * switches it and drives it while one member is not linked and another is no longer on Home, then
 * edits and deletes it. A second test checks that ticks from an abandoned visit are dropped. The
 * Wi-Fi test reaches every member, offline or not, and stores a timer under the group's id.
 */
package com.prinotia.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.hjlights.ABMainActivity;
import com.prinotia.hjlights.CT30Activity;
import com.prinotia.model.BindDeviceModel;
import com.prinotia.util.BleManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h720dp")
public class GroupTest extends AppTest {

    /**
     * optJSONObject(0) gives null when the account has no groups, and the deletion and
     * abandoned-visit checks rely on that; JSON errors become an AssertionError.
     */
    private static JSONObject group(String account) {
        try {
            return AppDriver.CLOUD.groups(account).optJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bleGroupIsMadeSwitchedDrivenEditedAndDeleted() throws Exception {
        String account = "ble-group@example.com";
        BleLamp desk = bleLamp("AA:BB:CC:00:02:01", "03", "Desk", true);
        BleLamp shelf = bleLamp("AA:BB:CC:00:02:02", "03", "Shelf", true);
        // Attic is created with false, and it is the member the panel later reports as not linked;
        // Porch has type 05.
        bleLamp("AA:BB:CC:00:02:03", "03", "Attic", false);
        BleLamp garage = bleLamp("AA:BB:CC:00:02:05", "03", "Garage", true);
        bleLamp("AA:BB:CC:00:02:04", "05", "Porch", true);
        AppDriver app = signIn(account, 3200);   // after Home's first load
        app.click(R.id.nav_second_ll);
        app.until(() -> app.top().findViewById(R.id.gl_empty_rl).isShown());
        assertTrue(app.texts().contains("No groups yet"));

        app.click(R.id.tab_2_add_iv);
        app.click(R.id.ge_main_btn);
        // Saving is refused twice with a toast: first for the missing name, then for the missing
        // members.
        assertEquals("Group name", ShadowToast.getTextOfLatestToast());
        app.click(R.id.ge_name_value_tv);
        app.type("Living");
        app.click(R.id.ge_btn_ble);
        // The picker labels each lamp as name(address without colons) and lists Attic even though
        // it is not linked.
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Desk(AABBCC000201)", "Attic(AABBCC000203)")));
        assertTrue(!app.texts().toString().contains("Porch"));   // another lamp type
        app.click(R.id.ge_main_btn);
        assertEquals("Select a device", ShadowToast.getTextOfLatestToast());
        app.tap("Desk");
        app.tap("Shelf");
        app.tap("Attic");
        app.tap("Garage");
        app.click(R.id.ge_main_btn);
        app.until(() -> app.top() instanceof ABMainActivity && app.texts().contains("Living"));
        JSONObject made = group(account);
        // The stored group has link type "1", type 03 and all four members.
        assertEquals("1", made.getString("group_link_type"));
        assertEquals("03", made.getString("group_device_type"));
        assertEquals(4, made.getJSONArray("group_member").length());

        app.click(R.id.vh_gc_switch_iv);
        app.until(() -> "0".equals(group(account).optString("group_enable")));

        // a member no longer on Home is left out, the one not linked is named, the linked ones are driven
        for (BindDeviceModel m : BleManager.getShared().hj_simpleGetCurHomeArr()) {
            // Garage is unbound from Home but stays in the group, so its frame count must not
            // change when the panel drives the group.
            if (m.laterName.equals("Garage")) BleManager.getShared().hj_unbindModel(m);
        }
        int garageFrames = garage.frames.size();
        app.click(R.id.vh_gc_shape_rl);
        // Opening the group toasts the address of the member that is not linked, yet the CT30
        // panel still opens, titled name-type.
        assertEquals("设备AABBCC000203 已断开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof CT30Activity);
        assertTrue(app.texts().contains("Living-03"));
        app.click(R.id.panel_btn_power);
        // Power gives Desk a frame whose characters 18 and 19 are 01, and Shelf receives the
        // identical frame.
        assertEquals("01", desk.frames.get(desk.frames.size() - 1).substring(18, 20));
        assertEquals(desk.frames.get(desk.frames.size() - 1), shelf.frames.get(shelf.frames.size() - 1));
        assertEquals(garageFrames, garage.frames.size());

        // edit: members come pre-checked; one is taken out
        app.tap("More");
        assertEquals(View.VISIBLE, app.top().findViewById(R.id.ge_edit_tv).getVisibility());
        // Unticking Attic from four members would leave three, yet the cloud ends with two, so
        // Garage, unbound from Home, is dropped on save as well.
        app.tap("Attic");
        app.click(R.id.ge_main_btn);
        app.until(() -> group(account).optJSONArray("group_member").length() == 2);

        app.tap("More");
        // In edit mode ge_edit_tv deletes the group after confirmation; the list then shows its
        // empty view and the cloud holds no group.
        app.click(R.id.ge_edit_tv);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.until(() -> app.top() instanceof ABMainActivity && app.top().findViewById(R.id.gl_empty_rl).isShown());
        assertEquals(null, group(account));
    }

    /**
     * Porch is ticked on the 50 tab and the screen is left with back. The next new-group screen
     * must start with nothing ticked, so saving Front is refused and no group is created.
     */
    @Test
    public void checksLeftOnAnEarlierVisitAreNotCarriedIntoANewGroup() throws Exception {
        String account = newAccount();
        AppDriver.CLOUD.addLamp(account, "5CCF7F0A0301", "03", "Hall");
        AppDriver.CLOUD.addLamp(account, "5CCF7F0A0302", "05", "Porch");
        AppDriver app = signIn(account, 3200);
        app.until(() -> app.texts().toString().contains("Porch"));
        app.click(R.id.nav_second_ll);
        app.click(R.id.tab_2_add_iv);
        app.click(R.id.ge_btn_50);
        app.tap("Porch");
        app.back();   // left without saving

        app.click(R.id.tab_2_add_iv);
        app.click(R.id.ge_name_value_tv);
        app.type("Front");
        app.click(R.id.ge_btn_50);
        app.click(R.id.ge_main_btn);
        assertEquals("Select a device", ShadowToast.getTextOfLatestToast());
        assertEquals(null, group(account));
    }

    @Test
    public void wifiGroupPanelReachesEveryLampAndItsTimersAreTheGroupsCron() throws Exception {
        String account = "wifi-group@example.com";
        AppDriver.CLOUD.addUser(account, PASSWORD);
        AppDriver.CLOUD.addLamp(account, "5CCF7F0A0201", "03", "Hall");
        AppDriver.CLOUD.addLamp(account, "5CCF7F0A0202", "03", "Stairs");
        AppDriver.CLOUD.addLamp(account, "5CCF7F0A0203", "03", "Loft");
        // Loft is set offline but can still be added to the group.
        AppDriver.CLOUD.setOnline(account, "5CCF7F0A0203", false);
        AppDriver app = signIn(account, 3200);
        app.until(() -> app.texts().toString().contains("Loft"));
        app.click(R.id.nav_second_ll);
        app.click(R.id.tab_2_add_iv);
        app.click(R.id.ge_name_value_tv);
        app.type("Upstairs");
        app.tap("Hall");
        app.tap("Stairs");
        app.tap("Loft");
        app.click(R.id.ge_main_btn);
        app.until(() -> app.top() instanceof ABMainActivity && app.texts().contains("Upstairs"));
        String groupId = group(account).getString("id");

        app.click(R.id.vh_gc_shape_rl);
        // Opening the panel toasts the offline lamp's address. Power then sends one packet per
        // member, three in all, and Loft's address is among them.
        assertEquals("设备5CCF7F0A0203 已掉线", ShadowToast.getTextOfLatestToast());
        int before = AppDriver.CLOUD.packets().size();
        app.click(R.id.panel_btn_power);
        app.until(() -> AppDriver.CLOUD.packets().size() >= before + 3);
        String sent = AppDriver.CLOUD.packets().subList(before, before + 3).toString();
        assertTrue(sent, sent.contains("5CCF7F0A0201") && sent.contains("5CCF7F0A0202") && sent.contains("5CCF7F0A0203"));

        app.click(R.id.panel_btn_timer);
        app.click(R.id.timer_main_btn);
        // The start row is set to 21:00 and the end row to 23:00. The list shows the span as
        // 21:00-23:00, and the remark is found on the timer looked up by the group's id.
        pick(app, R.id.te_row1_rl, 0, 0, 0, 21, 0);
        pick(app, R.id.te_row2_rl, 0, 0, 0, 23, 0);
        app.click(R.id.te_row4_rl);
        app.type("Night");
        app.click(R.id.te_main_btn);
        app.until(() -> app.texts().contains("21:00-23:00"));
        assertEquals("Night", AppDriver.CLOUD.timers(account, groupId, null).getJSONObject(0).getString("remark"));
    }
}
