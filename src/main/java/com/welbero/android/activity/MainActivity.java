/*
 * Runs app start-up and sign-up. On create it shows a loading panel and checks a service-status
 * URL; a reported outage shows the service status panel, and any other outcome goes on to an app
 * version check whose response is handled by a callback class given this activity. A Facebook or
 * Google login stores a token in accessToken and the method in loginMethod. The login form then
 * posts email, name, gender and birthday with device and locale info to the matching /auth
 * endpoint. loginMethod, accessToken and birthday are saved in onPause and restored in onResume,
 * and picked images pass through UCrop into profileUri and profileBitmap.
 */
package com.welbero.android.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.blongho.country_data.World;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.welbero.android.R;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.base.App;
import com.welbero.android.callback.UserRequestCallback;
import com.welbero.android.config.AppConfig;
import com.welbero.android.session.AppSession;
import com.welbero.android.util.AppUtils;
import com.welbero.android.util.HttpDates;
import com.torviro.loginbuttons.FacebookButton;
import com.torviro.loginbuttons.GoogleButton;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Views and login state are public fields, and most helpers are static methods taking the activity
 * as an argument, so listener, runnable and callback classes that are handed this activity can
 * reach the same views, for example updateLoginView toggling activity.loginLayout.
 */
public class MainActivity extends AppCompatActivity {

    // Login Layout
    public ConstraintLayout loadingLayout;
    /**
     * Shows "v" plus the package versionName, or just "v" when the package lookup throws.
     */
    public TextView versionLabel;
    /**
     * One of four top-level panels, with loading, permission and service status. Each place in
     * this file that switches panels makes one of them VISIBLE and sets the other three to GONE.
     */
    public ConstraintLayout loginLayout;
    /**
     * Holds the agreement sentence built in onCreate, with clickable spans over the terms of
     * service and privacy policy titles.
     */
    public TextView loginInfoLabel;
    public FacebookButton facebookButton;
    public GoogleButton googleButton;
    /**
     * Shown in place of both social buttons while the Google ID token post from onActivityResult
     * is in flight.
     */
    public ProgressBar loginProgress;

    // Login Form
    public ConstraintLayout loginFormLayout;
    /**
     * When no user is signed in, updateLoginView shows this layout and hides loginFormLayout.
     */
    public ConstraintLayout loginSocialLayout;
    public EditText emailInput;
    /**
     * Each edit schedules a check of the typed text against /auth/veiled-name after 500 ms without
     * further typing. The result drives the three state views below.
     */
    public EditText veiledNameInput;

    // Veiled Name States
    public ImageView veiledNameOkIcon;
    /**
     * With veiledNameOkIcon and veiledNameProgress, this shows at most one state. Progress shows
     * while a check runs, the ok icon when the server answers status true, and the error icon for
     * status false or a network failure. None shows when the field is empty.
     */
    public ImageView veiledNameErrorIcon;
    public ProgressBar veiledNameProgress;

    /**
     * Validates the form in order and, once it passes, posts the full login payload to the
     * endpoint for loginMethod.
     */
    public FloatingActionButton loginFormButton;
    public ProgressBar loginFormProgress;

    public LinearLayout genderPickerContainer;
    public TextView genderPickerDescription;

    /**
     * Its permissionButton opens this app's details page in system settings, where a refused
     * permission can be granted by hand.
     */
    public ConstraintLayout permissionLayout;
    public Button permissionButton;

    // Gender Pickers
    public ConstraintLayout maleGenderLayout;
    /**
     * The three gender layouts fade in together when the form is submitted with no gender chosen.
     * Clicks on them go to the gender click listener classes, which receive this activity.
     */
    public TextView maleGenderLabel;

    public ConstraintLayout femaleGenderLayout;
    public TextView femaleGenderLabel;

    public ConstraintLayout noneGenderLayout;
    public TextView noneGenderLabel;

    // Profile Picture
    public ImageView profileBadgeView;
    /**
     * Shows the bitmap decoded from the UCrop output in onActivityResult.
     */
    public CircleImageView profilePictureView;
    /**
     * Tapping it starts the storage permission request rather than opening a picker directly.
     */
    public FloatingActionButton addProfilePictureButton;

    // Service Status
    public ConstraintLayout serviceStatusLayout;
    /**
     * Title and message are filled from service_error_title and service_error_message when the
     * status check reports the service down.
     */
    public TextView serviceStatusTitle;
    public TextView serviceStatusMessage;
    /**
     * Retries the status check after a 2000 ms pause, with the loading panel shown in the
     * meantime.
     */
    public FloatingActionButton serviceStatusButton;

    public Intent launchIntent;
    /**
     * Holds the "type" string extra of the start intent, or null when the intent or the extra is
     * missing.
     */
    public String launchType;

    // Facebook
    public CallbackManager callbackManager;

    // Google
    public GoogleSignInClient googleSignInClient;

    /**
     * Token from the social login, sent as "token" in the form post. It is saved in onPause and
     * restored in onResume when the stored value is not empty.
     */
    public String accessToken;
    /**
     * An empty string or null means no gender was chosen. The form button then animates the
     * pickers instead of posting.
     */
    public String gender = "";
    /**
     * Sent as "birthday" in the form post and persisted across pause and resume under
     * login_birthday.
     */
    public String birthday;

    /**
     * Set only after a successful crop and decode. profileUri is set from the crop result even if
     * decoding then fails.
     */
    public Bitmap profileBitmap = null;
    public Uri profileUri = null;
    /**
     * The enum names FACEBOOK and GOOGLE, as produced by toString, are the exact strings onPause
     * stores and onResume matches.
     */
    public enum LoginMethod { FACEBOOK, GOOGLE }
    /**
     * Set by the social button clicks before login starts. If it is still null when the form is
     * submitted, the activity restarts itself.
     */
    public LoginMethod loginMethod;

    /**
     * Each value is written only when non-null, so a null field never erases a value saved
     * earlier. Each key is written with its own apply.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (loginMethod != null)
            AppSession.getInstance().getPreferences().edit().putString("login_method_type", loginMethod.toString()).apply();

        if (accessToken != null)
            AppSession.getInstance().getPreferences().edit().putString("login_access_token", accessToken).apply();

        if (birthday != null)
            AppSession.getInstance().getPreferences().edit().putString("login_birthday", birthday).apply();
    }

    /**
     * Restores what onPause saved, treating the "" default as absent. A non-empty stored value
     * replaces the in-memory field. An unrecognised login_method_type leaves loginMethod as it
     * was.
     */
    @Override
    public void onResume() {
        super.onResume();

        String lm = AppSession.getInstance().getPreferences().getString("login_method_type", "");
        if (lm.equals("FACEBOOK"))
            loginMethod = LoginMethod.FACEBOOK;
        else if (lm.equals("GOOGLE"))
            loginMethod = LoginMethod.GOOGLE;

        String at = AppSession.getInstance().getPreferences().getString("login_access_token", "");
        if (!at.equals("")) {
            accessToken = at;
        }

        String bd = AppSession.getInstance().getPreferences().getString("login_birthday", "");
        if (!bd.equals("")) {
            birthday = bd;
        }
    }

    /**
     * Binds views, shows only the loading panel, and sets up Google and Facebook sign-in and the
     * agreement text. It then starts the asynchronous service check before the click and text
     * listeners are attached. The check's response arrives later on a network thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        launchIntent = getIntent();
        // getIntent can return null, in which case launchType stays null.
        if (launchIntent != null)
            launchType = launchIntent.getStringExtra("type");

        // Clears any pendingCallData left in the app-wide session each time this activity is
        // created.
        AppSession.getInstance().pendingCallData = null;

        // Elements
        loadingLayout = (ConstraintLayout) findViewById(R.id.layoutLoading);

        versionLabel = (TextView) findViewById(R.id.labelVersion);
        String versionName;
        // Any failure in the version lookup is printed and replaced by "", so the label still
        // shows "v".
        try {
            versionName = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        versionLabel.setText("v" + versionName);

        loginLayout = (ConstraintLayout) findViewById(R.id.layoutLogin);
        loginInfoLabel = (TextView) findViewById(R.id.labelLoginInfo);
        facebookButton = (FacebookButton) findViewById(R.id.buttonFacebookLogin);
        googleButton = (GoogleButton) findViewById(R.id.buttonGoogleLogin);
        loginProgress = (ProgressBar) findViewById(R.id.progressBarLogin);

        loginFormLayout = (ConstraintLayout) findViewById(R.id.layoutLoginForm);
        loginSocialLayout = (ConstraintLayout) findViewById(R.id.layoutLoginSocial);

        emailInput = (EditText) findViewById(R.id.inputLoginFormEmail);
        veiledNameInput = (EditText) findViewById(R.id.inputLoginFormVeiledName);
        loginFormButton = (FloatingActionButton) findViewById(R.id.buttonLoginForm);
        loginFormProgress = (ProgressBar) findViewById(R.id.progressBarLoginForm);

        veiledNameOkIcon = (ImageView) findViewById(R.id.imageViewVeiledNameOk);
        veiledNameErrorIcon = (ImageView) findViewById(R.id.imageViewVeiledNameError);
        veiledNameProgress = (ProgressBar) findViewById(R.id.progressBarVeiledName);

        genderPickerContainer = (LinearLayout) findViewById(R.id.genderPickerContainerLayout);
        genderPickerDescription = (TextView) findViewById(R.id.textViewGenderPickerDescription);

        permissionLayout = (ConstraintLayout) findViewById(R.id.layoutRequestPermission);
        permissionButton = (Button) findViewById(R.id.buttonRequestPermission);

        maleGenderLayout = (ConstraintLayout) findViewById(R.id.maleGenderPickerConstraintLayout);
        maleGenderLabel = (TextView) findViewById(R.id.maleGenderPickerTextView);

        femaleGenderLayout = (ConstraintLayout) findViewById(R.id.femaleGenderPickerConstraintLayout);
        femaleGenderLabel = (TextView) findViewById(R.id.femaleGenderPickerTextView);

        noneGenderLayout = (ConstraintLayout) findViewById(R.id.noneGenderPickerConstraintLayout);
        noneGenderLabel = (TextView) findViewById(R.id.noneGenderPickerTextView);

        profileBadgeView = (ImageView) findViewById(R.id.imageView8);
        profilePictureView = (CircleImageView) findViewById(R.id.profilePictureImageView);
        addProfilePictureButton = (FloatingActionButton) findViewById(R.id.addProfilePictureButton);

        serviceStatusLayout = (ConstraintLayout) findViewById(R.id.layoutServiceStatus);
        serviceStatusTitle = (TextView) findViewById(R.id.serviceStatusTitleTextView);
        serviceStatusMessage = (TextView) findViewById(R.id.serviceStatusMessageTextView);
        serviceStatusButton = (FloatingActionButton) findViewById(R.id.buttonServiceStatusForm);

        // State
        loadingLayout.setVisibility(View.VISIBLE);
        loginLayout.setVisibility(View.GONE);
        permissionLayout.setVisibility(View.GONE);
        serviceStatusLayout.setVisibility(View.GONE);
        veiledNameOkIcon.setVisibility(View.GONE);
        veiledNameErrorIcon.setVisibility(View.GONE);
        veiledNameProgress.setVisibility(View.GONE);

        // Initialisers
        World.init(getApplicationContext());

        // Google
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_login_server_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        // The options request an ID token for the server client id string resource.
        // onActivityResult posts that token to /auth/login-google.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // Facebook
        callbackManager = CallbackManager.Factory.create();

        // Facebook login results reach this callback only because onActivityResult forwards every
        // result to callbackManager.
        LoginManager.getInstance().registerCallback(
                callbackManager,
                new FacebookLoginCallback(this)
        );

        // AGREEMENT
        try {
            // Builds the sentence "part1 part2 part4 part3 part5." Each span starts at the current
            // length minus the title length, which excludes the space appended before it. For
            // example, appending " Terms" puts the span on the last 5 characters, covering
            // "Terms".
            String part1 = getResources().getString(R.string.login_info_part_1);
            String part2 = getResources().getString(R.string.login_info_part_2);
            String part3 = getResources().getString(R.string.login_info_part_3);
            String part4 = getResources().getString(R.string.terms_of_service);
            String part5 = getResources().getString(R.string.privacy_policy);

            String partA = part1 + " " + part2;
            SpannableStringBuilder ssb = new SpannableStringBuilder(partA);

            TermsOfServiceSpan clickableSpan1 = new TermsOfServiceSpan(this, part4);
            CharSequence ssbc1 = " " + part4;
            ssb.append(ssbc1);
            ssb.setSpan(
                    clickableSpan1,
                    ssb.length() - part4.length(),
                    ssb.length(),
                    0
            );
            ssb.append(" " + part3);

            // The trailing period shifts this span back by one. With part5 "Privacy" and total
            // length L after the append, the span covers [L-8, L-1), which is "Privacy" without
            // the period.
            PrivacyPolicySpan clickableSpan2 = new PrivacyPolicySpan(this, part5);
            CharSequence ssbc2 = " " + part5 + ".";
            ssb.append(ssbc2);
            ssb.setSpan(
                    clickableSpan2,
                    ssb.length() - part5.length() - 1,
                    ssb.length() - 1,
                    0
            );

            // Without LinkMovementMethod the TextView would draw the spans but not pass taps to
            // them.
            loginInfoLabel.setMovementMethod(LinkMovementMethod.getInstance());
            loginInfoLabel.setText(ssb, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            // If any resource lookup or span step throws, the label keeps its layout text.
            e.printStackTrace();
        }

        // Service status, then app version
        checkServiceStatus();

        // Firebase
        FirebaseApp.initializeApp(this);

        // Events
        facebookButton.setOnClickListener(new View.OnClickListener() {
            // Setting loginMethod first lets the later form post and onPause know which provider
            // the token came from.
            @Override
            public void onClick(View view) {
                loginMethod = LoginMethod.FACEBOOK;

                LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, AppConfig.getInstance().facebookPermissions);
            }
        });

        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginMethod = LoginMethod.GOOGLE;

                Intent signInIntent = googleSignInClient.getSignInIntent();
                // 641 is the request code onActivityResult matches to handle the Google sign-in
                // result.
                startActivityForResult(signInIntent, 641);
            }
        });

        // Checks email, then name, then gender, and only the first empty one is acted on. The name
        // check is on length only, not on the availability result shown by the icons.
        loginFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emailInput.getText().length() == 0) {
                    emailInput.requestFocus();
                } else if (veiledNameInput.getText().length() == 0) {
                    veiledNameInput.requestFocus();
                } else if (gender == null || gender.equals("")) {
                    // Each picker fades from alpha 0 to 1 over 500 ms, and all three animations
                    // start together with their own listener class.
                    ObjectAnimator male = ObjectAnimator.ofFloat(maleGenderLayout, View.ALPHA, 0f, 1f);
                    male.addListener(new MaleGenderAnimatorListener(MainActivity.this));
                    male.setDuration(500);
                    male.start();

                    ObjectAnimator female = ObjectAnimator.ofFloat(femaleGenderLayout, View.ALPHA, 0f, 1f);
                    female.addListener(new FemaleGenderAnimatorListener(MainActivity.this));
                    female.setDuration(500);
                    female.start();

                    ObjectAnimator none = ObjectAnimator.ofFloat(noneGenderLayout, View.ALPHA, 0f, 1f);
                    none.addListener(new NoneGenderAnimatorListener(MainActivity.this));
                    none.setDuration(500);
                    none.start();
                } else {
                    // Swaps the button for a progress bar before the request is built.
                    loginFormProgress.setVisibility(View.VISIBLE);
                    loginFormButton.setVisibility(View.INVISIBLE);

                    // The Facebook and Google branches build identical payloads and differ only in
                    // endpoint and callback class.
                    if (loginMethod == LoginMethod.FACEBOOK) {
                        String at = accessToken;
                        String e = emailInput.getText().toString();
                        String g = gender;
                        String d = birthday;

                        JSONObject params;
                        try {
                            JSONObject deviceInfo = new JSONObject();
                            // deviceId is filled from ANDROID_ID in checkAppVersion when it was
                            // null or empty.
                            deviceInfo.put("device_id", AppSession.getInstance().deviceId);
                            deviceInfo.put("platform", "android");
                            deviceInfo.put("brand", Build.MANUFACTURER);
                            deviceInfo.put("model", Build.MODEL);
                            deviceInfo.put("android_version", Build.VERSION.RELEASE);
                            deviceInfo.put("api_level", Build.VERSION.SDK_INT);

                            JSONObject localeInfo = new JSONObject();
                            localeInfo.put("language_code", Locale.getDefault().getLanguage());
                            localeInfo.put("country_code", Locale.getDefault().getCountry());

                            params = new JSONObject();
                            params.put("locale_info", localeInfo);
                            params.put("device_info", deviceInfo);
                            params.put("token", at);
                            params.put("email", e);
                            params.put("veiled_name", veiledNameInput.getText().toString());
                            params.put("gender", g);
                            params.put("birthday", d);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return;
                        }

                        HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/auth/login-facebook").newBuilder().build();
                        Request native_request = ApiClient.getInstance().newRequestBuilder(true)
                                .url(url)
                                .post(RequestBody.create(ApiClient.getJsonMediaType(), params.toString()))
                                .build();

                        Call native_call = ApiClient.getInstance().httpClient.newCall(native_request);
                        // The request runs on OkHttp's dispatcher, and the response goes to
                        // FacebookLoginRequestCallback along with this activity.
                        native_call.enqueue(
                                new FacebookLoginRequestCallback(MainActivity.this, 2)
                        );
                    } else if (loginMethod == LoginMethod.GOOGLE) {
                        String at = accessToken;
                        String e = emailInput.getText().toString();
                        String g = gender;
                        String d = birthday;

                        JSONObject params;
                        try {
                            JSONObject deviceInfo = new JSONObject();
                            deviceInfo.put("device_id", AppSession.getInstance().deviceId);
                            deviceInfo.put("platform", "android");
                            deviceInfo.put("brand", Build.MANUFACTURER);
                            deviceInfo.put("model", Build.MODEL);
                            deviceInfo.put("android_version", Build.VERSION.RELEASE);
                            deviceInfo.put("api_level", Build.VERSION.SDK_INT);

                            JSONObject localeInfo = new JSONObject();
                            localeInfo.put("language_code", Locale.getDefault().getLanguage());
                            localeInfo.put("country_code", Locale.getDefault().getCountry());

                            params = new JSONObject();
                            params.put("locale_info", localeInfo);
                            params.put("device_info", deviceInfo);
                            params.put("token", at);
                            params.put("email", e);
                            params.put("veiled_name", veiledNameInput.getText().toString());
                            params.put("gender", g);
                            params.put("birthday", d);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            return;
                        }

                        HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/auth/login-google").newBuilder().build();
                        Request native_request = ApiClient.getInstance().newRequestBuilder(true)
                                .url(url)
                                .post(RequestBody.create(ApiClient.getJsonMediaType(), params.toString()))
                                .build();

                        Call native_call = ApiClient.getInstance().httpClient.newCall(native_request);
                        native_call.enqueue(
                                new GoogleLoginRequestCallback(MainActivity.this, 2)
                        );
                    } else {
                        // Reached when loginMethod is null, for example when no login method was
                        // saved. The case is recorded in Crashlytics and the activity is replaced
                        // by a fresh instance.
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("loginMethodType not valid."));

                        Intent restart = new Intent(MainActivity.this, MainActivity.class);
                        startActivity(restart);
                        finish();
                    }
                }
            }
        });

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens this app's page in system settings, identified by a "package" URI built
                // from the package name.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });

        addProfilePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestStoragePermission(MainActivity.this);
            }
        });

        serviceStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingLayout.setVisibility(View.VISIBLE);
                loginLayout.setVisibility(View.GONE);
                permissionLayout.setVisibility(View.GONE);
                serviceStatusLayout.setVisibility(View.GONE);

                // The 2000 ms delay keeps the loading panel visible before retryServiceCheck runs
                // the status request again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryServiceCheck(MainActivity.this);
                    }
                }, 2000);
            }
        });

        veiledNameInput.addTextChangedListener(new TextWatcher() {
            // Each watcher keeps one Timer. A cancelled Timer cannot be reused, which is why
            // afterTextChanged replaces it after cancelling.
            public Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Cancelling drops the pending check, so quick typing of "abc" sends one request,
                // for "abc", 500 ms after the last key.
                timer.cancel();
                timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                // The task runs on the Timer's background thread, so every view
                                // change here goes through runOnUiThread. An empty field clears
                                // all three states and sends no request.
                                if (editable.toString().length() == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            veiledNameErrorIcon.setVisibility(View.GONE);
                                            veiledNameOkIcon.setVisibility(View.GONE);
                                            veiledNameProgress.setVisibility(View.GONE);
                                        }
                                    });

                                    return;
                                }

                                // Progress is shown before the request so the old ok or error icon
                                // disappears at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        veiledNameErrorIcon.setVisibility(View.GONE);
                                        veiledNameOkIcon.setVisibility(View.GONE);
                                        veiledNameProgress.setVisibility(View.VISIBLE);
                                    }
                                });

                                JSONObject params;
                                try {
                                    params = new JSONObject();

                                    params.put("veiled_name", editable.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    return;
                                }

                                // HTTP Request
                                HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/auth/veiled-name").newBuilder().build();
                                Request request = ApiClient.getInstance().newRequestBuilder(true)
                                        .url(url)
                                        .post(RequestBody.create(ApiClient.getJsonMediaType(), params.toString()))
                                        .build();

                                Call call = ApiClient.getInstance().httpClient.newCall(request);
                                call.enqueue(new Callback() {
                                    @Override
                                    public void onResponse(Call call, Response response) {
                                        try {
                                            String responseBody = response.body().string();
                                            JSONObject params = new JSONObject(responseBody);

                                            // The server answer must hold a boolean "status". If
                                            // it is missing or the body is not JSON, the exception
                                            // is only printed.
                                            boolean status = params.getBoolean("status");
                                            if (status) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        veiledNameErrorIcon.setVisibility(View.GONE);
                                                        veiledNameOkIcon.setVisibility(View.VISIBLE);
                                                        veiledNameProgress.setVisibility(View.GONE);
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        veiledNameErrorIcon.setVisibility(View.VISIBLE);
                                                        veiledNameOkIcon.setVisibility(View.GONE);
                                                        veiledNameProgress.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // A failed check shows the error icon, as a taken name does.
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        runOnUiThread(() -> {
                                            veiledNameErrorIcon.setVisibility(View.VISIBLE);
                                            veiledNameOkIcon.setVisibility(View.GONE);
                                            veiledNameProgress.setVisibility(View.GONE);
                                        });
                                    }
                                });
                            }
                        },
                        500
                );
            }
        });

        // Each gender listener receives this activity.
        maleGenderLayout.setOnClickListener(new MaleGenderClickListener(MainActivity.this));
        femaleGenderLayout.setOnClickListener(new FemaleGenderClickListener(MainActivity.this));
        noneGenderLayout.setOnClickListener(new NoneGenderClickListener(MainActivity.this));

    }

    /**
     * Every result is first handed to callbackManager so Facebook login can finish. Then the
     * request code picks the branch: 641 for Google sign-in, 640 for a picked image to crop,
     * UCrop.REQUEST_CROP for the cropped image, and a code equal to UCrop.RESULT_ERROR for the
     * error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 641) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in failed or was cancelled. The catch
                // below only logs the status code and leaves the buttons as they were.
                final GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);

                // Both social buttons hide behind loginProgress while the token is posted.
                loginProgress.setVisibility(View.VISIBLE);
                facebookButton.setVisibility(View.INVISIBLE);
                googleButton.setVisibility(View.INVISIBLE);

                // This first Google post carries only device_id and the ID token, unlike the full
                // form post.
                JSONObject params = new JSONObject();
                try {
                    params.put("device_id", AppSession.getInstance().deviceId);
                    params.put("token", googleSignInAccount.getIdToken());
                } catch (Exception e) {
                    e.printStackTrace();

                    return;
                }

                // HTTP Request
                HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/auth/login-google").newBuilder().build();
                Request request = ApiClient.getInstance().newRequestBuilder(true)
                        .url(url)
                        .post(RequestBody.create(ApiClient.getJsonMediaType(), params.toString()))
                        .build();

                Call call = ApiClient.getInstance().httpClient.newCall(request);
                // The callback also receives the signed-in account, alongside this activity.
                call.enqueue(
                        new GoogleSignInRequestCallback(MainActivity.this, googleSignInAccount)
                );
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                android.util.Log.w("MainActivity", "signInResult:failed code=" + e.getStatusCode());
            }
        } else if (requestCode == 640) {
            // A cancelled pick or missing data shows the selection error toast and stops.
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();

                return;
            }

            final Uri imageUri = data.getData();
            // A null file name shows the error toast. Otherwise the crop output is a file of the
            // same name in the cache directory, so a later pick with the same name overwrites the
            // earlier crop.
            String imageName = AppUtils.getFileName(getContentResolver(), imageUri);
            if (imageName == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
            } else {
                File imgFile = new File(getCacheDir(), imageName);
                Uri resImageUri = Uri.fromFile(imgFile);

                // Crop settings: compression quality 80, toolbar and control colours from
                // resources, a 1:1 aspect ratio, and output at most 1024 by 1024 pixels.
                Bundle options = new Bundle();
                options.putInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 80);
                options.putInt(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.colorWhite));
                options.putInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimary));
                options.putInt(UCrop.Options.EXTRA_UCROP_COLOR_CONTROLS_WIDGET_ACTIVE, ContextCompat.getColor(this, R.color.colorWhite));
                options.putFloat(UCrop.EXTRA_ASPECT_RATIO_X, 1);
                options.putFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
                options.putInt(UCrop.EXTRA_MAX_SIZE_X, 1024);
                options.putInt(UCrop.EXTRA_MAX_SIZE_Y, 1024);

                // An explicit intent to UCropActivity carries the input and output URIs plus the
                // options. Its result comes back under UCrop.REQUEST_CROP.
                Intent createIntent = new Intent();
                Bundle config = new Bundle();
                config.putParcelable(UCrop.EXTRA_INPUT_URI, imageUri);
                config.putParcelable(UCrop.EXTRA_OUTPUT_URI, resImageUri);
                config.putAll(options);
                createIntent.setClass(this, UCropActivity.class);
                createIntent.putExtras(config);
                startActivityForResult(createIntent, UCrop.REQUEST_CROP);
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();

                return;
            }

            // The output URI points at the cache file chosen above.
            final Uri resultUri = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            profileUri = resultUri;
            // ImageDecoder exists only from API 28, so older devices decode through
            // MediaStore.Images.Media.getBitmap. In both paths a decoding failure is printed and
            // the view keeps its previous image.
            if (Build.VERSION.SDK_INT < 28) {
                try {
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    profileBitmap = bitmap;
                    profilePictureView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    ImageDecoder.Source source = ImageDecoder.createSource(getContentResolver(), resultUri);
                    Bitmap bitmap = ImageDecoder.decodeBitmap(source);
                    profileBitmap = bitmap;
                    profilePictureView.setImageBitmap(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            android.util.Log.w("MainActivity", "profile picture updated!");
        } else if (requestCode == UCrop.RESULT_ERROR) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends a GET to the status URL with a Date header formatted by HttpDates. Only a 200 response
     * whose service_status is false stops start-up at the service status panel. A non-200 code, a
     * network failure, or a body missing the expected keys all go on to checkAppVersion, which is
     * called from OkHttp's background thread.
     */
    public final void checkServiceStatus() {
        String baseUrl = ApiConfig.getStatusUrl();

        HttpUrl parsedUrl = HttpUrl.get(baseUrl)
                .newBuilder()
                .build();

        Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(false)
                .url(parsedUrl)
                .get()
                .addHeader("Date", HttpDates.FORMAT.get().format(new Date()));

        Request request = requestBuilder.build();

        Call call = ApiClient.getInstance().httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) {
                if (response.code() != 200) {
                    // The body is not read on this path, so the response is closed to release the
                    // connection.
                    response.close();
                    checkAppVersion(MainActivity.this);

                    return;
                }

                try {
                    String responseBody = response.body().string();
                    JSONObject responseJson = new JSONObject(responseBody);

                    boolean status = responseJson.getBoolean("service_status");
                    if (status) {
                        checkAppVersion(MainActivity.this);

                        return;
                    }

                    final String t = responseJson.getString("service_error_title");
                    final String m = responseJson.getString("service_error_message");

                    // OkHttp callbacks run off the main thread, so the panel switch is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serviceStatusTitle.setText(t);
                            serviceStatusMessage.setText(m);

                            loadingLayout.setVisibility(View.GONE);
                            loginLayout.setVisibility(View.GONE);
                            permissionLayout.setVisibility(View.GONE);
                            serviceStatusLayout.setVisibility(View.VISIBLE);
                        }
                    });
                } catch (Exception e) {
                    android.util.Log.w("MainActivity", e.toString());
                    e.printStackTrace();

                    checkAppVersion(MainActivity.this);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                checkAppVersion(MainActivity.this);
            }
        });
    }

    /**
     * Fills deviceId from ANDROID_ID when it is null or empty, before the form and Google posts
     * read it. Then it sends a GET to /app/version with the version code and platform as query
     * parameters; version code 42 gives "?version=42&platform=android". The response goes to
     * AppVersionCallback along with the same version value.
     */
    public static void checkAppVersion(final MainActivity activity) {
        if (
                AppSession.getInstance().deviceId == null ||
                        AppSession.getInstance().deviceId.equals("")
        ) {
            AppSession.getInstance().deviceId = android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        }

        long version = AppUtils.getVersionCode();
        HttpUrl parsedUrl = HttpUrl.get(ApiConfig.getBaseUrl() + "/app/version")
                .newBuilder()
                .addQueryParameter("version", Long.toString(version))
                .addQueryParameter("platform", "android")
                .build();

        Request request = ApiClient.getInstance().newRequestBuilder(true)
                .url(parsedUrl)
                .build();

        Call call = ApiClient.getInstance().httpClient.newCall(request);
        call.enqueue(new AppVersionCallback(activity, version));
    }

    /**
     * Static entry point that reruns the status check on the given activity, used by the retry
     * button after its delay.
     */
    public static void retryServiceCheck(MainActivity activity) {
        activity.checkServiceStatus();
    }

    /**
     * Touches views, so it must be called on the main thread. With no current user it shows the
     * login panel in its social-button state and resets the form. With a user it fetches /user and
     * lets UserRequestCallback choose the next step.
     */
    public static void updateLoginView(final MainActivity activity) {
        boolean loginStatus = AppSession.getInstance().getCurrentUser() != null;

        if (!loginStatus) {
            activity.loadingLayout.setVisibility(View.GONE);
            activity.loginLayout.setVisibility(View.VISIBLE);
            activity.permissionLayout.setVisibility(View.GONE);
            activity.serviceStatusLayout.setVisibility(View.GONE);

            activity.loginSocialLayout.setVisibility(View.VISIBLE);
            activity.loginFormLayout.setVisibility(View.GONE);
            activity.loginProgress.setVisibility(View.GONE);
            activity.facebookButton.setVisibility(View.VISIBLE);
            activity.googleButton.setVisibility(View.VISIBLE);
            activity.loginFormProgress.setVisibility(View.GONE);
            activity.loginFormButton.setVisibility(View.VISIBLE);
            // Re-enables and clears the email field, and clears the name field. Clearing the name
            // fires the text watcher, which then clears the three name states.
            activity.emailInput.setEnabled(true);
            activity.emailInput.setText("");
            activity.emailInput.setVisibility(View.VISIBLE);
            activity.veiledNameInput.setText("");

            // A button is hidden when its method name is not found in AppConfig loginMethods,
            // giving indexOf -1.
            if (AppConfig.getInstance().loginMethods.indexOf("facebook") == -1)
                activity.facebookButton.setVisibility(View.GONE);

            if (AppConfig.getInstance().loginMethods.indexOf("google") == -1)
                activity.googleButton.setVisibility(View.GONE);
        } else {
            // The runnables are built from the last step back to the first, because each
            // constructor takes the steps that can follow it. Only loadAppConfig and showMenu are
            // passed to UserRequestCallback.
            ShowMenuRunnable showMenu = new ShowMenuRunnable(activity);
            MediaFailedRunnable failedMedia = new MediaFailedRunnable(activity);
            StartWithoutMediaRunnable startWithoutMedia = new StartWithoutMediaRunnable(activity);
            StartWithMediaRunnable startWithMedia = new StartWithMediaRunnable(activity, startWithoutMedia, showMenu, failedMedia);
            RequestCameraRunnable requestCamera = new RequestCameraRunnable(activity, startWithMedia, showMenu, failedMedia);
            ProfilePictureUploaderRunnable showProfilePictureUploader = new ProfilePictureUploaderRunnable(activity, requestCamera, showMenu, failedMedia);
            LoadAppConfigRunnable loadAppConfig = new LoadAppConfigRunnable(activity, showProfilePictureUploader, showMenu, failedMedia);

            activity.getBaseContext();

            // HTTP Request
            HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/user").newBuilder().build();
            Request request = ApiClient.getInstance().newRequestBuilder(true)
                    .url(url)
                    .build();

            Call call = ApiClient.getInstance().httpClient.newCall(request);
            call.enqueue(new UserRequestCallback(showMenu, loadAppConfig));
        }

    }

    /**
     * Dexter asks for WRITE_EXTERNAL_STORAGE, and StoragePermissionListener receives the outcome
     * with this activity.
     */
    public static void requestStoragePermission(final MainActivity activity) {
        Dexter.withContext(activity)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .withListener(new StoragePermissionListener(activity))
                .check();
    }

    /**
     * CAMERA and RECORD_AUDIO are requested together, so CameraPermissionsListener gets one
     * combined report for both.
     */
    public static void requestCameraPermissions(final MainActivity activity) {
        Dexter.withContext(activity)
                .withPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                )
                .withListener(new CameraPermissionsListener(activity))
                .check();
    }

    /**
     * Reads uri.getPath() as a local file path, which fits file URIs such as the crop output in
     * the cache directory. The MIME type is guessed from the file extension, for example
     * "photo.jpg" gives "image/jpeg". The file is sent as the multipart form part
     * "profile_picture".
     */
    public static void uploadProfilePicture(final MainActivity activity, Uri uri, Runnable retry, Runnable end) {
        android.util.Log.w("MainActivity", uri.toString());

        HttpUrl baseUrl = HttpUrl.get(ApiConfig.getBaseUrl() + "/user/profile-picture")
                .newBuilder()
                .build();

        File originalFile = new File(uri.getPath());
        String mimeType = URLConnection.guessContentTypeFromName(originalFile.getName());

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("profile_picture", originalFile.getName(), RequestBody.create(MediaType.parse(mimeType), originalFile))
                .build();

        Request.Builder requestBuilder = ApiClient.getInstance().newRequestBuilder(true).url(baseUrl);

        requestBuilder.post(requestBody);

        Request request = requestBuilder.build();

        Call call = ApiClient.getInstance().httpClient.newCall(request);
        // The retry and end runnables go to ProfilePictureUploadCallback with the activity, which
        // decides when to run each.
        call.enqueue(
                new ProfilePictureUploadCallback(activity, end, retry)
        );
    }

    /**
     * Sends a GET to /app/config and hands the response to AppConfigCallback with the activity.
     */
    public static void fetchConfig(final MainActivity activity) {
        HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/app/config").newBuilder().build();
        Request native_request = ApiClient.getInstance().newRequestBuilder(true)
                .url(url)
                .build();

        Call native_call = ApiClient.getInstance().httpClient.newCall(native_request);
        native_call.enqueue(
                new AppConfigCallback(activity)
        );
    }

    /**
     * Tries the store app through a market scheme URI. If no activity can handle it,
     * ActivityNotFoundException is caught and the store's web page for the same package id opens
     * instead.
     */
    public static void openStore(final MainActivity activity) {
        final String appPackageName = activity.getPackageName();

        try {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName))
            );
        } catch (android.content.ActivityNotFoundException exception) {
            activity.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
            );
        }
    }
}
