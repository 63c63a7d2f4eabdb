package com.selnelia.huayumessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quickblox.auth.QBAuth;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.server.StandInBackend;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.activity.InOutBoxActivity;
import com.selnelia.huayumessenger.activity.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.VerificationServer;

/**
 * Launch, sign up, verify the phone, log in and change the password, from the launcher
 * against the stand-in backend and verification server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    // md5 of the user names, as the app makes the logins
    private static final String ALICE = "6384e2b2184bcbf58eccf10ca7a6563c";
    private static final String CAROL = "a9a0198010a6073db96434f6cc5f22a8";
    private static final String NUMBER = "+447400123456";

    private VerificationServer server;

    @Before
    public void setUp() {
        server = Host.setUp();
    }

    @Test
    public void launchShowsLogInAndItsLinksOpenTheirScreens() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.user_name));
        assertNotNull(login.findViewById(R.id.password));
        assertNotNull(button(login, "Log in"));
        assertNotNull(button(login, "Register"));

        List<Class<? extends Activity>> screens = Arrays.asList(ContactUsActivity.class, PrivacyPolicyActivity.class, TermsAndConditionsActivity.class);
        int[] links = {R.id.contact_us, R.id.login_privacy, R.id.login_terms};
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            Intent intent = shadowOf(login).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(screens.get(i), intent).setup();
        }

        button(login, "Register").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(login.findViewById(R.id.phone_number));
        assertNotNull(login.findViewById(R.id.repeat_password));
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(login.findViewById(R.id.phone_number));
        assertNotNull(button(login, "Log in"));
    }

    @Test
    public void signUpCreatesTheAccountAndAsksForACode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signUp(login, "alice", "07400 123456", "password1", "password1");
        Host.idleUntil(() -> !server.sentSms().isEmpty());

        QBUser user = StandInBackend.user(ALICE);
        assertEquals(Arrays.asList("a616c696365"), user.getTags());
        assertNull(user.getPhone());
        SharedPreferences pref = prefs();
        assertEquals(ALICE, pref.getString("huayu-user", null));
        assertEquals("password1", pref.getString("huayu-password", null));
        assertEquals("alice", pref.getString("huayu-tag-username", null));
        assertEquals(NUMBER, pref.getString("temp-huayu-phonenumber", null));
        assertNotNull(login.findViewById(R.id.verification_code));
        assertEquals(1, server.sentSms().size());
    }

    @Test
    public void signUpChecksEachFieldAndCreatesNothing() {
        StandInBackend.createUser(CAROL, "password1", null, null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        button(login, "Register").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[][] cases = {
                {"", "07400 123456", "password1", "password1", "Please enter a User Name, Phone Number and Password"},
                {"alice", "07400 123456", "password1", "", "Please enter a User Name, Phone Number and Password"},
                {"al ice", "07400 123456", "password1", "password1", "User name should not contain spaces"},
                {"alice", "07400 123456", "password1", "password2", "The Passwords don't match."},
                {"alice", "07400 123456", "pass1", "pass1", "Password should contain a minimum of 8 characters"},
                {"alice", "not a number", "password1", "password1", "Phone number not valid"},
        };
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            signUp(login, c[0], c[1], c[2], c[3]);
            assertEquals(c[4], latestMessage());
        }
        shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("");
        signUp(login, "alice", "07400 123456", "password1", "password1");
        assertEquals("Please insert the SIM card", latestMessage());
        assertNull(StandInBackend.user(ALICE));
        assertNull(prefs().getString("temp-huayu-phonenumber", null));

        shadowOf((TelephonyManager) login.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("gb");
        signUp(login, "carol", "07400 123456", "password1", "password1");
        Host.idleUntil(() -> "Username already taken. Please choose another username".equals(latestMessage()));
        assertNull(prefs().getString("huayu-user", null));
        assertTrue(server.sentSms().isEmpty());
    }

    @Test
    public void verifyingTheIssuedCodeSavesThePhoneAndOpensTheInOutBox() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signUp(login, "alice", "07400 123456", "password1", "password1");
        Host.idleUntil(() -> !server.sentSms().isEmpty());

        type(login, R.id.verification_code, server.lastCode(NUMBER));
        button(login, "Verify").performClick();
        Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(InOutBoxActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUMBER, StandInBackend.user(ALICE).getPhone());
        assertEquals(NUMBER, prefs().getString("huayu-phonenumber", null));
        Robolectric.buildActivity(InOutBoxActivity.class, intent).setup();
    }

    @Test
    public void unverifiedUserRelaunchesOnVerificationAndWrongCodesAreRefused() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signUp(first, "alice", "07400 123456", "password1", "password1");
        Host.idleUntil(() -> !server.sentSms().isEmpty());
        String code = server.lastCode(NUMBER);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.verification_code));
        assertNull(login.findViewById(R.id.user_name));

        type(login, R.id.verification_code, code.equals("123456") ? "654321" : "123456");
        button(login, "Verify").performClick();
        Host.idleUntil(() -> "Incorrect verification code please try again".equals(latestMessage()));
        type(login, R.id.verification_code, "12ab56");
        button(login, "Verify").performClick();
        assertEquals("Invalid verification number", latestMessage());

        button(login, "Resend code").performClick();
        Host.idleUntil(() -> "Please check SMS for verification code and enter here".equals(latestMessage()));
        assertEquals(2, server.sentSms().size());
        assertTrue(server.sentSms().get(1).startsWith(NUMBER + ":"));
        assertNull(StandInBackend.user(ALICE).getPhone());
        assertNull(prefs().getString("huayu-phonenumber", null));
        assertNull(shadowOf(login).getNextStartedActivity());

        // back to log in: the right name and password lead to the verification screen again
        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        type(login, R.id.user_name, "alice");
        type(login, R.id.password, "password1");
        button(login, "Log in").performClick();
        Host.idleUntil(() -> login.findViewById(R.id.verification_code) != null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logInStoresTheUserAndOpensTheInOutBox() {
        int id = StandInBackend.createUser(CAROL, "password1", "+447400123457", Arrays.asList("a6361726f6c")).getId();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent intent = logIn(login, "carol", "password1");

        assertEquals(InOutBoxActivity.class.getName(), intent.getComponent().getClassName());
        SharedPreferences pref = prefs();
        assertEquals(CAROL, pref.getString("huayu-user", null));
        assertEquals("+447400123457", pref.getString("huayu-phonenumber", null));
        assertEquals("password1", pref.getString("huayu-password", null));
        assertEquals("carol", pref.getString("huayu-tag-username", null));
        assertEquals(id, pref.getInt("huayu-username-id", 0));
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPassword() {
        StandInBackend.createUser(CAROL, "password1", "+447400123457", Arrays.asList("a6361726f6c"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, "carol");
        button(login, "Log in").performClick();
        assertEquals("Please enter a Username and Password", latestMessage());

        type(login, R.id.password, "password2");
        button(login, "Log in").performClick();
        Host.idleUntil(() -> "Username and Password are incorrect. Please try again".equals(latestMessage()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(prefs().getString("huayu-user", null));
    }

    @Test
    public void changePasswordFromTheInOutBoxMenu() throws Exception {
        // a new user: signed up and verified, never logged in
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        signUp(login, "alice", "07400 123456", "password1", "password1");
        Host.idleUntil(() -> !server.sentSms().isEmpty());
        type(login, R.id.verification_code, server.lastCode(NUMBER));
        button(login, "Verify").performClick();
        Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity box = Robolectric.buildActivity(InOutBoxActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        shadowOf(box).clickMenuItem(R.id.action_change_password);
        Intent intent = shadowOf(box).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        changePassword(change, "password1", "password2", "password2");
        Host.idleUntil(() -> shadowOf(change).peekNextStartedActivity() != null);

        assertEquals(InOutBoxActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
        assertEquals("password2", prefs().getString("huayu-password", null));
        assertNotNull(QBAuth.createSession(new QBUser(ALICE, "password2")));
        try {
            QBAuth.createSession(new QBUser(ALICE, "password1"));
            throw new AssertionError("the old password still logs in");
        } catch (QBResponseException expected) {
        }
    }

    @Test
    public void changePasswordChecksItsFiveRules() throws Exception {
        int id = StandInBackend.createUser(CAROL, "password1", "+447400123457", Arrays.asList("a6361726f6c")).getId();
        prefs().edit().putString("huayu-password", "password1").putInt("huayu-username-id", id).commit();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        String[][] cases = {
                {"pass1", "password2", "password2", "Oops! Current Password must be at least 8 characters"},
                {"password1", "pass2", "password2", "Oops! New Password must be at least 8 characters"},
                {"password1", "password2", "pass2", "Oops! Repeat Password must be at least 8 characters"},
                {"password1", "password2", "password3", "Oops! The new passwords you entered do not match"},
                {"password0", "password2", "password2", "Oops! Current Password is not valid"},
        };
        for (String[] c : cases) {
            ShadowAlertDialog.reset();
            changePassword(change, c[0], c[1], c[2]);
            assertEquals(c[3], latestMessage());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(change).getNextStartedActivity());
        assertEquals("password1", prefs().getString("huayu-password", null));
        assertNotNull(QBAuth.createSession(new QBUser(CAROL, "password1")));
    }

    private void signUp(LoginActivity login, String name, String number, String password, String repeat) {
        if (login.findViewById(R.id.phone_number) == null) {
            button(login, "Register").performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        type(login, R.id.user_name, name);
        type(login, R.id.phone_number, number);
        type(login, R.id.password, password);
        type(login, R.id.repeat_password, repeat);
        button(login, "Sign up").performClick();
    }

    private Intent logIn(LoginActivity login, String name, String password) {
        type(login, R.id.user_name, name);
        type(login, R.id.password, password);
        button(login, "Log in").performClick();
        Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private static void changePassword(Activity change, String current, String password, String repeat) {
        type(change, R.id.currentPassword, current);
        type(change, R.id.newPassword, password);
        type(change, R.id.repeatNewPassword, repeat);
        button(change, "Change password").performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                return view;
            }
        }
        return null;
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HuayuMessagePreference", 0);
    }
}
