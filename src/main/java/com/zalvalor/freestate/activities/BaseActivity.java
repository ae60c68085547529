/*
 * Shared base for the app's screens, giving each one a Calligraphy-wrapped context, a reusable
 * progress dialog, plain alert dialogs and keyboard hiding. addBar builds two overlay bars on the
 * content frame when they are first needed, then keeps and reuses them. The top banner takes its
 * text and color from dataSingleton's banner status. The bottom bar rejoins an ongoing call whose
 * details the singleton holds. updateBanner and updateExistingCallBanner post their work to the UI
 * thread, so any thread may call them. The notification permission check and the shortcut to the
 * system notification settings live here as well.
 */
package com.zalvalor.freestate.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.singleton.dataSingleton;
import com.zalvalor.freestate.utils.GlobalDialogAlert;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base of the app's screens: the progress indicator, simple dialogs, the keyboard, and the
 * connection and ongoing-call banners that dataSingleton pushes to the registered screens.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Dialog from the last showIndicator call, kept so hideIndicator can dismiss it and a repeat
     * showIndicator can see it is already up.
     */
    ProgressDialog prog;
    /**
     * Top status bar, built on the first showBannerWithStatus call and afterwards only retexted,
     * shown or hidden.
     */
    private TextView banner;
    /**
     * Bottom rejoin bar, built on the first updateExistingCallBanner(true) call.
     */
    private TextView existingCallBanner;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any view is inflated, so the Calligraphy fonts apply to
        // every view this screen makes.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /*
     * Shows one blocking progress dialog; a second call while it shows keeps the first */
    public void showIndicator() {
        if (prog != null && prog.isShowing()) {
            return;
        }
        try {
            // If show throws, the exception is only logged, prog keeps its earlier value and the
            // screen carries on.
            prog = ProgressDialog.show(this, null, "Loading...");
            prog.setCancelable(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog was shown or it is already gone, so callbacks may call it on
     * every path.
     */
    public void hideIndicator() {
        if (prog != null && prog.isShowing()) {
            prog.dismiss();
        }
    }

    /**
     * Shows me centered in a non-cancelable dialog whose single OK button only closes it.
     */
    public void simpleDialog(String me) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(me).setCancelable(
                false).setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(
                        DialogInterface dialog, int id) {

                }
            });
        AlertDialog alert = builder.create();

        alert.show();
        // The message view exists only once the dialog is shown, which is why the centering comes
        // after alert.show().
        TextView messageText = (TextView) alert.findViewById(android.R.id.message);
        if(messageText !=null)
            messageText.setGravity(Gravity.CENTER);
        Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.black));
        Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Hands this screen to the shared GlobalDialogAlert instance as the dialog's context.
     */
    public void dialogAlertSuccess(String title) {
        GlobalDialogAlert.getInstance().dialogAlertSuccess(this, title);
    }

    public void hideKeyboard() {
        // When nothing has focus, the decor view's window token is used, so the keyboard of this
        // window is still hidden.
        View view = getCurrentFocus() != null ? getCurrentFocus() : getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /*
     * Called from the realtime client's threads, so the views change on the UI thread */
    public void updateBanner() {
        // The singleton is read inside the posted block, so the bar reflects its state when the UI
        // thread runs, not when the call was made.
        runOnUiThread(() -> {
            // hideBanner wins over any status, and status None means there is nothing to show.
            if (dataSingleton.getInstance().hideBanner || dataSingleton.getInstance().currentBannerStatus == dataSingleton.BannerStatus.None) {
                hideBanner();
            } else {
                showBannerWithStatus();
            }
        });
    }

    public void hideBanner() {
        if (banner != null) {
            banner.setVisibility(View.GONE);
        }
    }

    public void showBannerWithStatus() {
        // Built lazily, so screens that never get a status carry no extra view.
        if (banner == null) {
            banner = addBar(Gravity.TOP);
        }
        dataSingleton singleton = dataSingleton.getInstance();
        // Title on the first line, message on the second.
        banner.setText(singleton.getBannerStatusTitle() + "\n" + singleton.getBannerStatusMessage());
        // The singleton's hex must be a string Color.parseColor accepts, such as "#RRGGBB".
        banner.setBackgroundColor(Color.parseColor(singleton.getStatusBannerBackgroundHex()));
        banner.setVisibility(View.VISIBLE);
        // "Connected" is a passing notice: left up, the bar would cover the screen's header for good
        if (singleton.currentBannerStatus == dataSingleton.BannerStatus.Connected) {
            // The status is checked again after 3000 ms; if it changed in the meantime, the bar
            // stays up with the newer text.
            banner.postDelayed(() -> {
                if (dataSingleton.getInstance().currentBannerStatus == dataSingleton.BannerStatus.Connected) {
                    hideBanner();
                }
            }, 3000);
        }
    }

    /*
     * A bar at the bottom that rejoins the call dataSingleton found still going */
    public void updateExistingCallBanner(boolean isTrue) {
        runOnUiThread(() -> {
            // false only hides a bar that already exists and never creates one.
            if (!isTrue) {
                if (existingCallBanner != null) {
                    existingCallBanner.setVisibility(View.GONE);
                }
                return;
            }
            // Built once, so later calls only show it again and keep the same click handler.
            if (existingCallBanner == null) {
                existingCallBanner = addBar(Gravity.BOTTOM);
                existingCallBanner.setBackgroundColor(Color.parseColor("#49BB7B"));
                existingCallBanner.setText(R.string.join_ongoing_call);
                existingCallBanner.setOnClickListener(v -> {
                    dataSingleton singleton = dataSingleton.getInstance();
                    // The found call's video id and timestamp are copied into the current call
                    // fields before startVideoChat gets the rest of its details.
                    singleton.videoId = singleton.existingCallvideoID;
                    singleton.videoTimestamp = singleton.existingCalltimestamp;
                    singleton.startVideoChat(singleton.existingCallroom, "", singleton.existingCalluid,
                            singleton.existingCallinviteToken, singleton.existingCallsessionID, singleton.existingCalltoken);
                    // The bar hides itself after one tap, and a later
                    // updateExistingCallBanner(true) shows it again.
                    v.setVisibility(View.GONE);
                });
            }
            existingCallBanner.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Adds a full-width, wrap-height bar at the given gravity to the content FrameLayout; added
     * last, it draws over the screen's own layout.
     */
    private TextView addBar(int gravity) {
        TextView bar = new TextView(this);
        bar.setGravity(Gravity.CENTER);
        bar.setTextColor(Color.WHITE);
        // Padding is in pixels, not dp.
        bar.setPadding(16, 16, 16, 16);
        ((ViewGroup) findViewById(android.R.id.content)).addView(bar,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        return bar;
    }

    public boolean hasNotificationPermissions() {
        // Before Android 13 (TIRAMISU) posting notifications needs no runtime permission, so the
        // result is true; from 13 on, POST_NOTIFICATIONS must be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public void dialogNotificationSettings() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.enable_notifications)
                .setPositiveButton("Settings", (dialog, which) -> {
                    // Opens this app's page in the system notification settings; Cancel only
                    // closes the dialog.
                    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
