/*
 * Exercises registration, login, password reset and the start of a session against accounts and
 * codes held in AppDriver.CLOUD. register fills the register screen in order, using the code the
 * cloud issued. assertLoggedIn checks that Home is open, that FastSP holds a token, the email flag
 * and user info with the right uid, and that a hello carried that uid. The failure tests check
 * that server messages, field hints and an HTTP error status appear as toasts, while the screen
 * stays and no login is stored.
 */
package com.prinotia.hjlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.draberix.light.AppDriver;
import com.draberix.light.AppTest;
import com.draberix.light.R;
import com.prinotia.util.FastSP;
import com.prinotia.util.HJDataManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /** Register screen: account, code from the cloud, password, agreement, register. */
    private static void register(AppDriver app, String account, String password) {
        app.type(R.id.register_input1_et, account);
        app.click(R.id.register_forget_btn);
        // After the tap the label counts down in seconds; it must read 50s to 59s, so the
        // countdown starts from at most 59 and has not run far.
        app.until(() -> app.text(R.id.register_forget_btn).matches("\\d+s"));
        assertTrue(app.text(R.id.register_forget_btn).matches("5\\ds"));
        // This is the last code the cloud issued for the account, so the code request must already
        // have reached it.
        app.type(R.id.register_input2_et, AppDriver.CLOUD.lastCode(account));
        app.type(R.id.register_input3_et, password);
        app.click(R.id.register_agree_check_icon);
        app.click(R.id.register_main_btn);
        // Success is seen as the return to the login screen.
        app.until(() -> app.top() instanceof ULLoginActivity);
    }

    private static void assertLoggedIn(AppDriver app, String account, boolean isEmail) throws Exception {
        assertTrue(app.top() instanceof ABMainActivity);
        assertTrue(app.top().findViewById(R.id.tab_first_user_iv).isShown());
        String uid = AppDriver.CLOUD.user(account).getString("uid");
        // getIsEmail must match how the account was registered: true for an email address, false
        // for a phone number.
        assertFalse(FastSP.getToken().isEmpty());
        assertEquals(isEmail, FastSP.getIsEmail());
        // User info arrives after Home opens, so it is awaited before its uid is compared.
        app.until(() -> FastSP.getUsrInfo().length() > 0);
        assertEquals(uid, new JSONObject(FastSP.getUsrInfo()).getString("uid"));
        awaitHello(app, uid, 1);
    }

    @Test
    public void registerByEmailThenLogIn() throws Exception {
        AppDriver app = openLogin(0);
        assertTrue(app.click(R.id.login_register_btn) instanceof ULRegisterActivity);
        // unique() makes each address new, so registration never meets an existing account.
        String email = "reg" + unique() + "@mail.test";
        register(app, email, "secret1");
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        assertNotNull(AppDriver.CLOUD.user(email));

        logIn(app, email, "secret1");
        assertLoggedIn(app, email, true);
    }

    @Test
    public void registerByPhoneThenLogInInChinese() throws Exception {
        // With key language 1 the screens come in Chinese, and the phone hint and the success
        // toast are checked in that text.
        FastSP.setKeyLanguage(1);
        AppDriver app = openLogin(0);
        app.click(R.id.login_register_btn);
        app.click(R.id.register_change_btn);
        assertEquals("请输入手机号", ((EditText) app.top().findViewById(R.id.register_input1_et)).getHint().toString());
        String phone = "139" + unique();
        register(app, phone, "secret2");
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        // A phone registration is stored with country 86.
        assertEquals("86", AppDriver.CLOUD.user(phone).getString("country"));

        // The login screen is switched to the phone way before the phone number is used.
        app.click(R.id.login_change_way_btn);
        logIn(app, phone, "secret2");
        assertLoggedIn(app, phone, false);
    }

    @Test
    public void wrongCodeKeepsRegisterScreenWithServerMessage() throws Exception {
        AppDriver app = openLogin(0);
        app.click(R.id.login_register_btn);
        String email = "code" + unique() + "@mail.test";
        app.type(R.id.register_input1_et, email);
        app.click(R.id.register_forget_btn);
        app.until(() -> AppDriver.CLOUD.lastCode(email) != null);
        // The "x" prefix makes the code differ from the one issued; the server's message is shown
        // and the register screen stays.
        app.type(R.id.register_input2_et, "x" + AppDriver.CLOUD.lastCode(email));
        app.type(R.id.register_input3_et, "secret");
        app.click(R.id.register_agree_check_icon);
        app.click(R.id.register_main_btn);
        app.until(() -> "wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong verification code", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ULRegisterActivity);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldItsHint() throws Exception {
        String email = "pw" + unique() + "@mail.test";
        AppDriver.CLOUD.addUser(email, "right");
        AppDriver app = openLogin(0);

        // The field hints come in order, email then password, and appear even before the agreement
        // box is ticked.
        app.click(R.id.login_main_btn);
        assertEquals("Enter your email", ShadowToast.getTextOfLatestToast());
        app.type(R.id.login_input1_et, email);
        app.click(R.id.login_main_btn);
        assertEquals("Enter the password", ShadowToast.getTextOfLatestToast());

        app.type(R.id.login_input2_et, "wrong");
        app.click(R.id.login_agree_check_icon);
        app.click(R.id.login_main_btn);
        app.until(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("wrong password", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ULLoginActivity);
        assertFalse(FastSP.getIsLogin());
    }

    @Test
    public void loginAnsweredWithAnErrorStatusSaysSo() throws Exception {
        String email = "st" + unique() + "@mail.test";
        AppDriver.CLOUD.addUser(email, "right");
        AppDriver app = openLogin(0);
        app.type(R.id.login_input1_et, email);
        app.type(R.id.login_input2_et, "right");
        app.click(R.id.login_agree_check_icon);
        // The next request, here the login, gets HTTP status 500; it must show Network error and
        // leave no login stored.
        nextRequestAnswered(500);
        app.click(R.id.login_main_btn);
        app.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        assertTrue(app.top() instanceof ULLoginActivity);
        assertFalse(FastSP.getIsLogin());
    }

    @Test
    public void userInfoRefusedIsReportedAsAFailure() {
        FastSP.setToken("lapsed");   // the cloud answers code 401
        // The Boolean array starts at null, so "no answer yet" is told apart from false; the
        // callback must report false for the refused token.
        Boolean[] ok = {null};
        HJDataManager.data_requestUserInfo(success -> ok[0] = success);
        new AppDriver().until(() -> ok[0] != null);
        assertEquals(false, ok[0]);
    }

    @Test
    public void resetForgottenPasswordThenLogIn() throws Exception {
        String email = "fg" + unique() + "@mail.test";
        AppDriver.CLOUD.addUser(email, "forgotten");
        AppDriver app = openLogin(0);
        assertTrue(app.click(R.id.login_forget_btn) instanceof ULForgetActivity);
        app.type(R.id.forget_input1_et, email);
        app.click(R.id.forget_forget_btn);
        app.until(() -> app.text(R.id.forget_forget_btn).matches("\\d+s"));
        app.type(R.id.forget_input2_et, AppDriver.CLOUD.lastCode(email));
        app.type(R.id.forget_input3_et, "renewed");
        app.click(R.id.forget_main_btn);
        app.until(() -> app.top() instanceof ULLoginActivity);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());

        logIn(app, email, "renewed");
        assertLoggedIn(app, email, true);
    }

    /** A cold start while logged in: the stored uid and this installation's did go in the hello. */
    @Test
    public void coldStartWhileLoggedInSendsStoredUidAndDid() throws Exception {
        String email = "cold" + unique() + "@mail.test";
        // signedIn stores a logged-in account and returns its uid. The fresh AppDriver then
        // launches the app as a cold start.
        String uid = signedIn(email);

        AppDriver app = new AppDriver();
        app.launch();
        // The hello's did must equal FastSP.getGID().
        assertEquals(FastSP.getGID(), awaitHello(app, uid, 1).getString("did"));
        assertTrue(app.idle(2000) instanceof ABMainActivity);

        // The first back only shows a toast and sends nothing outside the app; the second sends an
        // intent with the Home category, recorded in app.outside.
        app.back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(app.outside.isEmpty());
        app.back();
        assertEquals(Intent.CATEGORY_HOME, app.outside.get(0).getCategories().iterator().next());
    }
}
