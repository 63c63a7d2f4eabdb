/*
 * Runs sign-in, sign-up and phone verification for the messenger. It swaps fragments in the
 * login_register_fragment container and talks to QuickBlox and to an HTTP verification service.
 * Sign-up checks the form, turns the phone number into E.164, opens a session with an application
 * account, and creates a user whose login is the MD5 of the chosen name. It then asks the service
 * to send an SMS code. Verification posts that code, then stores the phone number on the QuickBlox
 * user. All steps share state only through the "HuayuMessagePreference" SharedPreferences file,
 * and credentials and the service base URL come from native getters, hex-decoded before use.
 */
package com.selnelia.huayumessenger.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.core.QBSettings;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.selnelia.huayumessenger.R;
import com.selnelia.huayumessenger.fragments.LoginSignUpFragment;
import com.selnelia.huayumessenger.fragments.RegistrationFragment;
import com.selnelia.huayumessenger.fragments.VerificationFragment;
import com.selnelia.huayumessenger.util.HexUtil;
import com.selnelia.huayumessenger.util.Md5Util;
import com.selnelia.huayumessenger.util.TagUtil;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.selnelia.huayumessenger.definitions.Consts.APP_ID;

/**
 * Hosts the login, registration and verification fragments. The public handlers take a single
 * View, the signature that layout onClick attributes require. Every async callback ends either in
 * a fragment swap, an activity start, or a dialog from createSignUpErrorDialogBox.
 */
public class LoginActivity extends FragmentActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    public static final String SIGNUP_ERROR_MESSAGE="signupErrorMessage";
    public static final String PLEASE_ENTER_USER_NAME_PHONENUMBER_AND_PASSWORD="Please enter User Name, Phonenumber and Password";
    /**
     * Compared case-insensitively against each error string QuickBlox returns on sign-up, to tell
     * a duplicate login apart from other failures.
     */
    public static final String LOGIN_HAS_ALREADY_BEEN_TAKEN="login has already been taken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only inflates the layout. The choice of fragment is made in onResume, so it is
        // re-evaluated each time the activity comes back to the front, not just on first creation.
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the fragment logic when the inflated layout has no container. A new fragment
        // replaces whatever was shown on every resume, so the screen resets to one of the two
        // choices below.
        if (findViewById(R.id.login_register_fragment) != null) {
            SharedPreferences pref = getSharedPreferences(
            "HuayuMessagePreference", Context.MODE_PRIVATE);
            // Together these three keys pick the screen. A stored login and password with an empty
            // phone means verification is pending; signUpUser never writes huayu-phonenumber, and
            // loginUser can store an empty one. Any other mix, including a fresh install where all
            // three are null, shows the login/sign-up choice.
            String hasLogin = pref.getString("huayu-user", null);
            String hasPhone = pref.getString("huayu-phonenumber", null);
            String hasPass = pref.getString("huayu-password", null);

            // check if user has previously signed up but has yet to verify phone number
            if(!TextUtils.isEmpty(hasLogin) && TextUtils.isEmpty(hasPhone) && !TextUtils.isEmpty(hasPass)){
                VerificationFragment verificationFragment = new VerificationFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.login_register_fragment, verificationFragment).commit();
            }
            else {
                LoginSignUpFragment fragment = new LoginSignUpFragment();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.login_register_fragment, fragment).commit();
            }
        }

    }

    /**
     * Reads the name and password from the fields of the fragment currently shown. The login sent
     * to QuickBlox is the MD5 of the typed name, matching how signUpUser creates accounts, so
     * users type their plain name. It runs two async steps: create a session, then fetch that user
     * by id to learn the phone, tags and id.
     */
    public void loginUser(View view) {
        EditText userNameEditText = (EditText) findViewById(R.id.user_name);
        EditText userPasswordEditText = (EditText) findViewById(R.id.password);

        Editable userName = userNameEditText.getText();
        final Editable userPassword = userPasswordEditText.getText();

        // TextUtils.isEmpty treats null and zero length alike, so whitespace-only input still
        // passes this check.
        if(TextUtils.isEmpty(userName) || TextUtils.isEmpty(userPassword)){
            createSignUpErrorDialogBox("Please enter a Username and Password");
        }
        else {
            // The SDK is configured again before every session call in this class, with the app id
            // and the key and secret from the native getters after hex decoding.
            QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
                    HexUtil.decode(getQuickBloxAk()), HexUtil.decode(getQuickBloxAs()));

            QBUser user = new QBUser(Md5Util.md5(userName.toString()), userPassword.toString());

            QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {
                @Override
                public void onSuccess(QBSession session, Bundle args) {
                    // The session yields only the user id, so the full record is fetched to read
                    // the login, phone and tags.
                    QBUsers.getUser(session.getUserId(), new QBEntityCallback<QBUser>() {
                        @Override
                        public void onSuccess(QBUser qbUser, Bundle bundle) {
                            // user has successfully logged in
                            // store user to shared preferences
                            SharedPreferences pref = getSharedPreferences(
                                    "HuayuMessagePreference", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = pref.edit();

                            String huayuUser = qbUser.getLogin();
                            String huayuPhoneNumber = qbUser.getPhone();
                            StringifyArrayList<String> userTags = qbUser.getTags();

                            // The stored login is the one the server returned, in its hashed form,
                            // not the typed name. The readable name is kept under
                            // huayu-tag-username, rebuilt from the tags. The password is stored as
                            // typed so verifyUser can later open a session as this user.
                            edit.putString("huayu-user", huayuUser).apply();
                            edit.putString("huayu-phonenumber", huayuPhoneNumber).apply();
                            edit.putString("huayu-password", userPassword.toString()).apply();
                            edit.putString("huayu-tag-username", TagUtil.tagToUserName(userTags)).apply();
                            edit.putInt("huayu-username-id", qbUser.getId()).apply();
                            edit.commit();

                            // A server record with no phone means verification was never finished,
                            // so the user goes to the verification screen instead of the inbox.
                            if(TextUtils.isEmpty(huayuPhoneNumber)){
                                VerificationFragment verificationFragment = new VerificationFragment();
                                getSupportFragmentManager().beginTransaction().replace(R.id.login_register_fragment, verificationFragment).commit();
                            }
                            else{
                                Intent intent = new Intent(LoginActivity.this, InOutBoxActivity.class);
                                startActivity(intent);
                            }

                        }

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(List<String> list) {
                            // Reached when the session was created but fetching the user record
                            // failed.
                            createSignUpErrorDialogBox("Log in failed. Please try again");
                        }
                    });
                }

                @Override
                public void onError(List<String> errors) {
                    Log.d(TAG, "Create Session Failed");
                    // Every session failure is reported as wrong credentials, whatever the error
                    // list holds.
                    createSignUpErrorDialogBox("Username and Password are incorrect. Please try again");
                }
            });
        }
    }

    /**
     * Only swaps in the registration form. Nothing is added to the back stack, since onBackPressed
     * handles Back itself.
     */
    public void registerUser(View view) {
        RegistrationFragment fragment = new RegistrationFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.login_register_fragment, fragment).commit();
    }

    /**
     * The checks run in order and stop at the first failure: an empty field, whitespace in the
     * name, mismatched passwords, fewer than 8 characters, no SIM country, an unparsable number.
     * Only after all pass does it save temporary prefs and start the async chain of app session,
     * user sign-up and SMS request.
     */
    public void signUpUser(View view) {
        EditText userNameEditText = (EditText) findViewById(R.id.user_name);
        EditText phoneNumberEditText = (EditText) findViewById(R.id.phone_number);
        EditText passwordEditText = (EditText) findViewById(R.id.password);
        EditText repeatPasswordEditText = (EditText) findViewById(R.id.repeat_password);

        //get GUI information
        String userName = userNameEditText.getText().toString();
        String phoneNumber = phoneNumberEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        String repeatPassword = repeatPasswordEditText.getText().toString();

        TextView registrationMessageTextView = (TextView) findViewById(R.id.registration_message);

        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(password) || TextUtils.isEmpty(repeatPassword)) {
            createSignUpErrorDialogBox("Please enter a User Name, Phone Number and Password");
        } else {

            // \s matches any whitespace anywhere in the name, including tabs, so "john doe" is
            // rejected.
            Pattern regex = Pattern.compile("\\s");
            Matcher matcher = regex.matcher(userName);
            boolean hasWhiteSpace = matcher.find();

            if (hasWhiteSpace) {
                registrationMessageTextView.clearComposingText();
                createSignUpErrorDialogBox("User name should not contain spaces");
            } else if (!password.equals(repeatPassword)) {
                createSignUpErrorDialogBox("The Passwords don't match.");
            } else if (password.length() < 8) {
                // Exactly 8 characters passes: "abc12345" is accepted, "abc1234" is not.
                createSignUpErrorDialogBox("Password should contain a minimum of 8 characters");
            } else {

                // check if SIM card is in up, country iso is based on the SIM card present
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The SIM country is the default region for numbers typed without a country code,
                // uppercased into the two-letter region form. It comes back empty when no SIM
                // country is readable, which the next check treats as no SIM.
                String countryISO = tm.getSimCountryIso().toUpperCase();

                if (TextUtils.isEmpty(countryISO)) {
                    // SIM card is not present
                    createSignUpErrorDialogBox("Please insert the SIM card");
                } else {
                    // get the device id
                    final String deviceId = Settings.Secure.getString(getBaseContext()
                            .getContentResolver(), Settings.Secure.ANDROID_ID);

                    // convert phone number to E164 (country code with phone number) format
                    PhoneNumberUtil phoneUtil=PhoneNumberUtil.getInstance();
                    Phonenumber.PhoneNumber phNumberProto;
                    try{
                        // A NumberParseException, for example for text with no digits, shows a
                        // dialog and returns before anything is stored or sent.
                        phNumberProto=phoneUtil.parse(phoneNumber, countryISO);
                    }
                    catch (NumberParseException e){
                        createSignUpErrorDialogBox("Phone number not valid");
                        return;
                    }

                    // E.164 is a '+', the country code and digits only. With SIM region "SG" and
                    // input "9123 4567" the result is "+6591234567". This single form is saved,
                    // hashed and sent, so every later call uses the same string.
                    final String phoneNumberE164 = phoneUtil.format(phNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);


                    // store information into shared preferences
                    SharedPreferences pref = getSharedPreferences(
                            "HuayuMessagePreference", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pref.edit();
                    // Saved before any network call, so the number is kept even if sign-up fails.
                    // verifyUser and requestVerificationCode read this temp key; huayu-phonenumber
                    // is written only after verification succeeds.
                    edit.putString("temp-huayu-phonenumber", phoneNumberE164).apply();
                    edit.putString("temp-huayu-password", password).apply();
                    edit.commit();

                    // continue to sign up if everything alright
                    QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
                            HexUtil.decode(getQuickBloxAk()), HexUtil.decode(getQuickBloxAs()));
                    // The account login is the MD5 of the chosen name. The readable name goes into
                    // the user's tags through TagUtil.userNameToTags, so it can be rebuilt on
                    // later logins.
                    final QBUser user = new QBUser(Md5Util.md5(userName), password);
                    StringifyArrayList<String> tags = new StringifyArrayList<String>();

                    List<String> userNameAsTags = TagUtil.userNameToTags(userName);
                    tags.addAll(userNameAsTags);
                    user.setTags(tags);

                    // sign up for user
                    // Set login for application access, Set password for application access
                    QBUser qbUser = new QBUser(HexUtil.decode(getQuickBloxUrn()), HexUtil.decode(getQuickBloxUrp()));

                    // Sign-up runs inside an existing session, opened here with the application
                    // account whose login and password come from the native getters, not with the
                    // new user's credentials.
                    QBAuth.createSession(qbUser, new QBEntityCallbackImpl<QBSession>() {

                        @Override
                        public void onSuccess(QBSession session, Bundle args) {
                            // success, log in finished
                            QBUsers.signUp(user, new QBEntityCallback<QBUser>() {
                                @Override
                                public void onSuccess(QBUser qbUser, Bundle bundle) {
                                    // Sign up was successful
                                    Log.e(TAG, "Signup success");

                                    // store information into shared preferences
                                    SharedPreferences pref = getSharedPreferences(
                                            "HuayuMessagePreference", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = pref.edit();

                                    // add to shared preferences
                                    String huayuUser = qbUser.getLogin();
                                    StringifyArrayList<String> userTag = qbUser.getTags();
                                    // Stores the server login and the typed password so onResume
                                    // and verifyUser can act as the new user. huayu-phonenumber
                                    // stays unset here, which keeps onResume showing verification
                                    // until verifyUser stores it.
                                    edit.putString("huayu-user", huayuUser).apply();
                                    edit.putString("huayu-password", password).apply();
                                    edit.putInt("huayu-username-id", qbUser.getId()).apply();

                                    // subList(0, size) is a view over all the returned tags,
                                    // passed on as a plain List.
                                    List<String> userNameList = userTag.subList(0, userTag.size());
                                    String userNameAsString = TagUtil.tagToUserName(userNameList);

                                    // This edit has no apply of its own; the commit below writes
                                    // it to disk together with the other edits.
                                    edit.putString("huayu-tag-username", userNameAsString);

                                    edit.commit();

                                    // sign up success, direct to verification page
                                    VerificationFragment verificationFragment = new VerificationFragment();
                                    // The verification screen appears before the SMS request
                                    // finishes, so the user can enter or resend a code at once.
                                    // The success handler replaces it again with a new instance.
                                    getSupportFragmentManager().beginTransaction().replace(R.id.login_register_fragment, verificationFragment).commit();

                                    // verify phone number
                                    String phoneNumberSend = formatPhoneNumber(phoneNumberE164);
                                    // The auth code is hashed from the unescaped E.164 number,
                                    // while the URL carries the escaped form from
                                    // formatPhoneNumber.
                                    String authenticationCodeSend = authenticationCodeForSendVerification(phoneNumberE164, deviceId);
                                    String requestMessageSend = getSendVerificationCodeUrl(phoneNumberSend, deviceId, authenticationCodeSend);

                                    AsyncHttpClient clientSend = new AsyncHttpClient();
                                    clientSend.post(requestMessageSend, new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                            // called when response HTTP status is "200 OK"
                                            Log.d(TAG, "Phone number verified success :" + statusCode);
                                            FlurryAgent.logEvent("Phone Verification Successful");
                                            FlurryAgent.logEvent("Verification Request returned " + String.valueOf(statusCode));

                                            VerificationFragment verificationFragment = new VerificationFragment();
                                            getSupportFragmentManager().beginTransaction().replace(R.id.login_register_fragment, verificationFragment).commit();
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            // called when response HTTP status is "4XX" (eg. 404, 403, 408, etc)
                                            FlurryAgent.logEvent("Phone Verification Failed");
                                            FlurryAgent.logEvent("Verification Request returned " + String.valueOf(statusCode));
                                            // Failure only logs. The user stays on the
                                            // verification screen, where requestVerificationCode
                                            // can ask for the code again.
                                            Log.d(TAG, "Phone number verified failed : " + statusCode);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(List<String> list) {
                                    // error
                                    for (String e : list) {
                                        // The first error that matches a taken login shows its own
                                        // message and returns. Other errors are logged, and if
                                        // none matched the generic message follows the loop. An
                                        // empty list gives only the generic message.
                                        if (e.equalsIgnoreCase(LOGIN_HAS_ALREADY_BEEN_TAKEN)) {
                                            createSignUpErrorDialogBox("Username already taken. Please choose another username");
                                            return;
                                        } else {
                                            Log.e(TAG, e);
                                        }
                                    }
                                    createSignUpErrorDialogBox("Sign up failed. Please try again");
                                }
                            });
                        }

                        @Override
                        public void onError(List<String> errors) {
                            Log.d(TAG, "Create Session Failed");
                            // The application-account session failed, so no user was created; the
                            // temp prefs written above remain.
                            createSignUpErrorDialogBox("Sign up failed. Please try again");
                        }
                    });
                }
            }
        }
    }

    /**
     * Verify the user's phone number. Done when user signs up
     *
     * @param view
     */
    public void verifyUser(View view) {
        // Parses the code, builds its auth hash and posts to VerifyPhoneNumber. On success it
        // opens a session as the stored user and sets the phone on that account. Only after that
        // update succeeds is huayu-phonenumber stored and the inbox started.
        FlurryAgent.logEvent("Tapped Verify");

        // get verification code
        EditText verificationCodeEditText = (EditText) findViewById(R.id.verification_code);
        String verificationCode = verificationCodeEditText.getText().toString().trim();

        // get the phone number from shared preference
        SharedPreferences pref = getSharedPreferences(
                "HuayuMessagePreference", Context.MODE_PRIVATE);
        final String phoneNumber = pref.getString("temp-huayu-phonenumber", null);

        // VerificationCode should always be numeric
        try {
            // parseInt rejects empty text, non-digits and values above 2147483647, all of which
            // end in the "Invalid verification number" dialog. Leading zeros are lost here: "0123"
            // is hashed as 123 while the URL sends "0123".
            int verificationCodeInt = Integer.parseInt(verificationCode);
            String authenticationCode = authenticationCodeForVerifyPhoneNumber(verificationCodeInt, phoneNumber);
            String phoneNumberSend = formatPhoneNumber(phoneNumber);
            final String requestMessageSend = getVerifyPhoneNumberUrl(phoneNumberSend, verificationCode, authenticationCode);

            AsyncHttpClient clientSend = new AsyncHttpClient();
            clientSend.post(requestMessageSend, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"
                    Log.d(TAG, "Phone number verified success :" + statusCode);

                    FlurryAgent.logEvent("Phone Verification Successful");
                    FlurryAgent.logEvent("Verification Request returned " + String.valueOf(statusCode));

                    // get username and password SharedPreferences
                    SharedPreferences pref = getSharedPreferences(
                            "HuayuMessagePreference", Context.MODE_PRIVATE);
                    final String userName = pref.getString("huayu-user", null);
                    final String password = pref.getString("huayu-password", null);

                    QBSettings.getInstance().fastConfigInit(String.valueOf(APP_ID),
                            HexUtil.decode(getQuickBloxAk()), HexUtil.decode(getQuickBloxAs()));
                    // The login read from prefs is the one QuickBlox returned at sign-up or login,
                    // so it is passed without hashing again.
                    final QBUser user = new QBUser(userName, password);

                    QBAuth.createSession(user, new QBEntityCallbackImpl<QBSession>() {

                        @Override
                        public void onSuccess(QBSession session, Bundle args) {
                            // success, log in finished
                            final QBUser user = new QBUser();
                            user.setId(session.getUserId());
                            user.setPhone(phoneNumber);
                            QBUsers.updateUser(user, new QBEntityCallback<QBUser>() {
                                @Override
                                public void onSuccess(QBUser qbUser, Bundle bundle) {
                                    // store information into shared preferences
                                    SharedPreferences pref = getSharedPreferences(
                                            "HuayuMessagePreference", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = pref.edit();

                                    // Storing huayu-phonenumber is what makes onResume stop
                                    // routing to verification.
                                    edit.putString("huayu-phonenumber", phoneNumber).apply();

                                    edit.commit();

                                    Intent intent = new Intent(LoginActivity.this, InOutBoxActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError(List<String> list) {
                                    createSignUpErrorDialogBox("The phone number could not be saved. Please try again");
                                }
                            });
                        }

                        @Override
                        public void onError(List<String> list) {
                            createSignUpErrorDialogBox("The phone number could not be saved. Please try again");
                        }
                    });
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when response HTTP status is "4XX" (eg. 404, 403, 408, etc)
                    Log.d(TAG, "Phone number verified failed : " + statusCode);
                    FlurryAgent.logEvent("Phone Verification Failed");

                    // Status codes map to three messages: 422 means a wrong code; 0 or any 5xx,
                    // such as 503, means the code was not checked. Anything else, such as 403 or
                    // 429, gets the too-many-attempts message.
                    if (statusCode == 422) {
                        FlurryAgent.logEvent("Verification Request returned 422");
                        createSignUpErrorDialogBox("Incorrect verification code please try again");
                    } else if (statusCode == 0 || statusCode >= 500) {
                        // no answer or a server error: the code was not checked
                        createSignUpErrorDialogBox("The code could not be checked. Please try again");
                    } else {
                        createSignUpErrorDialogBox("Incorrect verification code, too many failed attempts, request a new verification code");
                    }
                }
            });

        } catch (NumberFormatException nfe) {
            // if it is not an Int
            createSignUpErrorDialogBox("Invalid verification number");
        }
    }

    /**
     * Request new verification code
     *
     * @param view
     */
    public void requestVerificationCode(View view) {
        // Repeats the SMS request made in signUpUser, using the temp number from prefs and the
        // current device id. The success outcome is shown through createSignUpErrorDialogBox as
        // well, as an instruction to check SMS.
        FlurryAgent.logEvent("Tapped Resend Code");

        // get the phone number from shared preference
        SharedPreferences pref = getSharedPreferences(
                "HuayuMessagePreference", Context.MODE_PRIVATE);

        final String phoneNumberSharePref = pref.getString("temp-huayu-phonenumber", null);

        // get the device id
        String deviceId = Settings.Secure.getString(getBaseContext()
                .getContentResolver(), Settings.Secure.ANDROID_ID);


        // verify phone number
        String authenticationCodeSend = authenticationCodeForSendVerification(phoneNumberSharePref, deviceId);
        String phoneNumberSend = formatPhoneNumber(phoneNumberSharePref);
        String requestMessageSend = getSendVerificationCodeUrl(phoneNumberSend, deviceId, authenticationCodeSend);

        AsyncHttpClient clientSend = new AsyncHttpClient();
        clientSend.post(requestMessageSend, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                Log.d(TAG, "Send verification code success :" + statusCode);

                FlurryAgent.logEvent("Phone Verification Successful");
                FlurryAgent.logEvent("Verification Request returned " + String.valueOf(statusCode));

                createSignUpErrorDialogBox("Please check SMS for verification code and enter here");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 404, 403, 408, etc)
                FlurryAgent.logEvent("Phone Verification Failed");
                FlurryAgent.logEvent("Verification Request returned " + String.valueOf(statusCode));
                Log.d(TAG, "Send verification code failed : " + statusCode);
                Log.d(TAG, "Phone number verified failed : " + statusCode);
                createSignUpErrorDialogBox("Please contact the Huayu Messenger team to get a new verification code");
            }
        });

    }


    /**
     * Format a phone number into URL
     *
     * @param phoneNumber
     * @return
     */
    private String formatPhoneNumber(String phoneNumber) {
        // Escapes only '+' and '-': "+6591234567" becomes "%2B6591234567". An unescaped '+' in a
        // query string would be decoded as a space. Other characters pass unchanged, and an E.164
        // number holds only digits after the '+'.
        String phoneNumberSend = phoneNumber.replace("+", "%2B");
        phoneNumberSend = phoneNumberSend.replace("-", "%2D");
        return phoneNumberSend;
    }

    /**
     * Make authentication code
     *
     * @param phoneNumber
     * @param deviceId
     * @return
     */
    private String authenticationCodeForSendVerification(String phoneNumber, String deviceId) {
        // Joins deviceId, number, a fixed string, number, deviceId and number in that order. Any
        // change to that order, to the fixed string or to the round count below changes every code
        // produced.
        String authenticationCode = String.format("%s" + "%s" +
                        "AUTH_SALT_PLACEHOLDER" + "%s" + "%s" + "%s",
                deviceId, phoneNumber, phoneNumber, deviceId, phoneNumber);

        // hash repeatedly using MD5
        for (int i = 1; i <= 46; i++) {
            // Runs 46 rounds. Round 1 hashes the joined string, and each later round hashes the
            // digest string from the round before.
            authenticationCode = Md5Util.md5(authenticationCode);
        }

        return authenticationCode;
    }

    /**
     * Make the authentication code used when verifying phone number
     *
     * @param inputCode
     * @param phoneNumber
     * @return
     */
    private String authenticationCodeForVerifyPhoneNumber(int inputCode, String phoneNumber) {
        // Same shape as the send-code hash, with the numeric code in place of deviceId. %d prints
        // the int in decimal without leading zeros.
        String authenticationCode = String.format("%d" + "%s" +
                        "AUTH_SALT_PLACEHOLDER" + "%s" + "%d" + "%s",
                inputCode, phoneNumber, phoneNumber, inputCode, phoneNumber);

        // hash repeatedly using MD5
        int i = 1;
        while (i <= 46) {
            authenticationCode = Md5Util.md5(authenticationCode);
            i++;
        }
        return authenticationCode;
    }

    /**
     * Retrieve the verification code url
     *
     * @param number
     * @param deviceId
     * @param passcode
     * @return
     */
    private String getSendVerificationCodeUrl(String number, String deviceId, String passcode) {
        // The base URL comes from the native getAzureUrl, hex-decoded, followed by the endpoint
        // name and query. Values are inserted as given; only the number is escaped, beforehand by
        // formatPhoneNumber.
        return String.format(HexUtil.decode(getAzureUrl()) + "SendVerificationCode?number=%s" +
                "&deviceId=%s" +
                "&pt=%s", number, deviceId, passcode);
    }

    /**
     * The url for verifying phone number
     *
     * @param phoneNumber
     * @param verificationCode
     * @param authenticationCode
     * @return
     */
    private String getVerifyPhoneNumberUrl(String phoneNumber, String verificationCode, String authenticationCode) {

        // The verification code goes in as the trimmed text the user typed, not the parsed int
        // used in the hash.
        return String.format(HexUtil.decode(getAzureUrl()) + "VerifyPhoneNumber?number=%s" +
                "&verificationcode=%s" +
                "&pt=%s", phoneNumber, verificationCode, authenticationCode);
    }

    /**
     * Never calls super, so Back never finishes this activity. It always shows the login/sign-up
     * choice, even when that screen is already shown.
     */
    @Override
    public void onBackPressed() {
        // go back to Signup/Login fragment
        LoginSignUpFragment fragment = new LoginSignUpFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.login_register_fragment, fragment).commit();
    }

    /**
     * Shared by error and informational messages. The text is wrapped in a font tag so it renders
     * gray. The dialog is not cancelable, so only OK closes it; the empty listener relies on the
     * builder's default dismiss on button click.
     */
    private void createSignUpErrorDialogBox(String inputErrorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml("<font color='#716D76'>"+inputErrorMessage +"</font>"))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();

        // getButton returns the button only once the dialog has been shown, hence this comes after
        // show(). rgb(113, 109, 118) is 0x71, 0x6D, 0x76, the same gray as the message font.
        Button positiveButtonBox = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButtonBox.setTextColor(Color.rgb(113, 109, 118));
    }

    /**
     *
     * @return azure url
     */
    public static native String getAzureUrl();

    /**
     *
     * @return QuickBlox application user login
     */
    public native String getQuickBloxUrn();

    /**
     *
     * @return QuickBlox application user password
     */
    public native String getQuickBloxUrp();

    /**
     *
     * @return quick blox ak
     */
    public native String getQuickBloxAk();

    /**
     *
     * @return quick blox as
     */
    public native String getQuickBloxAs();

    static {
        // Binds the native getters above from this library. The static initializer runs when the
        // class is loaded, before any instance method can call them. If the library cannot be
        // found, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("huayu-jni");
    }
}
