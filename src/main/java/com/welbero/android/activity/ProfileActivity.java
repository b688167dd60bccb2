/*
 * Shows the signed-in user's profile screen from AppSession: picture, full or veiled name,
 * verified mark, country flag and name, diamond count, and buttons that open other screens, share
 * the app, log out or delete the account. onCreate binds the views and wires all click handlers.
 * Network work goes through ApiClient's OkHttp client, whose callbacks run off the main thread and
 * post back with runOnUiThread or a posted Runnable before touching views. A picture change runs
 * in stages: a Dexter permission check on the add button, a picked image arriving in
 * onActivityResult under request code 640, a square crop in UCropActivity, then a multipart
 * upload. One event-bus subscription, kept in disposables, is dropped in onPause and onDestroy and
 * rebuilt in onResume.
 */
package com.welbero.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.blongho.country_data.World;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.karumi.dexter.Dexter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welbero.android.R;
import com.welbero.android.auth.AuthManager;
import com.welbero.android.base.App;
import com.welbero.android.cache.CacheCleaner;
import app.video.chat.model.MatchState;
import com.welbero.android.event.DiamondsUpdatedEvent;
import com.welbero.android.event.VideoCallData;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;
import com.welbero.android.activity.PrivacyPolicySpan;
import com.welbero.android.ui.ProfileEventRunnable;
import com.welbero.android.ui.ProfilePictureUploadCallback;
import com.welbero.android.activity.StoragePermissionListener;
import com.welbero.android.activity.TermsOfServiceSpan;
import com.welbero.android.api.ApiRequests;
import com.welbero.android.util.AppUtils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import f.a.a.g_2;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    /**
     * View fields are public and stay null until onCreate binds them; every other method here
     * assumes onCreate has already run.
     */
    public ImageView closeButton;
    public TextView diamondsLabel;
    public TextView titleLabel;
    public CircleImageView profilePicture;
    public FloatingActionButton addPictureButton;
    public TextView profileNameLabel;
    public ImageView verifiedIcon;
    public ImageView countryFlag;
    public TextView countryNameLabel;
    public FloatingActionButton editVeiledNameButton;
    public ConstraintLayout friendsLayout;
    public ConstraintLayout shopLayout;
    public ConstraintLayout messagesLayout;
    public ConstraintLayout feedbackLayout;
    public ConstraintLayout shareLayout;
    public ConstraintLayout logoutLayout;
    public ConstraintLayout loadingView;
    public TextView profileInfoLabel;
    public TextView deleteAccountLabel;

    /**
     * Uri of the last cropped picture, set from the crop result just before that picture is
     * uploaded.
     */
    public Uri outputUri;

    /**
     * The current event-bus subscription, or null before the first subscribe; subscribeToEvents
     * replaces it, and onPause and onDestroy dispose it.
     */
    public Disposable disposables;

    // ------
    // Method: onCreate
    // Desc: onCreate method of ProfileActivity
    // ------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Set ActionBar and its parameters
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // getCustomView returns the inflated custom_action_bar layout, so the close button,
        // diamond label and title are looked up on it rather than on the activity layout.
        View view = getSupportActionBar().getCustomView();

        // init views
        closeButton = (ImageView) view.findViewById(R.id.imageViewClosePage);
        diamondsLabel = (TextView) view.findViewById(R.id.labelMyDiamonds);
        titleLabel = (TextView) view.findViewById(R.id.labelTitle);
        profilePicture = (CircleImageView) findViewById(R.id.profilePictureImageView);
        addPictureButton = (FloatingActionButton) findViewById(R.id.addProfilePictureButton);
        profileNameLabel = (TextView) findViewById(R.id.profileNameTextView);
        verifiedIcon = (ImageView) findViewById(R.id.imageViewVerified);
        countryFlag = (ImageView) findViewById(R.id.flagViewProfileCountry);
        countryNameLabel = (TextView) findViewById(R.id.countryNameTextView);
        editVeiledNameButton = (FloatingActionButton) findViewById(R.id.editVeiledNameButton);
        friendsLayout = (ConstraintLayout) findViewById(R.id.layoutButtonFriends);
        shopLayout = (ConstraintLayout) findViewById(R.id.layoutButtonShop);
        messagesLayout = (ConstraintLayout) findViewById(R.id.layoutButtonMessages);
        feedbackLayout = (ConstraintLayout) findViewById(R.id.layoutButtonFeedback);
        shareLayout = (ConstraintLayout) findViewById(R.id.layoutButtonShare);
        logoutLayout = (ConstraintLayout) findViewById(R.id.layoutButtonLogout);
        profileInfoLabel = (TextView) findViewById(R.id.textViewProfileInfo);
        deleteAccountLabel = (TextView) findViewById(R.id.textViewDeleteAccount);
        loadingView = (ConstraintLayout) findViewById(R.id.loadingView);
        // The loading overlay starts hidden and is only made visible while a cropped profile
        // picture is being uploaded.
        loadingView.setVisibility(View.GONE);

        // Set title to custom ActionBar
        titleLabel.setText(getResources().getString(R.string.profile_page_title));

        // if profile picture is exist
        if ((AppSession.getInstance().profilePictureUrl != null) && (!AppSession.getInstance().profilePictureUrl.equals(""))) {
            // Picasso loads the URL asynchronously and shows the placeholder until the image
            // arrives; with no URL the layout's own image is left as it is.
            RequestCreator picasso = Picasso.get().load(AppSession.getInstance().profilePictureUrl);
            picasso.placeholder(R.mipmap.blank_profile_picture);
            picasso.into(profilePicture, null);
        }

        // set name or veiled name
        if (AppSession.getInstance().veiledName == null) {
            // A null veiledName means none is set yet, so the real name is shown and the edit
            // button offered; once one is set the button is hidden and the name can't be edited
            // from this screen.
            profileNameLabel.setText(AppSession.getInstance().firstName + " " + AppSession.getInstance().lastName);
            editVeiledNameButton.setVisibility(View.VISIBLE);
        } else {
            profileNameLabel.setText(AppSession.getInstance().veiledName);
            editVeiledNameButton.setVisibility(View.GONE);
        }


        // set verified icon
        if (AppSession.getInstance().verified) {
            verifiedIcon.setVisibility(View.VISIBLE);
        } else {
            verifiedIcon.setVisibility(View.GONE);
        }

        // set country
        World.init(this.getApplicationContext());
        // World must be initialised before getFlagOf is called; any exception from the lookup is
        // only logged, leaving the flag image as the layout set it.
        try {
            countryFlag.setImageResource(World.getFlagOf(AppSession.getInstance().countryCode));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set country name
        if ((AppSession.getInstance().countryCode != null) && (!(AppSession.getInstance().countryCode.equals("XX")))) {
            // A Locale with only a region gives that region's name in the device language, e.g.
            // code "FR" shows "France" on an English device. Null and "XX" skip the lookup and
            // leave the label blank.
            try {
                Locale countryLocale = new Locale("", AppSession.getInstance().countryCode);
                countryNameLabel.setText(countryLocale.getDisplayCountry());
            } catch (Exception e) {
                countryNameLabel.setText("");
            }
        } else {
            countryNameLabel.setText("");
        }

        // set OnClickListener to closeButton
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes this activity, so whatever screen started it shows again.
                finish();
            }
        });


        // set OnClickListener to friendsLayout
        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open friends activity
                Intent intent = new Intent(ProfileActivity.this, FriendsActivity.class);
                startActivity(intent);
            }
        });

        // set OnClickListener to messagesLayout
        messagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfileActivity.this, ChatListActivity.class);
                startActivity(intent);
            }
        });

        // set OnClickListener to shopLayout
        shopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open shop activity
                Intent intent = new Intent(ProfileActivity.this, ShopActivity.class);
                startActivity(intent);
            }
        });

        // set OnClickListener to feedbackLayout
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Open feedback activity
                Intent intent = new Intent(ProfileActivity.this, FeedbackActivity.class);
                startActivity(intent);
            }
        });

        // set OnClickListener to logoutLayout
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear session
                AppSession.getInstance().clear();

                // clear cache
                CacheCleaner.clear();

                // Session and cache are cleared at once; the sign-out and the move to MainActivity
                // run 50 ms later on the main thread through the view's handler. finish() removes
                // the profile screen so Back does not return to it.
                logoutLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AuthManager.getInstance().logout();
                        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }, 50);
            }
        });

        // set OnClickListener to shareLayout
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser lists apps that accept plain text; the message is the share text and
                // the share URL joined by one space.
                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(ProfileActivity.this);

                // Set default sharing text
                String shareMessage = getString(R.string.poqe_share_app_text)+" "+getString(R.string.poqe_share_app_url);
                builder.setText(shareMessage);
                builder.setType("text/plain");

                // Open ShareDialog
                builder.startChooser();
            }
        });

        // request write permission to access files and folders on device
        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Static helper that takes this activity; what happens after the permission answer
                // is left to StoragePermissionListener.
                requestStoragePermission(ProfileActivity.this);
            }
        });

        // set click listener to deleteAccountLabel
        deleteAccountLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set and show dialog
                final g_2.a builder = new g_2.a(ProfileActivity.this);
                // The body is the shared dialog_message layout; the K and L flags are set the same
                // way on every dialog built in this screen.
                builder.c(R.layout.dialog_message, false);
                builder.K = true;
                builder.L = true;
                final g_2 dialog = new g_2(builder);

                // Set views for Dialog
                TextView title = dialog.findViewById(R.id.labelTitle);
                TextView message = dialog.findViewById(R.id.labelMessage);
                Button cancel = dialog.findViewById(R.id.buttonCancel);
                Button deleteAccount = dialog.findViewById(R.id.buttonOK);
                ImageView emptyIcon = ((LottieAnimationView) dialog.findViewById(R.id.lottieView));

                // set labels to Dialog
                title.setText(getResources().getString(R.string.alert));
                message.setText(getResources().getString(R.string.delete_account_info));
                deleteAccount.setText(R.string.profile_button_delete_account);
                // The Lottie view from the shared layout is hidden, so this dialog shows only its
                // texts and two buttons.
                emptyIcon.setVisibility(View.GONE);

                deleteAccount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The body is empty with the JSON media type, so only the path selects the
                        // action.
                        Request request = ApiRequests.post(true, ApiRequests.url("/user/delete-account"), RequestBody.create("", ApiClient.getJsonMediaType()));
                        Call deletePostCall = ApiClient.getInstance().httpClient.newCall(request);
                        Callback callback = new Callback() {
                            // Only a response whose status is true clears the cache and session
                            // here. The user is then sent to MainActivity after the same 50 ms
                            // delay as a plain logout. A refusal or a failure is told to the user,
                            // who stays signed in.
                            @Override
                            public void onResponse(Call call, Response response) {
                                // deleted stays false when the body can't be read, isn't JSON or
                                // has no boolean status, so each such case falls through to
                                // onFailure and its toast.
                                boolean deleted = false;
                                try {
                                    deleted = new JSONObject(response.body().string()).getBoolean("status");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (!deleted) {
                                    onFailure(call, null);
                                    return;
                                }

                                // clear cache
                                getBaseContext();
                                // These clears run on OkHttp's callback thread; only the sign-out
                                // and navigation below are moved to the main thread.
                                CacheCleaner.clear();

                                // clear session
                                AppSession.getInstance().clear();

                                // Same delayed sign-out as the logout button; posting through
                                // logoutLayout puts it on the main thread, which onResponse is not
                                // on.
                                logoutLayout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AuthManager.getInstance().logout();
                                        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, 50);
                            }

                            @Override
                            public void onFailure(Call call, IOException e) {
                                // Called both by OkHttp and from onResponse with a null exception,
                                // so it never reads e and posts its toast to the main thread.
                                runOnUiThread(() -> Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_delete_account_error), Toast.LENGTH_LONG).show());
                            }
                        };
                        deletePostCall.enqueue(callback);
                        // Dismissed right after enqueue, so the dialog is gone before the server
                        // answers; the outcome shows only as the toast or the move to
                        // MainActivity.
                        dialog.dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                try {
                    // isFinishing keeps a window from being shown for an activity that is closing;
                    // any exception from show is logged and the dialog is simply not shown.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // set click listener to editVeiledNameButton
        editVeiledNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set and show dialog
                final g_2.a builder = new g_2.a(ProfileActivity.this);
                // This layout holds the text field, save and cancel buttons, and the ok, error and
                // progress indicators used by the live name check below.
                builder.c(R.layout.dialog_edit_veiled_name, false);
                builder.K = true;
                builder.L = true;

                final g_2 dialog = new g_2(builder);

                // Set views for Dialog
                Button cancel = dialog.findViewById(R.id.buttonCancel);
                Button ok = dialog.findViewById(R.id.buttonOK);
                ProgressBar buttonOKProgressBar = dialog.findViewById(R.id.progressBarOK);
                ImageView okImageView = (dialog.findViewById(R.id.imageViewVeiledNameOk));
                ImageView error = dialog.findViewById(R.id.imageViewVeiledNameError);
                ProgressBar veiledNameProgressBar = dialog.findViewById(R.id.progressBarVeiledName);
                EditText veiledNameEditText = dialog.findViewById(R.id.inputLoginFormVeiledName);

                // set button labels
                ok.setText(getBaseContext().getString(R.string.save));
                cancel.setText(getBaseContext().getString(R.string.cancel));

                // The three name-check indicators start hidden until the first check runs.
                okImageView.setVisibility(View.GONE);
                error.setVisibility(View.GONE);
                veiledNameProgressBar.setVisibility(View.GONE);

                // Add on change listener to veiledNameEditText; checks the name after typing pauses
                veiledNameEditText.addTextChangedListener(new TextWatcher() {
                    // One Timer per text watcher; afterTextChanged replaces it on every edit,
                    // which gives a 500 ms debounce.
                    public Timer timer = new Timer();

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(final Editable editable) {
                        // Cancelling drops any check still waiting, and a cancelled Timer can't
                        // schedule again, so a fresh one is made. Typing "a" at 0 ms and "ab" at
                        // 200 ms cancels the first task; only "ab" is checked, at 700 ms.
                        timer.cancel();
                        timer = new Timer();
                        // How long typing must pause before a check request is sent.
                        long DELAY = 500L; //milliseconds

                        timer.schedule(
                                new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The task runs on the Timer's own thread, so each view
                                        // change is posted with runOnUiThread. An empty field
                                        // clears all three indicators and sends no request.
                                        if (editable.toString().length() == 0) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    error.setVisibility(View.GONE);
                                                    okImageView.setVisibility(View.GONE);
                                                    veiledNameProgressBar.setVisibility(View.GONE);
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    error.setVisibility(View.GONE);
                                                    okImageView.setVisibility(View.GONE);
                                                    // The spinner shows while the check is in flight;
                                                    // the reply then swaps it for the ok or error icon.
                                                    veiledNameProgressBar.setVisibility(View.VISIBLE);
                                                }
                                            });
                                            // The body is {"veiled_name": <typed text>}; if
                                            // building it throws, the task returns without sending
                                            // anything.
                                            JSONObject checkUsernameRequestData = null;
                                            try {
                                                checkUsernameRequestData = new JSONObject();
                                                checkUsernameRequestData.put("veiled_name", editable.toString());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                            // Availability is checked at /auth/veiled-name, a
                                            // different path from /user/veiled-name, which the
                                            // save button uses.
                                            Request request = ApiRequests.post(true, ApiRequests.url("/auth/veiled-name"), RequestBody.create(checkUsernameRequestData.toString(), ApiClient.getJsonMediaType()));
                                            Call checkUsernameCall = ApiClient.getInstance().httpClient.newCall(request);
                                            Callback callback = new Callback() {
                                                @Override
                                                public void onResponse(Call call, Response response){
                                                    try {
                                                        String responseBody = response.body().string();

                                                        JSONObject resJSONObject = new JSONObject(responseBody);

                                                        // status true shows the ok icon and false the error
                                                        // icon. A body that can't be parsed or lacks status
                                                        // is only logged, and the indicators keep their
                                                        // current state.
                                                        if (resJSONObject.getBoolean("status")) {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    error.setVisibility(View.GONE);
                                                                    okImageView.setVisibility(View.VISIBLE);
                                                                    veiledNameProgressBar.setVisibility(View.GONE);
                                                                }
                                                            });
                                                        } else {
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    error.setVisibility(View.VISIBLE);
                                                                    okImageView.setVisibility(View.GONE);
                                                                    veiledNameProgressBar.setVisibility(View.GONE);
                                                                }
                                                            });
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                // A failed check shows the error icon, as a taken
                                                // name does.
                                                @Override
                                                public void onFailure(Call call, IOException e) {
                                                    runOnUiThread(() -> {
                                                        error.setVisibility(View.VISIBLE);
                                                        okImageView.setVisibility(View.GONE);
                                                        veiledNameProgressBar.setVisibility(View.GONE);
                                                    });
                                                }
                                            };
                                            // Enqueued from the timer thread; replies arrive on
                                            // OkHttp's thread, which is why both callbacks post
                                            // their view changes.
                                            checkUsernameCall.enqueue(callback);
                                        }
                                    }
                                },
                                DELAY
                        );
                    }
                });

                // OK button sends the veiled name to the server
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty field sends nothing and moves focus to the input. The save
                        // request is sent regardless of what the live check last showed.
                        if (veiledNameEditText.getText().toString().length() == 0) {
                            veiledNameEditText.requestFocus();
                        } else {
                            // Already on the main thread here, so this runs at once; with the
                            // button hidden it can't be tapped again until a reply restores it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buttonOKProgressBar.setVisibility(View.VISIBLE);
                                    ok.setVisibility(View.GONE);
                                }
                            });
                            JSONObject checkUsernameRequestData = null;
                            try {
                                checkUsernameRequestData = new JSONObject();
                                checkUsernameRequestData.put("veiled_name", veiledNameEditText.getText().toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }
                            // Saves at /user/veiled-name with the same {"veiled_name": ...} body
                            // the check sends.
                            Request request = ApiRequests.post(true, ApiRequests.url("/user/veiled-name"), RequestBody.create(checkUsernameRequestData.toString(), ApiClient.getJsonMediaType()));
                            Call checkUsernameCall = ApiClient.getInstance().httpClient.newCall(request);
                            Callback callback = new Callback() {
                                @Override
                                public void onResponse(Call call, Response response) {
                                    try {
                                        String responseBody = response.body().string();

                                        final JSONObject resJSONObject = new JSONObject(responseBody);

                                        // On success the name stored in AppSession and shown is
                                        // the one in the reply's data object, not the typed text.
                                        if (resJSONObject.getBoolean("status")) {
                                            JSONObject responseData = resJSONObject.getJSONObject("data");
                                            String veiledName = responseData.getString("veiled_name");
                                            AppSession.getInstance().veiledName = veiledName;

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Hiding the edit button keeps onCreate's rule that
                                                    // a set veiled name is not editable here; dismissing
                                                    // closes the dialog, so the save button is not
                                                    // restored.
                                                    profileNameLabel.setText(AppSession.getInstance().veiledName);
                                                    editVeiledNameButton.setVisibility(View.GONE);
                                                    dialog.dismiss();
                                                }
                                            });
                                        } else {
                                            // Reads error.message from the reply; if that object
                                            // or field is missing, the getter throws and the catch
                                            // below restores the button through onFailure.
                                            final String errorMessage = resJSONObject.getJSONObject("error").getString("message");
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    buttonOKProgressBar.setVisibility(View.GONE);
                                                    ok.setVisibility(View.VISIBLE);
                                                    // notify user of this error
                                                    try {
                                                        if (!isFinishing()) {
                                                            // A second dialog carries the server's message while
                                                            // the edit dialog stays open with its save button
                                                            // back, so the user can try another name.
                                                            final g_2.a builder = new g_2.a(ProfileActivity.this);
                                                            builder.g(R.string.error);
                                                            builder.b(errorMessage);
                                                            g_2.a okBuilder = builder.d(R.string.ok);
                                                            okBuilder.K = true;
                                                            okBuilder.L = true;
                                                            okBuilder.f();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // An unreadable answer brings the button back, as a
                                        // network failure does.
                                        onFailure(call, null);
                                    }
                                }

                                @Override
                                public void onFailure(Call call, IOException e) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Restores the save button so the user can retry; no
                                            // message is shown for a network failure.
                                            buttonOKProgressBar.setVisibility(View.GONE);
                                            ok.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            };
                            checkUsernameCall.enqueue(callback);
                        }
                    }
                });

                // Cancel button closes the dialog
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismiss dialog
                        dialog.dismiss();
                    }
                });

                // Catch exceptions and Show Dialog
                try {
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // set ProfileInfoText
        try {
            // set privacy policy text
            String termsOfServiceLabel = getResources().getString(R.string.terms_of_service);
            // Each label gets its own span. With "Terms" (5 chars) and "Privacy" (7), the text
            // becomes "Terms Privacy" (13): the first span covers 0 to 5 and the second 13-7-1 = 5
            // to 13, taking in the joining space.
            String privacyPolicyLabel = getResources().getString(R.string.privacy_policy);
            SpannableStringBuilder sb = new SpannableStringBuilder(termsOfServiceLabel);
            sb.setSpan(new TermsOfServiceSpan(this, termsOfServiceLabel), sb.length() - termsOfServiceLabel.length(), sb.length(), 0);
            sb.append(" " + privacyPolicyLabel);
            sb.setSpan(new PrivacyPolicySpan(this, privacyPolicyLabel), sb.length() - privacyPolicyLabel.length() - 1, sb.length(), 0);
            // LinkMovementMethod routes taps in the text to clickable spans; without it taps on
            // the labels would do nothing.
            profileInfoLabel.setMovementMethod(LinkMovementMethod.getInstance());
            profileInfoLabel.setText(sb, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // update diamonds label
        updateDiamondsLabel();

        // listen to app events
        subscribeToEvents();
    }

    @Override
    public void onDestroy() {
        // After the usual onPause the subscription is already disposed; the null and isDisposed
        // checks make this call a no-op then.
        super.onDestroy();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onPause() {
        // Events are not handled while paused; onResume subscribes again and refreshes the label,
        // so a diamond change missed meanwhile still shows.
        super.onPause();
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null token sends the user to MainActivity. The lines below still run, and the
        // subscription they make is disposed as the finishing activity pauses and is destroyed.
        if (AppSession.getInstance().authToken == null) {
            AuthManager.getInstance().logout();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

        // On first start this repeats onCreate's two calls; subscribeToEvents disposes the earlier
        // subscription, so only one stays live.
        updateDiamondsLabel();
        subscribeToEvents();
    }

    /**
     * Disposing any live subscription first keeps at most one handler attached, so repeated calls
     * never deliver an event twice. Stream errors are only logged; an error ends the subscription,
     * and no events arrive until the next call.
     */
    public final void subscribeToEvents() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        disposables = App.getInstance().getEventBus().subject.subscribe(this::onEvent, e -> {
            e.printStackTrace();
        });
    }

    /**
     * Receives every object on the app's event bus and ignores types other than these two. Diamond
     * events need no thread handling, since updateDiamondsLabel posts to the main thread itself.
     */
    public void onEvent(Object eventInterface) {
        if (eventInterface instanceof DiamondsUpdatedEvent) {

            updateDiamondsLabel();

        } else if (eventInterface instanceof VideoCallData) {
            VideoCallData videoCallData = (VideoCallData) eventInterface;

            // Call data goes to ProfileEventRunnable on the main thread only when the session is
            // in neither an outgoing nor an incoming video call; otherwise the event is dropped.
            if (AppSession.getInstance().matchState != MatchState.VIDEO_OUTGOING_CALL && AppSession.getInstance().matchState != MatchState.VIDEO_INCOMING_CALL) {
                runOnUiThread(new ProfileEventRunnable(this, videoCallData));
            }
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through Dexter; the answer goes to a
     * StoragePermissionListener that holds the caller, so any next step starts from that listener.
     */
    public static void requestStoragePermission(ProfileActivity callerActivity) {
        Dexter.withContext(callerActivity).withPermissions("android.permission.WRITE_EXTERNAL_STORAGE").withListener(new StoragePermissionListener(callerActivity)).check();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result under request code 640 carries the picked image in data.getData(); a cancel or
        // missing data ends with the select-error toast.
        if (requestCode == 640) {
            // picture picked: open the cropper
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
                return;
            }
            Uri inputUri = data.getData();
            // A null name from AppUtils.getFileName, or one that cacheFileFor rejects, also ends
            // with that toast before the cropper starts.
            String fileName = AppUtils.getFileName(getContentResolver(), inputUri);
            if (fileName == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
                return;
            }
            File outputFile = cacheFileFor(fileName);
            if (outputFile == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
                return;
            }
            // The cropped file goes into the app cache under the picked file's name, so picking a
            // file with the same name again overwrites it.
            Uri outputUri = Uri.fromFile(outputFile);
            // The options ask for a 1:1 crop, output of at most 1024 by 1024 and compression
            // quality 80, with toolbar and control colours from the app's colour resources.
            Bundle options = new Bundle();
            options.putInt(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 80);
            options.putInt(UCrop.Options.EXTRA_TOOL_BAR_COLOR, ContextCompat.getColor(this, R.color.colorWhite));
            options.putInt(UCrop.Options.EXTRA_STATUS_BAR_COLOR, ContextCompat.getColor(this, R.color.colorPrimary));
            options.putInt(UCrop.Options.EXTRA_UCROP_COLOR_CONTROLS_WIDGET_ACTIVE, ContextCompat.getColor(this, R.color.colorWhite));
            options.putFloat(UCrop.EXTRA_ASPECT_RATIO_X, 1);
            options.putFloat(UCrop.EXTRA_ASPECT_RATIO_Y, 1);
            options.putInt(UCrop.EXTRA_MAX_SIZE_X, 1024);
            options.putInt(UCrop.EXTRA_MAX_SIZE_Y, 1024);
            // The crop intent is built by hand: input and output Uris plus the options go into one
            // extras bundle, and UCropActivity is started under UCrop.REQUEST_CROP, which the next
            // branch handles.
            Intent uCrop = new Intent();
            Bundle bundle = new Bundle();
            bundle.putParcelable(UCrop.EXTRA_INPUT_URI, inputUri);
            bundle.putParcelable(UCrop.EXTRA_OUTPUT_URI, outputUri);
            bundle.putAll(options);
            uCrop.setClass(this, UCropActivity.class);
            uCrop.putExtras(bundle);
            startActivityForResult(uCrop, UCrop.REQUEST_CROP);
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // cropped picture: upload it
            if (resultCode != RESULT_OK || data == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
                return;
            }
            // The crop reply carries the output Uri it wrote; it is kept in the outputUri field
            // and then read as a file path for the upload.
            this.outputUri = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
            // callbackSuccess or callbackError hides this view again.
            loadingView.setVisibility(View.VISIBLE);
            Uri uri = this.outputUri;
            // Reloads from AppSession.profilePictureUrl, so it shows whatever URL the session
            // holds when it runs, then hides the overlay. Both callbacks are handed to
            // ProfilePictureUploadCallback, which decides which one runs.
            final Runnable callbackSuccess = new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RequestCreator picasso = Picasso.get().load(AppSession.getInstance().profilePictureUrl);
                            picasso.placeholder(R.mipmap.blank_profile_picture);
                            picasso.into(profilePicture, null);
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                }
            };
            final Runnable callbackError = new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_upload_error), Toast.LENGTH_LONG).show();
                }
            };
            // The upload URL is the configured base URL followed by /user/profile-picture.
            HttpUrl url = HttpUrl.get(ApiConfig.getBaseUrl() + "/user/profile-picture");
            File f = new File(uri.getPath());
            // The type is guessed from the extension only. For example, "photo.jpg" gives
            // "image/jpeg"; an unknown one is sent as JPEG, the crop's output format.
            String mime = URLConnection.guessContentTypeFromName(f.getName());
            // A random UUID serves as the multipart boundary; the single part is named
            // profile_picture and carries the file under its own name.
            String uuid = UUID.randomUUID().toString();
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder(uuid);
            bodyBuilder.setType(MultipartBody.FORM);
            String partFileName = f.getName();
            bodyBuilder.addFormDataPart("profile_picture", partFileName, RequestBody.create(f, MediaType.parse(mime == null ? "image/jpeg" : mime)));
            MultipartBody body = bodyBuilder.build();
            // newRequestBuilder(true) supplies the base request, on which the URL and the
            // multipart POST body are then set.
            Request.Builder builder = ApiClient.getInstance().newRequestBuilder(true);

            builder.url(url);
            builder.post(body);

            Call call = ApiClient.getInstance().httpClient.newCall(builder.build());

            // Enqueued, so onActivityResult returns at once with the loading overlay still
            // showing.
            call.enqueue(new ProfilePictureUploadCallback(this, callbackError, callbackSuccess));
        } else if (requestCode == UCrop.RESULT_ERROR) {
            // cropper reported an error
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.profile_picture_select_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps only the last name part of fileName and returns null unless the resolved file sits
     * directly in the cache directory. "photo.jpg" gives <cache>/photo.jpg; "a/b.jpg" is cut to
     * "b.jpg"; ".." resolves to the cache's parent and is refused. An IOException while resolving
     * also gives null.
     */
    private File cacheFileFor(String fileName) {
        try {
            File cacheDir = getCacheDir().getCanonicalFile();
            File file = new File(cacheDir, new File(fileName).getName()).getCanonicalFile();
            return cacheDir.equals(file.getParentFile()) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Callable from any thread, since the label is set in a Runnable posted to the main thread; it
     * shows AppSession's diamonds at the moment that Runnable runs.
     */
    public final void updateDiamondsLabel() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                diamondsLabel.setText(Integer.toString(AppSession.getInstance().diamonds));
            }
        });
    }

    /**
     * Returns a fixed name for this screen.
     */
    public static String getTag() {
        return "ProfileActivity";
    }

}
