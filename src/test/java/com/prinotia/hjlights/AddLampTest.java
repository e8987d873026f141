/*
 * Adds lamps through the + on Home, using Bluetooth lamps made in the test that accept a
 * connection, record what the app writes and answer it. addAndPick goes from + through a way and
 * the scan to the first listed lamp. toWifiNaming sets the phone's network and carries a Wi-Fi
 * lamp up to its name screen. The Wi-Fi tests then follow the SETPAR and STATUS exchange and the
 * record it leaves in AppDriver.CLOUD.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AddLampTest extends AppTest {
    /**
     * signIn and the restart replace this field; the helpers read it, so they always drive the
     * current instance.
     */
    private AppDriver app = new AppDriver();

    /** + on Home, a way, the 3 s scan, then the first lamp of the list. */
    private void addAndPick(int way) {
        app.click(R.id.tab_1_add_iv);
        app.click(way);
        // Waiting the whole scan time lets the list fill before its first child, the first lamp
        // found, is tapped.
        app.idle(YBApplication.TIME_BLE_SCAN);
        ((RecyclerView) app.top().findViewById(R.id.bl_recycle_view)).getChildAt(0).performClick();
        app.idle(0);
    }

    @Test
    public void bleLampIsFoundNamedAndStaysAfterRestart() throws Exception {
        app = signIn("ble@lamp.test", 0);

        app.click(R.id.tab_1_add_iv);
        // The lamps are created only after this first tap; the second tap opens the scan screen.
        app.click(R.id.sw_ble_name);   // not allowed yet: asks for the permissions
        assertTrue(app.top() instanceof ADSelectWayActivity);
        BleLamp lamp = new BleLamp("AA:BB:CC:00:00:03", "LED_03_0003");
        // This advert is present during the scan, and the list must leave it out.
        new BleLamp("AA:BB:CC:00:00:09", "Headset");
        app.click(R.id.sw_ble_name);
        assertTrue(app.top() instanceof ADBleWaitActivity);
        app.idle(YBApplication.TIME_BLE_SCAN);
        assertTrue(app.texts().contains("LED_03_0003"));
        assertTrue(!app.texts().contains("Headset") && !app.texts().contains("(Already bound)"));
        ((RecyclerView) app.top().findViewById(R.id.bl_recycle_view)).getChildAt(0).performClick();
        app.idle(0);
        app.type(R.id.sn_input_et, "Pool");
        app.click(R.id.sn_main_btn_tv);
        // accept() lets the lamp take the connection; 500 ms later Home must list it under its new
        // name, with its address and Bluetooth status.
        lamp.accept();
        app.idle(500);
        assertTrue(app.top() instanceof ABMainActivity);
        homeLoaded(app);
        assertTrue(app.texts().containsAll(Arrays.asList("Pool(0030)", "AABBCC000003", "·Bluetooth connected")));

        // the app starts again: the lamp comes from the phone's store and is connected again
        for (Activity a : app.activities()) a.finish();
        app.idle(0);
        AppDriver.freshProcess();
        app = new AppDriver();
        app.launch();
        app.idle(2000);
        homeLoaded(app);
        lamp.accept();
        app.idle(0);
        assertTrue(app.texts().containsAll(Arrays.asList("Pool(0030)", "·Bluetooth connected")));

        // Scanning again marks the same lamp (Already bound), and picking it is refused with a
        // toast.
        addAndPick(R.id.sw_ble_name);
        assertTrue(app.texts().contains("(Already bound)"));
        assertEquals("Already bound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backDuringTheScanStaysBack() throws Exception {
        signedIn("wait@lamp.test");
        new BleLamp("AA:BB:CC:00:00:33", "LED_03_0033");
        app.launch();
        app.idle(2000);
        app.click(R.id.tab_1_add_iv);
        app.click(R.id.sw_ble_name);
        assertTrue(app.top() instanceof ADBleWaitActivity);
        app.back();
        // Back is pressed during the scan and the scan time is then waited out; the select-way
        // screen must still be on top afterwards.
        app.idle(YBApplication.TIME_BLE_SCAN);
        assertTrue(app.top() instanceof ADSelectWayActivity);
    }

    /** Signed in, + → Wi-Fi → the lamp → the phone's network and a password → the name screen. */
    private BleLamp toWifiNaming(String account, String mac) throws Exception {
        signedIn(account);
        // The advertised name comes from the address: for AA:BB:CC:00:00:04, substring(12) is
        // 00:04, so the lamp is named LED_04_0004.
        BleLamp lamp = new BleLamp(mac, "LED_04_" + mac.substring(12).replace(":", ""));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home-net");
        // The phone's connection info is set to home-net, which the Wi-Fi screen must show as the
        // network name.
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app.launch();
        app.idle(2000);
        addAndPick(R.id.sw_wifi_name);
        assertEquals("home-net", app.text(R.id.ws_input_ssid));
        app.type(R.id.sw_input_pwd, "secret-1");
        app.click(R.id.ws_main_btn_tv);
        app.type(R.id.sn_input_et, "Deck");
        return lamp;
    }

    @Test
    public void wifiLampGetsTheNetworkOverBleThenShowsFromTheCloud() throws Exception {
        BleLamp lamp = toWifiNaming("wifi@lamp.test", "AA:BB:CC:00:00:04");
        app.click(R.id.sn_main_btn_tv);
        lamp.accept();
        app.idle(0);
        // Once the name is confirmed, the lamp hears a single SETPAR command with the network, its
        // password, and the cloud host and port.
        assertEquals("{\"SSID\":\"home-net\",\"PASSWD\":\"secret-1\",\"CMD\":\"SETPAR\",\"HOST\":\"203.0.113.10\",\"PORT\":\"6605\",\"BAUD\":\"115200\"}",
                lamp.heard.toString());
        // heard is cleared before each answer, so the next check sees only what the app sends
        // after that answer.
        lamp.heard.setLength(0);
        lamp.say("OK");
        // 3100 ms after the OK, the app must have asked the lamp for its STATUS.
        app.idle(3100);
        assertEquals("{\"CMD\":\"STATUS\"}", lamp.heard.toString());
        lamp.say("{\"STATUS\":\"CONNECTED\"}");
        app.until(() -> app.top() instanceof ABMainActivity);
        assertEquals("The device is connected to the network", ShadowToast.getTextOfLatestToast());
        JSONObject added = AppDriver.CLOUD.lamps("wifi@lamp.test").getJSONObject(0);
        // The record joins the typed name, the address without colons, type 04 and the network
        // name.
        assertEquals("Deck AABBCC000004 04 home-net", added.getString("later_name") + " " + added.getString("wifi_id")
                + " " + added.getString("type_id") + " " + added.getString("wifi_name"));
        app.until(() -> app.texts().contains("Deck(0040)"));
        assertTrue(app.texts().containsAll(Arrays.asList("AABBCC000004", "·Online")));
    }

    /**
     * Each failure keeps the name screen, shows a toast and adds no lamp. Next resends SETPAR
     * after ERROR, but sends only STATUS after WIFI_FAIL.
     */
    @Test
    public void lampFailuresShowWhyAndNextRetriesTheStepThatFailed() throws Exception {
        BleLamp lamp = toWifiNaming("fail@lamp.test", "AA:BB:CC:00:00:14");
        app.click(R.id.sn_main_btn_tv);
        lamp.accept();
        app.idle(0);
        lamp.say("ERROR");
        app.idle(400);
        assertEquals("Network configuration failed, please try again", ShadowToast.getTextOfLatestToast());
        lamp.heard.setLength(0);
        app.click(R.id.sn_main_btn_tv);
        assertTrue(lamp.heard.toString().contains("\"CMD\":\"SETPAR\""));
        lamp.say("OK");
        app.idle(3100);
        lamp.say("{\"STATUS\":\"WIFI_FAIL\"}");
        app.idle(0);
        assertEquals("Unable to connect to the Wi-Fi, check its name and password", ShadowToast.getTextOfLatestToast());
        lamp.heard.setLength(0);
        app.click(R.id.sn_main_btn_tv);
        assertEquals("{\"CMD\":\"STATUS\"}", lamp.heard.toString());
        lamp.say("{\"STATUS\":\"TCP_FAIL\"}");
        app.idle(0);
        assertEquals("Wi-Fi is connected, but the server cannot be reached", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ADSetNameActivity);
        assertEquals(0, AppDriver.CLOUD.lamps("fail@lamp.test").length());
    }

    /**
     * Empty fields are refused in order, network name before password, and the Wi-Fi screen stays
     * on top.
     */
    @Test
    public void emptyWifiNameOrPasswordIsRefused() throws Exception {
        signedIn("empty@lamp.test");
        new BleLamp("AA:BB:CC:00:00:24", "LED_05_0024");
        app.launch();
        app.idle(2000);
        addAndPick(R.id.sw_wifi_name);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_cancel_btn).performClick();   // the phone's network is unknown: type it
        app.click(R.id.ws_main_btn_tv);
        assertEquals("Wi-Fi name", ShadowToast.getTextOfLatestToast());
        app.type(R.id.ws_input_ssid, "home-net");
        app.click(R.id.ws_main_btn_tv);
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ADWifiSelectActivity);
    }
}
