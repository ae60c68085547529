/*
 * Keeps at most one full-screen progress dialog, with an animated GIF and a message, in a static
 * field. A show call while one is visible does nothing. dismissProgressDialog closes the dialog
 * and clears the field, so the next show call builds a new dialog with its own context.
 */
package com.zalvalor.freestate.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.bumptech.glide.Glide;

public class ProgressDialogUtil {

    /**
     * The static field holds the Context of the last caller until the dialog is dismissed through
     * dismissProgressDialog.
     */
    private static Dialog progressDialog;
    public static void showProgressDialog(Context context, String message) {
        boolean isShowing = progressDialog != null && progressDialog.isShowing();
        if (isShowing) {
            return;
        }
        progressDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.dialog_progress);
        // The user can cancel with back, which leaves the field set but not showing; the next show
        // call then replaces it.
        progressDialog.setCancelable(true);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageView gifImageView = progressDialog.findViewById(R.id.progress_gif);
        Glide.with(context)
                .asGif()
                .load(R.drawable.img_progress)
                .into(gifImageView);
        TextView progressText = progressDialog.findViewById(R.id.progress_text);
        progressText.setText(message);
        // Wrap-content sizing is applied after the content is set, so the window shrinks to fit
        // the GIF and text.
        progressDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        progressDialog.show();
    }
    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
