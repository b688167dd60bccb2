/*
 * Robolectric tests for ProfileActivity, run against a local StubServer. setUp starts the server,
 * points ApiConfig at it and signs a user in through the login endpoint. It then fills AppSession
 * and only after that builds the activity, so every test starts on a signed-in profile screen. The
 * helpers do the rest: call reaches the server with the app's own HTTP client, await polls while
 * running main-thread work, and click and assertOpens read which screen a click started. tearDown
 * logs out and stops the server, so the next test starts from an empty session.
 */
package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.karumi.dexter.DexterActivity;
import com.squareup.picasso.PicassoProvider;
import com.welbero.android.R;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.session.AppSession;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import app.video.chat.model.WebSocketStatus;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own server.
     */
    private final StubServer server = new StubServer();
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class); // as the system does at start
        // Port 0 lets the server choose a free port, so baseUrl and socketUrl are only read after
        // start.
        server.start(0);
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        AppSession s = AppSession.getInstance();
        // The token comes from the login response's data.token, so later calls act as this user.
        s.authToken = call("/auth/login-google", "{'token':'ada','veiled_name':'ada_l','gender':'female'}").getJSONObject("data").getString("token");
        s.firstName = "Ada";
        s.lastName = "Lovelace";
        s.countryCode = "FR";
        s.verified = true;
        s.diamonds = 20;
        // The session fields are set before setup() so the screen's lifecycle callbacks find them
        // when they fill the views.
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // AppSession and AuthManager are singletons shared by all tests, so logging out keeps one
        // test's user out of the next.
        AuthManager.getInstance().logout();
        server.stop();
    }

    /**
     * Returns the response body with an added "code" field holding the HTTP status, so callers can
     * check a refusal such as 401 without catching anything.
     */
    private static JSONObject call(String path, String json) throws Exception {
        Request.Builder b = ApiClient.getInstance().newRequestBuilder(true).url(ApiConfig.getBaseUrl() + path);
        // org.json accepts the single-quoted literals the tests write, and toString re-emits them
        // as standard JSON; a null body leaves the request as OkHttp's default GET.
        if (json != null) b.post(RequestBody.create(new JSONObject(json).toString(), MediaType.get("application/json")));
        try (Response r = ApiClient.getInstance().httpClient.newCall(b.build()).execute()) {
            return new JSONObject(r.body().string()).put("code", r.code());
        }
    }

    /**
     * Polls for up to 500 rounds of 20 ms real sleep plus 20 ms of looper time, about ten seconds,
     * and then fails through the final assertTrue.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // The real sleep gives network threads time to answer, and idleFor then runs the
            // callbacks they posted to the main thread, including delayed ones.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent click(View view) {
        view.performClick();
        // Returns null if the click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * A null view checks a screen already started by an earlier step; getNextStartedActivity
     * removes the intent it returns, so consecutive checks see consecutive starts.
     */
    private void assertOpens(Class<?> screen, View view) {
        if (view != null) view.performClick();
        assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsSessionAndFollowsDiamonds() throws Exception {
        assertEquals("Ada Lovelace", activity.profileNameLabel.getText().toString());
        assertEquals(View.VISIBLE, activity.editVeiledNameButton.getVisibility());
        assertEquals(View.VISIBLE, activity.verifiedIcon.getVisibility());
        // The country code FR must come out as the name "France" and the flag_fr drawable.
        assertEquals("France", activity.countryNameLabel.getText().toString());
        assertEquals(R.drawable.flag_fr, shadowOf(activity.countryFlag.getDrawable()).getCreatedFromResId());

        // The socket must be connected before the purchase so the server can push the new balance;
        // 20 in the session plus the purchase must show as 120 on the label.
        AuthManager.getInstance().connect();
        await(() -> AuthManager.getInstance().getStatus() == WebSocketStatus.CONNECTED);
        call("/shop/google-play", "{'product_id':'diamonds_100','purchase_token':'t1'}");
        await(() -> activity.diamondsLabel.getText().toString().equals("120"));
    }

    @Test
    public void tilesShareAndDeleteAccount() throws Exception {
        assertOpens(FriendsActivity.class, activity.friendsLayout);
        assertOpens(ChatListActivity.class, activity.messagesLayout);
        assertOpens(ShopActivity.class, activity.shopLayout);
        assertOpens(FeedbackActivity.class, activity.feedbackLayout);
        // The started intent wraps the real share intent in EXTRA_INTENT, as a chooser does, so
        // the text is read from the inner intent.
        Intent share = click(activity.shareLayout).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.poqe_share_app_text) + " " + activity.getString(R.string.poqe_share_app_url),
                share.getStringExtra(Intent.EXTRA_TEXT));

        String token = AppSession.getInstance().authToken;
        AppSession.getInstance().authToken = "expired"; // the server refuses the deletion
        // The delete label opens a confirmation dialog, and its OK button sends the request.
        activity.deleteAccountLabel.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        await(() -> activity.getString(R.string.profile_delete_account_error).equals(ShadowToast.getTextOfLatestToast()));
        // A refused deletion only shows the error toast, and the screen stays open.
        assertFalse(activity.isFinishing());

        AppSession.getInstance().authToken = token;
        activity.deleteAccountLabel.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
        // With the valid token the deletion succeeds: the screen finishes, the session token is
        // cleared and MainActivity is started.
        await(activity::isFinishing);
        assertNull(AppSession.getInstance().authToken);
        assertOpens(MainActivity.class, null);
        // The old token is put back only to prove the account is gone on the server, which now
        // answers /user with 401.
        AppSession.getInstance().authToken = token;
        assertEquals(401, call("/user", null).getInt("code"));
    }

    @Test
    public void logoutClearsSessionAndCache() throws Exception {
        // A stale file in the cache dir must be gone after logout.
        new File(activity.getCacheDir(), "old.jpg").createNewFile();
        activity.logoutLayout.performClick();
        assertNull(AppSession.getInstance().authToken);
        // The cache is already empty right after the click, while finishing is only awaited after
        // it.
        assertEquals(0, activity.getCacheDir().list().length);
        await(activity::isFinishing);
        assertOpens(MainActivity.class, null);
    }

    @Test
    public void veiledNameDialog() throws Exception {
        // A second user claims the name "taken", so the dialog has an unavailable name to hit.
        call("/auth/login-google", "{'token':'bob','veiled_name':'taken','gender':'male'}");
        activity.editVeiledNameButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.inputLoginFormVeiledName);
        View ok = dialog.findViewById(R.id.buttonOK);
        input.setText("countess");
        // Typing a free name makes the dialog check it and show the OK icon.
        await(() -> dialog.findViewById(R.id.imageViewVeiledNameOk).getVisibility() == View.VISIBLE);

        // An empty name is not submitted: the dialog and its OK button stay.
        input.setText("");
        ok.performClick();
        assertEquals(View.VISIBLE, ok.getVisibility());

        input.setText("taken");
        ok.performClick();
        // A taken name opens a second dialog with the error text, while the first dialog's OK
        // button stays visible for another try.
        await(() -> ShadowDialog.getLatestDialog() != dialog);
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "This veiled name is taken", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(View.VISIBLE, ok.getVisibility());

        // A free name closes the dialog, puts the name in the header, hides the edit button and is
        // stored on the server.
        input.setText("countess");
        ok.performClick();
        await(() -> !dialog.isShowing());
        assertEquals("countess", activity.profileNameLabel.getText().toString());
        assertEquals(View.GONE, activity.editVeiledNameButton.getVisibility());
        assertEquals("countess", call("/user", null).getJSONObject("data").getString("veiled_name"));
    }

    @Test
    public void newPictureIsCroppedAndUploaded() throws Exception {
        // A 300 by 200 PNG in the files dir plays the image picked from the gallery.
        File picked = new File(activity.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // The permission is granted first so Dexter's check passes; Robolectric does not launch
        // started activities, so the DexterActivity from the click is built by hand and the looper
        // is idled to deliver its callback.
        Robolectric.buildActivity(DexterActivity.class, click(activity.addPictureButton)).setup();
        shadowOf(Looper.getMainLooper()).idle();

        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked file's URI is fed back under the pick request's code.
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The pick result makes the screen start a crop; a real UCropActivity runs on that intent,
        // and its result code and intent are handed back to the profile screen.
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        activity.onActivityResult(crop.requestCode, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        // The loading overlay is visible while the upload runs and gone when it ends, after which
        // the session's picture URL must match the server's.
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        await(() -> activity.loadingView.getVisibility() == View.GONE);
        assertEquals(AppSession.getInstance().profilePictureUrl, call("/user", null).getJSONObject("data").getString("profile_picture_url"));
    }

    @Test
    public void pictureWithoutExtensionIsSentAndAFailedUploadEndsTheOverlay() throws Exception {
        // A cropped file with no extension that holds JPEG bytes must still be uploaded.
        File cropped = new File(activity.getCacheDir(), "IMG_0001");
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent result = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped));
        // 69 is the request code under which the screen handles this crop result, as the following
        // upload shows.
        activity.onActivityResult(69, Activity.RESULT_OK, result);
        await(() -> activity.loadingView.getVisibility() == View.GONE);
        assertEquals(AppSession.getInstance().profilePictureUrl, call("/user", null).getJSONObject("data").getString("profile_picture_url"));

        // With the server stopped, the same upload fails, yet the overlay still ends and the error
        // toast is shown.
        server.stop();
        activity.onActivityResult(69, Activity.RESULT_OK, result);
        await(() -> activity.loadingView.getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.profile_picture_upload_error), ShadowToast.getTextOfLatestToast());
    }
}
