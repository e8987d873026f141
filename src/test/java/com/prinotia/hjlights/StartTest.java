package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void launcherShowsSplashThenMainThenLoginWithPrivacyDialog() {
        AppDriver app = new AppDriver();
        assertTrue(app.launch() instanceof ABFirstActivity);

        app.idle(2000);
        ABMainActivity main = (ABMainActivity) app.activities().get(1);
        assertEquals("Home", ((TextView) main.findViewById(R.id.nav_first_ll).findViewById(R.id.tab_name)).getText().toString());

        assertTrue(app.idle(1100) instanceof ULLoginActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.texts().contains("同意"));

        app.back();
        app.back();
        assertEquals(Intent.CATEGORY_HOME, app.outside.get(0).getCategories().iterator().next());
    }
}
