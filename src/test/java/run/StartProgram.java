package run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welbero.android.activity.MainActivity;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.StubServer;

/**
 * The program's start on this machine (not a test): stubs/server on loopback, then the launcher activity in
 * Robolectric with the settings pointing at that server. It prints each screen's visible texts as the app
 * moves, saves a PNG of the last window to target/start-<screen>.png and ends once the screen stays still.
 * With -Dstart.session=true the app starts with an existing session (a user the server already knows).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        server.start(Integer.getInteger("stub.port", 0));
        ApiConfig.setBaseUrl(server.baseUrl());
        ApiConfig.setSocketUrl(server.socketUrl());
        ApiConfig.setStatusUrl(server.statusUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The device has a camera, and the user allows camera and microphone when asked.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        if (Boolean.getBoolean("start.session")) {
            JSONObject body = new JSONObject().put("token", "start-user").put("veiled_name", "starter").put("gender", "female");
            Request request = new Request.Builder().url(server.baseUrl() + "/auth/login-google")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
            JSONObject data = new JSONObject(new OkHttpClient().newCall(request).execute().body().string()).getJSONObject("data");
            AppSession.getInstance().authToken = data.getString("token");
            AppSession.getInstance().currentUser = data.getJSONObject("user");
        }

        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        long still = System.currentTimeMillis();
        while (System.currentTimeMillis() - still < 3000) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(screen.getWindow().getDecorView(), texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), texts.append(" | dialog:"));
            }
            String now = screen.getClass().getSimpleName() + ":" + texts;
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
                still = System.currentTimeMillis();
            }
        }

        View window = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to " + png.getAbsolutePath());
        server.stop();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
