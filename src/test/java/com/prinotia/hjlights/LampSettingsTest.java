/*
 * Exercises a lamp's More screen for a BLE lamp and for a Wi-Fi lamp. openSettings goes from
 * Home's first row to the panel and then to More. rename taps the name row and types, and remove
 * confirms the dialog and waits for the main screen. The BLE test checks the phone's device store
 * and GATT, while the Wi-Fi test checks the cloud's record of the lamp.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.util.FastSP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LampSettingsTest extends AppTest {
    private final AppDriver app = new AppDriver();

    /** Home, then the first lamp's panel, then its More screen. */
    private void openSettings() {
        ((RecyclerView) app.top().findViewById(R.id.tab_1_recycle_view)).getChildAt(0).performClick();
        app.idle(0);
        app.tap("More");
        assertTrue(app.top() instanceof CTMoreActivity);
    }

    private void rename(String name) {
        app.click(R.id.ct_more_row1_rl);
        app.type(name);
    }

    private void remove() {
        app.click(R.id.ct_more_main_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        // Removal is confirmed in the latest dialog; the main screen is awaited rather than
        // reached in one idle.
        app.until(() -> app.top() instanceof ABMainActivity);
    }

    @Test
    public void bleLampIsRenamedAndRemovedOnThePhone() throws Exception {
        signedIn("set-ble@lamp.test");
        BleLamp lamp = new BleLamp("AA:BB:CC:00:00:43", "LED_03_0043");
        lamp.bound("Pool");
        app.launch();
        app.idle(2000);
        homeLoaded(app);
        lamp.accept();
        app.idle(0);

        openSettings();
        // Indices 2 to 5: the BLE lamp's name, the rename row with its current value, and the
        // remove button.
        assertEquals(Arrays.asList("LED_03_0043", "Custom name", "Pool", "Remove device"), app.texts().subList(2, 6));
        rename("Garden");
        app.idle(0);
        assertTrue(app.texts().contains("Garden"));
        // The new name is stored locally as laterName on the one stored device.
        assertEquals("Garden", new JSONObject(FastSP.getDeviceList().iterator().next()).getString("laterName"));
        app.back();
        app.back();
        // Two backs (More, then panel) return to Home, whose row now carries the new name.
        assertTrue(app.texts().contains("Garden(0030)"));

        openSettings();
        remove();
        // Removing a BLE lamp closes its GATT and empties the local list, leaving Home's empty
        // text.
        assertTrue(shadowOf(lamp.gatt).isClosed());
        assertTrue(FastSP.getDeviceList().isEmpty());
        homeLoaded(app);
        assertTrue(app.texts().contains("No devices yet"));
    }

    @Test
    public void wifiLampIsRenamedAndRemovedInTheCloud() throws Exception {
        String me = "set-wifi@lamp.test";
        signedIn(me);
        AppDriver.CLOUD.addLamp(me, "WIFI15", "05", "Deck");
        app.launch();
        app.idle(2000);
        homeLoaded(app);

        openSettings();
        assertEquals(Arrays.asList("Custom name", "Deck", "Wi-Fi name"), app.texts().subList(3, 6));
        rename("Terrace");
        // The Wi-Fi rename goes through the cloud, so the test polls for the text and then reads
        // later_name from the cloud.
        app.until(() -> app.texts().contains("Terrace"));
        assertEquals("Terrace", AppDriver.CLOUD.lamps(me).getJSONObject(0).getString("later_name"));
        app.back();
        app.back();
        assertTrue(app.texts().contains("Terrace(0050)"));

        openSettings();
        remove();
        // Wi-Fi removal deletes the lamp from the cloud, and Home then reloads empty.
        assertEquals(0, AppDriver.CLOUD.lamps(me).length());
        app.until(() -> app.texts().contains("No devices yet"));
    }
}
