/*
 * Collects a free-text feedback message and posts it as JSON to /feedback. The post also carries
 * the app version code, device manufacturer and model, OS release, and a feedback type taken from
 * the intent. While the request is in flight, the progress bar replaces the send button. A
 * failure, or a reply without a true status, brings the button back and shows an error toast.
 * Success shows a modal whose OK button closes the screen. View changes made from the network
 * callbacks are all posted back with runOnUiThread.
 */
package com.welbero.android.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.welbero.android.R;

import java.io.IOException;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiRequests;
import com.welbero.android.session.AppSession;
import com.welbero.android.util.AppUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    // MARK: - Views
    public TextView descriptionLabel;
    public TextView messageInput;
    public Button sendButton;
    public ProgressBar progressBar;
    public ImageView closeImage;
    public TextView titleLabel;

    // MARK: - Dynamic Variables
    public String logTag = FeedbackActivity.class.getSimpleName();
    /**
     * Used when the intent carries no "feedbackType" extra; sent as feedback_type.
     */
    public String feedbackType = "DEFAULT";

    // MARK: - Lifecycle

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        String fbType = getIntent().getStringExtra("feedbackType");
        // getStringExtra gives null when the extra is absent, so the default stays.
        if (fbType != null) { feedbackType = fbType; }
        Log.w(logTag, feedbackType);

        // ACTION BAR
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_title_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        View actionBarView = getSupportActionBar().getCustomView();
        closeImage = actionBarView.findViewById(R.id.imageViewClosePage);
        titleLabel = actionBarView.findViewById(R.id.labelTitle);
        titleLabel.setText(getResources().getString(R.string.title_feedeback_activity));
        closeImage.setOnClickListener(v -> finish());

        descriptionLabel = findViewById(R.id.textView5);
        messageInput = (EditText) findViewById(R.id.editTextTextMultiLine);
        sendButton = findViewById(R.id.buttonSend);
        progressBar = findViewById(R.id.progressBar);

        // The description string is formatted with the session's veiledName.
        descriptionLabel.setText(getString(R.string.feedback_description, AppSession.getInstance().veiledName));
        // Kept hidden until a send is under way.
        progressBar.setVisibility(View.GONE);

        sendButton.setOnClickListener(v -> {

            // An empty message returns before any view changes or request, so "" does nothing. A
            // single space has length 1 and is sent.
            if (messageInput.getText().toString().length() == 0) { return; }

            // Hiding the button while the request is pending keeps a second tap from sending the
            // same feedback again.
            progressBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);

            final long installVersion = AppUtils.getVersionCode();

            JSONObject params;

            try {
                params = new JSONObject();
                params.put("message", messageInput.getText());
                // Sent as a string, so a version code of 42 goes out as "42".
                params.put("version", Long.toString(installVersion));
                params.put("platform", "android");
                // Manufacturer and model are joined by one space.
                params.put("platform_model", Build.MANUFACTURER + " " + Build.MODEL);
                params.put("platform_version", Build.VERSION.RELEASE);
                params.put("feedback_type", feedbackType);
            } catch (Exception ignored) {
                ignored.printStackTrace();
                return;
            }

            Request request = ApiRequests.post(true,
                    ApiRequests.url("/feedback"), RequestBody.create(params.toString(), ApiClient.getJsonMediaType()));
            Call feedbackCall = ApiClient.getInstance().httpClient.newCall(request);
            // OkHttp calls these callbacks off the UI thread, which is why every view change below
            // is wrapped in runOnUiThread.
            feedbackCall.enqueue(new Callback() {
                // A failure brings the button back for another try and says so.
                @Override
                public void onFailure(Call call, IOException ignored) {
                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        sendButton.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), getString(R.string.feedback_send_error), Toast.LENGTH_LONG).show();
                    });
                }

                // Only a response whose status is true shows the dialog; any other counts as a
                // failure.
                @Override
                public void onResponse(Call call, Response response) {
                  // Starts false, so an unreadable body, non-JSON text, or a missing or
                  // non-boolean status all take the failure path.
                  boolean stored = false;
                  try {
                      stored = new JSONObject(response.body().string()).getBoolean("status");
                  } catch (Exception e) {
                      e.printStackTrace();
                  }
                  if (!stored) {
                      // Reuses onFailure's restore and toast. onFailure posts its own work to the
                      // UI thread and never reads the exception, so passing null changes nothing
                      // there.
                      onFailure(call, null);
                      return;
                  }

                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {

                          // MODAL
                          f.a.a.g_2.a dialogBuilder = new f.a.a.g_2.a(FeedbackActivity.this);
                          dialogBuilder.c(R.layout.dialog_message, false);
                          dialogBuilder.K = false;
                          dialogBuilder.L = false;
                          final f.a.a.g_2 dialog = new f.a.a.g_2(dialogBuilder);

                          // VIEWS
                          TextView labelTitle = dialog.findViewById(R.id.labelTitle);
                          TextView labelMessage = dialog.findViewById(R.id.labelMessage);
                          Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
                          Button buttonOK = dialog.findViewById(R.id.buttonOK);
                          LottieAnimationView lottieAnimationView = dialog.findViewById(R.id.lottieView);

                          labelTitle.setText(getString(R.string.dialog_feedback_submitted_title));
                          labelMessage.setText(getString(R.string.dialog_feedback_submitted_description));
                          // Only the title, the message and the OK button stay visible in the
                          // modal.
                          lottieAnimationView.setVisibility(View.GONE);
                          buttonCancel.setVisibility(View.GONE);

                          // ON CLICKS
                          buttonOK.setText(getString(R.string.ok));
                          buttonOK.setOnClickListener(new View.OnClickListener() {
                              @Override public void onClick(View v) {
                                  // Dismisses the modal before finishing, so the feedback screen
                                  // closes once the user acknowledges.
                                  dialog.dismiss();
                                  finish();
                              }
                          });

                          try {
                              // The reply can arrive after the screen has been closed with the
                              // close image. Showing is skipped while finishing, and any exception
                              // from show is only printed.
                              if (!isFinishing()) {dialog.show();}
                          } catch (Exception ignored) { ignored.printStackTrace(); }
                      }
                  });
                }
            });
        });
    }
}
