/*
 * Tests the start screen under Robolectric with native graphics, against an in-process server that
 * also serves the status URL, with camera and microphone permissions granted by default. Each test
 * launches the screen and drives it through one path: the service-status check, the
 * minimum-version check, Google and Facebook login results fed back as activity results, or the
 * sign-up form's checks. Other paths are picture picking and cropping, the terms link, and the
 * logged-in start that uploads a picture and hands over to the camera or call screen, or to the
 * permission screen. AppSession is cleared in setUp because the singleton carries user state
 * between tests.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import com.facebook.CallbackManager;
import com.karumi.dexter.DexterActivity;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.session.AppSession;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The Robolectric application keeps the record of started activities and permissions that
     * tests read through shadowOf.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        AppSession.getInstance().clear();
        server = new StubServer();
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        // Both URLs must point at this server before launch, since the screen checks service
        // status as it starts.
        ApiConfig.setStatusUrl(server.statusUrl());
        // Granted here so the normal start is not stopped by a permission prompt; the denial test
        // revokes them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so start-up checks begin at
        // once.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** Signs a user up on the server as the sign-up form would; returns the reply's data. */
    private JSONObject signUp(String token, String name) throws Exception {
        // Goes through the Facebook login route; the token identifies the account on later logins.
        JSONObject body = new JSONObject().put("token", token).put("veiled_name", name).put("gender", "male");
        Request request = new Request.Builder().url(server.baseUrl() + "/auth/login-facebook")
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
    }

    /** Answers the Facebook login screen with the given account. */
    private void facebookLogin(String token, String email, String birthday) throws Exception {
        // The Facebook button is pressed only once the login layout shows.
        await(() -> shown(a.loginLayout));
        a.facebookButton.performClick();
        ShadowActivity.IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
        // The screen must start the Facebook login for a result with the SDK's login request code;
        // the reply below answers that same intent.
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, login.requestCode);
        // The reply carries token, email and birthday as extras, in place of a real Facebook
        // answer.
        shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("token", token).putExtra("email", email).putExtra("birthday", birthday));
    }

    @Test
    public void serviceDownShowsStatusAndRetryGoesOnToLogin() throws Exception {
        // A maintenance message makes the status check report the service as down, and this text
        // is shown as the message.
        server.maintenanceMessage = "Back at noon";
        launch();
        await(() -> shown(a.serviceStatusLayout));
        assertEquals("Service unavailable", a.serviceStatusTitle.getText().toString());
        assertEquals("Back at noon", a.serviceStatusMessage.getText().toString());

        // Clearing the message before the retry lets the second status check pass.
        server.maintenanceMessage = null;
        a.serviceStatusButton.performClick();
        // Retry shows the loading layout at once, before the status reply.
        assertTrue(shown(a.loadingLayout));
        // Moving the looper clock two seconds forward runs callbacks posted with a delay of up to
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> shown(a.loginLayout));
        assertFalse(shown(a.serviceStatusLayout));
    }

    @Test
    public void versionBelowMinimumOpensStore() throws Exception {
        // A minimum version of 1000 is above the app's own version, so the screen finishes and
        // opens the store page.
        server.minVersion = 1000;
        launch();
        await(a::isFinishing);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.welbero.android", store.getDataString());
    }

    @Test
    public void googleNewUserGetsFormAndKnownFacebookUserLogsIn() throws Exception {
        launch();
        await(() -> shown(a.loginLayout));
        a.googleButton.performClick();
        ShadowActivity.IntentForResult google = shadowOf(a).getNextStartedActivityForResult();
        // The screen starts Google sign-in with request code 641; the picture picker uses 640.
        assertEquals(641, google.requestCode);
        // An unknown Google account leads to the sign-up form, with the email filled in and
        // locked.
        shadowOf(a).receiveResult(google.intent, Activity.RESULT_OK, new Intent().putExtra("id_token", "g-ann").putExtra("email", "ann@x.org"));
        await(() -> shown(a.loginFormLayout));
        assertEquals("ann@x.org", a.emailInput.getText().toString());
        assertFalse(a.emailInput.isEnabled());
        assertEquals("g-ann", a.accessToken);

        // bob already exists on the server, so the Facebook login below logs straight in without
        // the form.
        signUp("fb-bob", "bob");
        // Puts the screen back on the login view after the Google form.
        MainActivity.updateLoginView(a);
        facebookLogin("fb-bob", "bob@x.org", null);
        await(() -> AppSession.getInstance().getCurrentUser() != null);
        assertEquals("bob", AppSession.getInstance().veiledName);
    }

    @Test
    public void signUpFormChecksFieldsThenLogsIn() throws Exception {
        launch();
        facebookLogin("fb-cat", "cat@x.org", "01/02/1990");
        await(() -> shown(a.loginFormLayout));

        // Pressing with an empty name moves focus to the name field instead of sending.
        a.loginFormButton.performClick();
        assertTrue(a.veiledNameInput.hasFocus());

        // A one-letter name shows the error icon, while "cathy" shows the ok icon.
        a.veiledNameInput.setText("c");
        await(() -> shown(a.veiledNameErrorIcon));
        a.veiledNameInput.setText("cathy");
        await(() -> shown(a.veiledNameOkIcon));

        a.loginFormButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no gender picked, the description turns red (opaque ARGB 0xFFD32F2F) and no
        // progress shows, so nothing was sent.
        assertEquals(0xFFD32F2F, a.genderPickerDescription.getCurrentTextColor());
        assertFalse(shown(a.loginFormProgress));

        a.femaleGenderLayout.performClick();
        assertTrue(a.femaleGenderLayout.isSelected());
        a.loginFormButton.performClick();
        // The stored user keeps the birthday from Facebook and the picked gender in upper case.
        await(() -> AppSession.getInstance().getCurrentUser() != null);
        JSONObject user = AppSession.getInstance().getCurrentUser();
        assertEquals("cathy", user.getString("veiled_name"));
        assertEquals("FEMALE", user.getString("gender"));
        assertEquals("01/02/1990", user.getString("birthday"));

        // Login method, token and birthday survive into the next instance.
        controller.pause();
        launch();
        assertEquals(MainActivity.LoginMethod.FACEBOOK, a.loginMethod);
        assertEquals("fb-cat", a.accessToken);
        assertEquals("01/02/1990", a.birthday);
    }

    @Test
    public void pictureIsPickedAfterPermissionAndCroppedSquare() throws Exception {
        // The 300 by 200 source sits in a subfolder, so the cropped file's place in the cache
        // folder itself can be told apart from it.
        File source = new File(app.getCacheDir(), "src/photo.png");
        source.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Storage permission is granted, so the click goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        a.addProfilePictureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // 640 is the request code the screen uses to pick a picture.
        assertEquals(640, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // 69 is uCrop's crop request code.
        assertEquals(69, crop.requestCode);
        // Creating the cropper from the same intent makes it set a result, which is then handed
        // back to the screen as the crop answer.
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).create().get();
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The cropped file lands in the cache folder under the source's file name.
        assertEquals(Uri.fromFile(new File(app.getCacheDir(), "photo.png")), a.profileUri);
        Bitmap shown = ((BitmapDrawable) a.profilePictureView.getDrawable()).getBitmap();
        // A 300 by 200 source gives a 200 by 200 picture, the length of its shorter side.
        assertEquals(200, shown.getWidth());
        assertEquals(200, shown.getHeight());
    }

    @Test
    public void termsLinkOpensPageWithTitle() {
        launch();
        Spanned text = (Spanned) a.loginInfoLabel.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The first clickable span in the label opens the terms page.
        links[0].onClick(a.loginInfoLabel);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The terms URL is the server base URL followed by /terms.
        assertEquals(server.baseUrl() + "/terms", page.getStringExtra("url"));
        assertEquals("Terms of Service", page.getStringExtra("title"));
        // The second span covers the text "Privacy Policy".
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
    }

    private void loggedIn() throws Exception {
        // Signs dan up on the server and puts his token and user into AppSession, so launch finds
        // a logged-in user.
        JSONObject data = signUp("fb-dan", "dan");
        AppSession.getInstance().authToken = data.getString("token");
        AppSession.getInstance().currentUser = data.getJSONObject("user");
    }

    @Test
    public void loggedInStartUploadsPictureThenOpensCameraScreen() throws Exception {
        loggedIn();
        File picture = new File(app.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A camera is registered so the start-up camera check finds one.
        shadowOf((CameraManager) app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        launch();
        // Setting profileUri after launch gives the logged-in start a picture to upload before it
        // moves on.
        a.profileUri = Uri.fromFile(picture);
        await(a::isFinishing);
        assertEquals("com.welbero.android.activity.CameraActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The stored picture URL comes from this server, so the upload reached it.
        assertTrue(AppSession.getInstance().profilePictureUrl.startsWith(server.baseUrl()));
    }

    @Test
    public void callNotificationTapOpensTheCallAboveTheCameraScreen() throws Exception {
        loggedIn();
        shadowOf((CameraManager) app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // The extras are those a call notification tap carries.
        a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("type", "INCOMING_VIDEO_CALL")
                .putExtra("action", "NONE").putExtra("video_call_uid", "call-1").putExtra("user_uid", "u-eve")
                .putExtra("user_veiled_name", "eve").putExtra("user_verified", true)).setup().get();
        await(a::isFinishing);
        Intent call = shadowOf(app).getNextStartedActivity(); // the latest first
        assertEquals(VideoCallActivity.class.getName(), call.getComponent().getClassName());
        // The camera screen was started before the call, so the call screen opens above it.
        assertEquals(CameraActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("INCOMING_VIDEO_CALL", call.getStringExtra("type"));
        VideoCallData data = (VideoCallData) call.getSerializableExtra("videoCallData");
        assertEquals("call-1", data.videoCallUid);
        assertEquals("u-eve", data.user.uid);
        assertEquals("eve", data.user.veiledName);
        assertTrue(data.user.verified);
    }

    @Test
    public void deniedCameraShowsPermissionScreenWithSettingsButton() throws Exception {
        loggedIn();
        // With both permissions denied, the start asks for them again through Dexter's activity.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launch();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, given once for each of the two permissions.
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        await(() -> shown(a.permissionLayout));
        // The permission screen shows instead of the login view.
        assertNotEquals(View.VISIBLE, a.loginLayout.getVisibility());

        a.permissionButton.performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings button opens the app's details page, addressed by its package.
        assertEquals("package:com.welbero.android", settings.getDataString());
    }
}
