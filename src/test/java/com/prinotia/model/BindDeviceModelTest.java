/*
 * Drives BindDeviceModel against a simulated BLE lamp from AppTest.BleLamp, with Robolectric's
 * main looper idled by hand so that queued callbacks and timed steps run only when a test asks.
 * Setup connects the model and records each callback as a short text in replies, so a test can
 * compare the exact sequence it expects. The tests check the hex state frame built by the panel
 * commands, the timing of DIY step playback, and the joining of replies that reach the model split
 * over several notifications.
 */
package com.prinotia.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draberix.light.AppTest.BleLamp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A BLE lamp played by Robolectric's Bluetooth shadows: frames written, replies read. */
@RunWith(RobolectricTestRunner.class)
public class BindDeviceModelTest {
    private static final String MAC = "AA:BB:CC:DD:EE:05";
    private BindDeviceModel model;
    private BleLamp lamp;
    private final List<String> replies = new ArrayList<>();

    @Before
    public void connectLamp() {
        lamp = new BleLamp(MAC, "LED_05_EE05");
        model = new BindDeviceModel();
        model.initBleDevice(lamp.device);
        model.connectType = "1";
        // Both callbacks are installed before ble_connectDevice so that the link and
        // write-characteristic events of the connection itself are captured.
        model.statusCallback = new BindDeviceModel.DeviceStatusCallback() {
            @Override
            public void onBleConnectChange(Boolean isConnect) {
                replies.add("link " + isConnect);
            }

            @Override
            public void onBleWriteCharacterFind() {
                replies.add("writable");
            }
        };
        model.wifiCallBack = new BindDeviceModel.SetWifiCallBack() {
            @Override
            public void didReadPairResult(String result) {
                replies.add("pair " + result);
            }

            @Override
            public void didReadStatusInfo(JSONObject statusDict) {
                replies.add("status " + statusDict.optString("STATUS"));
            }

            @Override
            public void didReadWifiInfo(String info) {
                replies.add("info " + info);
            }
        };
        // The lamp accepts only after the connect request. Idling then delivers the queued
        // callbacks. Setup requires exactly "link true" then "writable", and clears replies so
        // that each test sees only its own messages.
        model.ble_connectDevice();
        lamp.accept();
        idle();
        assertEquals(Arrays.asList("link true", "writable"), replies);
        replies.clear();
    }

    /**
     * Robolectric's paused main looper holds posted work until it is idled, so any step that
     * expects a write or a callback calls this first.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one notification from the lamp and drains the looper, so the model finishes parsing it
     * before the next chunk arrives.
     */
    private void lampSays(String text) {
        lamp.say(text);
        idle();
    }

    @Test
    public void panelControlsReachTheLampAsOneStateFrame() {
        // Five commands in a row. The assertions below show they end up together in one frame
        // carrying all the settings, not each replacing the last.
        model.cmd_panelPowerOn();
        model.cmd_panelSetBrightness("03");
        model.cmd_panelSetSpeed("0a");
        model.cmd_panelColorCirclePick("ff8000");
        model.cmd_panel50PauseOn();
        idle();

        // The frame is a hex string: 9 header bytes (chars 0–18), 9 state bytes (18–36), then the
        // 2-byte tail.
        String frame = model.lastCommandStr;
        assertEquals(frame, lamp.written());
        // header: head, state kind, type 05 from LED_05_..., empty mixer area; tail fixed
        assertEquals("a50105000000000000", frame.substring(0, 18));
        // as the panels read it: power, brightness, speed, mode, R, G, B, spare, pause
        assertEquals("01" + "03" + "0a" + "0f" + "ff8000" + "00" + "01", frame.substring(18, 36));
        assertEquals("5aa5", frame.substring(36));

        // mixer CH4-6 travel in the header; the state part and lastCommandStr stay
        model.cmd_panel50Slider4_6("102030");
        idle();
        // Worked example: the header becomes a5 02 05 10 20 30 00 00 00 in place of a5 01 05 00 00
        // 00 00 00 00. The state bytes from char 18 on are reused unchanged.
        assertEquals("a50205102030000000" + frame.substring(18), lamp.written());
        assertEquals(frame, model.lastCommandStr);
    }

    @Test
    public void diyStepsPlayAtTheIntervalUntilAnotherControl() {
        // Each step is 0201, then 0f, then a colour, and lands at chars 20–32 of the frame. With a
        // 500 ms interval the first step is written at once and the second after idling 500 ms.
        model.cmd_multiPanelDiy(Arrays.asList("0201" + "0f" + "ff0000", "0201" + "0f" + "0000ff"), 500);
        idle();
        assertEquals("0201" + "0f" + "ff0000", lamp.written().substring(20, 32));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("0201" + "0f" + "0000ff", lamp.written().substring(20, 32));

        model.cmd_panelPowerOff();
        idle();
        String off = lamp.written();
        // Power off stops playback. Even after 2000 ms, four intervals, the last write is still
        // the off frame, whose power byte at chars 18–20 is 00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(off, lamp.written());
        assertEquals("00", off.substring(18, 20));
    }

    @Test
    public void repliesSplitOverNotificationsAreJoined() throws Exception {
        JSONObject setPar = new JSONObject().put("CMD", "SETPAR").put("SSID", "home-net").put("PASSWD", "secret-1");
        model.cmd_setWifiWithDict(setPar);
        idle();
        byte[] sent = setPar.toString().getBytes(StandardCharsets.UTF_8);
        // The JSON goes out in 20-byte pieces, so the latest GATT write is only the final piece.
        // For example, a 65-byte body ends with a 5-byte piece, and an 80-byte body with a full
        // 20-byte piece.
        int lastChunk = sent.length % 20 == 0 ? 20 : sent.length % 20;
        assertEquals(new String(sent, sent.length - lastChunk, lastChunk, StandardCharsets.UTF_8),
                new String(shadowOf(lamp.gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));

        // OK reads as the pair result. The status object spans two notifications but yields one
        // status callback, so the first chunk alone produces none. The SSID object then reaches
        // the Wi-Fi info callback as raw text.
        lampSays("OK");
        lampSays("{\"STATUS\":\"CONN");
        lampSays("ECTED\"}");
        lampSays("{\"SSID\":\"home-net\"}");
        assertEquals(Arrays.asList("pair OK", "status CONNECTED", "info {\"SSID\":\"home-net\"}"), replies);
    }
}
