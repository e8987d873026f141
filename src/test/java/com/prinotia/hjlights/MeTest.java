/*
 * Tests the Me screen reached from Home's user icon. It covers the account and version rows,
 * changing the password and signing out, a sign-out that meets a server error, switching language,
 * the manuals, feedback and the privacy link. openMe stores a signed-in account, launches and
 * returns the Me activity, and row reads the value text inside one row. Most tests build their own
 * AppDriver and a unique email, so no two tests share an account.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.manual.ManualDetailActivity;
import com.prinotia.manual.ManualListActivity;
import com.prinotia.util.FastSP;
import com.prinotia.util.WebSocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTest {

    /** A new account, stored as the app's login stores it; the launcher then Home, then Me from the user icon. */
    private static ABMeActivity openMe(AppDriver app, String email) throws Exception {
        signedIn(email);
        app.launch();
        app.idle(2000);
        // click returns the activity on top after the tap, here the Me screen.
        return (ABMeActivity) app.click(R.id.tab_first_user_iv);
    }

    private static String row(AppDriver app, int rowId) {
        // Each row layout holds a row_value_tv, so the value is looked up inside the given row.
        return ((TextView) app.top().findViewById(rowId).findViewById(R.id.row_value_tv)).getText().toString();
    }

    @Test
    public void accountAndVersionRows() throws Exception {
        AppDriver app = new AppDriver();
        String email = "me" + unique() + "@mail.test";
        openMe(app, email);
        assertEquals(email, row(app, R.id.me_row1_rl));
        assertEquals("v1.3 build33", row(app, R.id.me_row4_rl));
        assertTrue(app.texts().contains("Me"));
    }

    @Test
    public void changePasswordThenSignOutAndLogInWithIt() throws Exception {
        String email = "cp" + unique() + "@mail.test";
        // The user is created in the cloud with a password, so this test goes through the real
        // login screen instead of openMe.
        String uid = AppDriver.CLOUD.addUser(email, "first");
        AppDriver app = openLogin(0);
        logIn(app, email, "first");
        // Called with 1 here and with 2 after the second login below, for the same uid.
        awaitHello(app, uid, 1);
        app.click(R.id.tab_first_user_iv);
        assertTrue(app.click(R.id.me_row2_rl) instanceof ULChangePwdActivity);

        app.type(R.id.pwd_input1_et, "first");
        app.type(R.id.pwd_input2_et, "second");
        // The confirmation differs from the new password, so the button only shows the mismatch
        // toast.
        app.type(R.id.pwd_input3_et, "secnod");
        app.click(R.id.pwd_main_btn);
        assertEquals("The two passwords do not match", ShadowToast.getTextOfLatestToast());
        // Only the third field is retyped; the first two keep their values.
        app.type(R.id.pwd_input3_et, "second");
        app.click(R.id.pwd_main_btn);
        app.until(() -> app.top() instanceof ABMeActivity);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        app.click(R.id.me_main_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.until(() -> app.top() instanceof ULLoginActivity);
        // After the login screen appears, the test idles a further 1100 ms before checking that
        // the login flag is cleared and the socket closed.
        app.idle(1100);
        assertFalse(FastSP.getIsLogin());
        assertFalse(WebSocketManager.getShared().isOpen());

        // Dismisses the dialog the login screen shows before logging in with the new password.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        logIn(app, email, "second");
        assertTrue(app.top() instanceof ABMainActivity);
        awaitHello(app, uid, 2);
    }

    @Test
    public void signOutAnsweredWithAnErrorStatusStillSignsOut() throws Exception {
        AppDriver app = new AppDriver();
        openMe(app, "so" + unique() + "@mail.test");
        app.click(R.id.me_main_btn);
        // Set before confirming, so the sign-out request gets status 500: the toast shows the
        // error, yet the login flag is still cleared.
        nextRequestAnswered(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_sure_btn).performClick();
        app.until(() -> app.top() instanceof ULLoginActivity);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertFalse(FastSP.getIsLogin());
    }

    private static void chooseLanguage(AppDriver app, int buttonId) {
        // Starts from the user icon, so the caller must be on the main screen; it ends after
        // idling 2000 ms.
        app.click(R.id.tab_first_user_iv);
        app.click(R.id.me_row3_rl);
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.language_sure_btn).performClick();
        app.idle(2000);
    }

    @Test
    public void languageChangesTheAppsTexts() throws Exception {
        AppDriver app = new AppDriver();
        openMe(app, "lan" + unique() + "@mail.test");
        // Back from Me to the main screen, where chooseLanguage expects to start.
        app.back();
        chooseLanguage(app, R.id.lan_zh_btn);
        assertTrue(app.top() instanceof ABMainActivity);
        // After the language change the main screen is on top again with translated tab texts.
        assertTrue(app.texts().contains("首页"));
        app.click(R.id.tab_first_user_iv);
        assertTrue(app.texts().contains("个人中心"));
        assertEquals("中文", row(app, R.id.me_row3_rl));
        app.back();

        chooseLanguage(app, R.id.lan_es_btn);
        assertTrue(app.texts().contains("Inicio"));
        chooseLanguage(app, R.id.lan_en_btn);
        assertTrue(app.texts().contains("Home"));
    }

    @Test
    public void manualListAndDetail() throws Exception {
        AppDriver app = new AppDriver();
        openMe(app, "man" + unique() + "@mail.test");
        assertTrue(app.click(R.id.me_row5_rl) instanceof ManualListActivity);
        RecyclerView list = app.top().findViewById(R.id.ml_recycle_view);
        // The manual list fills asynchronously; the test waits for items, then idles so that child
        // 0 exists.
        app.until(() -> list.getAdapter().getItemCount() > 0);
        app.idle(0);
        list.getChildAt(0).findViewById(R.id.vh_ml_color_rl).performClick();
        assertTrue(app.idle(0) instanceof ManualDetailActivity);
        assertEquals("Getting started", app.text(R.id.md_name_tv));
        WebView web = app.top().findViewById(R.id.md_wv);
        // The detail WebView is loaded with Base64 data, decoded here to check its heading.
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.startsWith("<h3>Getting started</h3>"));
    }

    @Test
    public void feedbackIsSent() throws Exception {
        AppDriver app = new AppDriver();
        String email = "fb" + unique() + "@mail.test";
        openMe(app, email);
        app.click(R.id.me_row6_rl);
        app.type(R.id.sf_input_et, "The lamp blinks twice");
        app.click(R.id.sf_main_btn);
        app.until(() -> app.top() instanceof ABMeActivity);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The cloud records feedback as the user's uid, a colon, then the text.
        assertTrue(AppDriver.CLOUD.feedback().contains(AppDriver.CLOUD.user(email).getString("uid") + ": The lamp blinks twice"));
    }

    @Test
    public void privacyRowOpensBrowser() throws Exception {
        AppDriver app = new AppDriver();
        openMe(app, "pv" + unique() + "@mail.test");
        app.click(R.id.me_row7_rl);
        // Intents that leave the app are collected in outside; the first is the browser view with
        // an https link.
        Intent browse = app.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https", browse.getData().getScheme());
        assertTrue(app.top() instanceof ABMeActivity);
    }
}
