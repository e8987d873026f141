/*
 * Covers app start and the main screen's fragment handling. The launcher's splash leads to the
 * main screen and then to the login screen with its dialog. Two tests call ABMainActivity's bottom
 * bar, NavFragmentManager and fragment methods directly. Page is a BaseFragment that records
 * resume(), so a test can see whether the activity resumed it.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.view.nav.NavBaseFragment;
import com.prinotia.view.nav.NavBottomBar;
import com.prinotia.view.nav.NavFragmentManager;
import com.taltatia.base.BaseFragment;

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
        // After 2000 ms the main screen is the second activity, above the splash.
        ABMainActivity main = (ABMainActivity) app.activities().get(1);
        assertEquals("Home", ((TextView) main.findViewById(R.id.nav_first_ll).findViewById(R.id.tab_name)).getText().toString());

        // A further 1100 ms brings the login screen for a user who is not signed in.
        assertTrue(app.idle(1100) instanceof ULLoginActivity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.texts().contains("同意"));

        app.back();
        // The first back closes the dialog and the second leaves the app, which sends an intent to
        // the home screen.
        app.back();
        assertEquals(Intent.CATEGORY_HOME, app.outside.get(0).getCategories().iterator().next());
    }

    /** A page that notes when its activity resumes it. */
    public static class Page extends BaseFragment {
        boolean resumed;

        @Override
        public void resume() {
            resumed = true;
        }
    }

    /** The main screen of a signed-in user. */
    private static ABMainActivity main(AppDriver app) throws Exception {
        // A unique stored account means the launch ends on the main screen instead of login.
        signedIn("main" + unique() + "@lamp.test");
        app.launch();
        app.idle(2000);
        return (ABMainActivity) app.top();
    }

    @Test
    public void mainScreensFourthTabIsDeselectedByAnotherAndRemovedWithTheTabs() throws Exception {
        AppDriver app = new AppDriver();
        ABMainActivity main = main(app);
        main.getBottomBar().performClickNav(NavBottomBar.NavType.Fourth);
        main.getBottomBar().performClickNav(NavBottomBar.NavType.First);
        // Selecting First after Fourth clears the fourth tab's selected state.
        assertFalse(main.findViewById(R.id.nav_fourth_ll).isSelected());

        NavBaseFragment fourth = NavFragmentManager.getFourthFragment();
        NavFragmentManager.getThirdFragment();   // made, never shown
        // The teardown detaches the shown fourth fragment even though the third was only made.
        NavFragmentManager.destoryFragment();
        app.idle(0);
        assertFalse(fourth.isAdded());
    }

    @Test
    public void mainScreensFirstPageIsResumedWhenThePageOverItIsPopped() throws Exception {
        AppDriver app = new AppDriver();
        ABMainActivity main = main(app);
        Page first = new Page();
        // The first page is added, another is launched over it, and popping the back stack must
        // call resume on the first.
        main.addFirstFragment(first);   // over the tabs' back stack entries
        app.idle(0);
        main.launchFragment(new Page());
        app.idle(0);
        main.getSupportFragmentManager().popBackStack();
        app.idle(0);
        assertTrue(first.resumed);
    }
}
