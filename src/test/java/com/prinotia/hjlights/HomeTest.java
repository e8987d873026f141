/*
 * Drives the Home tab of a signed-in user through AppDriver and checks the ordered list of visible
 * texts. Lamps are first seeded in the cloud and as BLE lamps. Then the app is launched and idled
 * until Home has loaded. The helpers pull and refreshed reproduce the end of a swipe-to-refresh
 * and check its outcome, so refreshed must follow an action that starts a refresh. The second test
 * recycles a row away from a BLE lamp and checks that the lamp's later disconnection leaves that
 * row untouched.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.util.FastSP;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
    /**
     * A fixed account for the first test; the second test builds its own account from unique()
     * instead.
     */
    private static final String ME = "home@lamp.test";
    private final AppDriver app = new AppDriver();

    /**
     * Reads isDisable from the first stored device JSON, which these tests take to be the one
     * bound BLE lamp.
     */
    private String storedIsDisable() throws Exception {
        return new JSONObject(FastSP.getDeviceList().iterator().next()).getString("isDisable");
    }

    /** The pull gesture's end: the widget shows its spinner and calls its listener (its animation does not run here). */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = app.top().findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is switched on before the listener runs, as it is when a real pull ends, so
        // refreshed can see it still spinning.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private void refreshed() {
        // Passes only if the spinner is still showing, then waits for Home to finish loading.
        assertTrue(((SwipeRefreshLayout) app.top().findViewById(R.id.refresh_layout)).isRefreshing());
        homeLoaded(app);
    }

    @Test
    public void homeListsBleLampsFirstThenCloudLampsAndRefreshes() throws Exception {
        signedIn(ME);
        AppDriver.CLOUD.addLamp(ME, "WIFI05", "05", "Deck");
        AppDriver.CLOUD.addLamp(ME, "WIFI04", "04", "Spa");
        AppDriver.CLOUD.setOnline(ME, "WIFI04", false);
        BleLamp lamp = new BleLamp("AA:BB:CC:00:00:33", "LED_03_0033");
        // Stores this BLE lamp as bound under the name Pool before launch, so Home lists it from
        // the start.
        lamp.bound("Pool");

        app.launch();
        app.idle(2000);
        homeLoaded(app);
        // The lamp accepts the connection only after Home has loaded, so the row then turns to
        // connected.
        lamp.accept();
        app.idle(0);
        // Each lamp row gives name with a number suffix, identifier, then state; the BLE lamp
        // comes before both cloud lamps, which keep the order they were added in.
        assertEquals(Arrays.asList("My devices", "On", "Pool(0030)", "AABBCC000033", "·Bluetooth connected",
                "Deck(0050)", "WIFI05", "·Online", "Spa(0040)", "WIFI04", "·Offline", "Home", "Groups"), app.texts());

        AppDriver.CLOUD.setOnline(ME, "WIFI04", true);
        pull();
        refreshed();
        // Indices 8 to 10 are Spa's three texts: 0 is the header, 1 the switch label, 2 to 4 Pool,
        // 5 to 7 Deck.
        assertEquals(Arrays.asList("Spa(0040)", "WIFI04", "·Online"), app.texts().subList(8, 11));

        AppDriver.CLOUD.addLamp(ME, "WIFI06", "03", "Step");
        app.click(R.id.nav_first_ll);   // the tab already shown
        refreshed();
        assertTrue(app.texts().contains("Step(0030)"));

        // Child 0 is the BLE lamp's row, since BLE lamps are listed first.
        View lampSwitch = ((RecyclerView) app.top().findViewById(R.id.tab_1_recycle_view)).getChildAt(0).findViewById(R.id.vh_home_switch_iv);
        lampSwitch.performClick();
        app.idle(0);
        // Switching off drops the link (the GATT is closed) and stores isDisable as 1; switching
        // on again needs lamp.accept before it shows connected.
        assertEquals(Arrays.asList("Off", "Pool(0030)", "AABBCC000033", "·Not connected"), app.texts().subList(1, 5));
        assertTrue(shadowOf(lamp.gatt).isClosed());
        assertEquals("1", storedIsDisable());
        lampSwitch.performClick();
        lamp.accept();
        app.idle(0);
        assertEquals(Arrays.asList("On", "Pool(0030)", "AABBCC000033", "·Bluetooth connected"), app.texts().subList(1, 5));
        assertEquals("0", storedIsDisable());
    }

    @Test
    public void aLampScrolledOutOfSightLosingItsLinkLeavesTheRowNowShowingAnotherLampAlone() throws Exception {
        String me = "rows" + unique() + "@lamp.test";
        signedIn(me);
        // Twelve cloud lamps, WIFI110 to WIFI121, so the list is longer than the screen and rows
        // get reused on scroll.
        for (int i = 10; i < 22; i++) AppDriver.CLOUD.addLamp(me, "WIFI1" + i, "05", "Deck" + i);
        BleLamp lamp = bleLamp("AA:BB:CC:00:00:36", "03", "Pool", true);
        app.launch();
        app.idle(2000);
        homeLoaded(app);
        RecyclerView list = app.top().findViewById(R.id.tab_1_recycle_view);
        View row = list.getChildAt(0);
        TextView name = row.findViewById(R.id.vh_home_name_tv);
        assertTrue(name.getText().toString().startsWith("Pool("));
        // At most 100 steps of 20 px (2000 px); stops once the row is attached again and no longer
        // shows Pool.
        for (int i = 0; i < 100 && (row.getParent() == null || name.getText().toString().startsWith("Pool(")); i++) {
            list.scrollBy(0, 20);   // the finger drags the list up until Pool's row is reused for a lamp further down
        }
        assertTrue(name.getText().toString().startsWith("Deck"));

        // Pool loses its link while its old row is bound to a Deck lamp.
        shadowOf(lamp.gatt).notifyDisconnection(lamp.device.getAddress());
        app.idle(0);
        // The reused row keeps its own lamp's state instead of Pool's disconnection.
        assertEquals("·Online", ((TextView) row.findViewById(R.id.vh_home_state_tv)).getText().toString());
    }
}
