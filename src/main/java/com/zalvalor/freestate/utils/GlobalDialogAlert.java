/*
 * Shows alert dialogs built from one custom layout, with an optional icon, a title and one or two
 * buttons whose clicks are reported through a GlobalDialogAlertClickEvent. A single shared
 * instance stores the listener, context, type tag, payload, button texts and icon from the latest
 * public call. Button handlers read those fields when pressed, not when built, so a new call
 * changes what dialogs still on screen will report. Callers first invoke a globalDialogAlert
 * method to fill that state; dialogShow and the one-argument dialogAlertSuccess then reuse it
 * without receiving a context.
 */
package com.zalvalor.freestate.utils;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.interfaces.GlobalDialogAlertClickEvent;

import java.util.Objects;

public class GlobalDialogAlert {
    /**
     * Created eagerly when the class loads; every caller shares it and therefore shares every
     * field below.
     */
    private static final GlobalDialogAlert Instance = new GlobalDialogAlert();
    /**
     * Read inside the click handlers at click time, so a later call swaps the target for dialogs
     * already showing.
     */
    GlobalDialogAlertClickEvent dialogAlertClickEvent;
    /**
     * Context each new Dialog is built with; assigned only by the public setter methods and
     * dialogAlertSuccess(Context, String).
     */
    private Context mContext;
    /**
     * Set to true when a non-empty button text arrives and never cleared in this class, so values
     * from earlier calls carry into dialogShow.
     */
    private boolean isPositiveButton, isNegativeButton;
    private String title, strPositiveButton, strNegativeButton, mType;
    /**
     * Payload handed back unchanged to the click callbacks together with mType and a fixed 0.
     */
    private Object mObject;
    /**
     * Drawable resource for the status icon, stored so dialogShow can draw it again.
     */
    private int resId;

    /*
     * {return singleton object for instance}*/
    public static GlobalDialogAlert getInstance() {
        return Instance;
    }

    /*
     * show Global Dialog alert with icon and two buttons*/
    public void globalDialogAlert(GlobalDialogAlertClickEvent dialogAlertClickEvent, Context mContext, String mType, String title, String strPositiveButton, String strNegativeButton, Object object, int resId) {
        this.dialogAlertClickEvent = dialogAlertClickEvent;
        this.mContext = mContext;
        this.title = title;
        this.mObject = object;
        this.mType = mType;
        this.strPositiveButton = strPositiveButton;
        this.strNegativeButton = strNegativeButton;
        this.resId = resId;

        // An empty or null text leaves the flag as it was, and dialogAlert then keeps the layout's
        // own button label.
        if (!TextUtils.isEmpty(strPositiveButton)) {
            isPositiveButton = true;
        }
        if (!TextUtils.isEmpty(strNegativeButton)) {
            isNegativeButton = true;
        }
        // Passes the stored fields, which at this point equal the arguments just received.
        dialogAlert(title, this.strPositiveButton, this.strNegativeButton, resId);

    }

    /*
     * show Global Dialog alert with icon, keeping the previously set negative button text*/
    public void globalDialogAlert(GlobalDialogAlertClickEvent dialogAlertClickEvent, Context mContext, String mType, String title, String strPositiveButton, Object object, int resId) {
        this.dialogAlertClickEvent = dialogAlertClickEvent;
        this.mContext = mContext;
        this.title = title;
        this.mObject = object;
        this.mType = mType;
        this.strPositiveButton = strPositiveButton;
        // The negative button is forced on while its text comes from strNegativeButton as an
        // earlier call left it; if none was set the field is null and the layout's default cancel
        // label shows.
        this.isNegativeButton = true;
        this.resId = resId;

        if (!TextUtils.isEmpty(strPositiveButton)) {
            isPositiveButton = true;
        }
        dialogAlert(title, this.strPositiveButton, strNegativeButton, resId);
    }

    /*
     *call Global Dialog alert without icon*/
    public void globalDialogAlertWithOutIcon(GlobalDialogAlertClickEvent dialogAlertClickEvent, Context mContext, String mType, String title, String strPositiveButton, String strNegativeButton, Object object) {
        this.dialogAlertClickEvent = dialogAlertClickEvent;
        this.mContext = mContext;
        this.title = title;
        this.mObject = object;
        this.mType = mType;
        this.strPositiveButton = strPositiveButton;
        this.strNegativeButton = strNegativeButton;

        if (!TextUtils.isEmpty(strPositiveButton)) {
            isPositiveButton = true;
        }
        if (!TextUtils.isEmpty(strNegativeButton)) {
            isNegativeButton = true;
        }
        // Builds the two-button variant with the icon hidden; resId is not updated by this method.
        dialogAlertWithoutIcon(this.title, this.strPositiveButton, this.strNegativeButton);
    }

    /*
     *call Global Dialog alert without icon & one button*/
    public void globalDialogAlertWithOutIconOneButton(GlobalDialogAlertClickEvent dialogAlertClickEvent, Context mContext, String title, String strPositiveButton, Object object) {
        // No type argument is taken, so callbacks from this dialog carry whatever mType an earlier
        // call stored; the title is later rendered as HTML.
        this.dialogAlertClickEvent = dialogAlertClickEvent;
        this.mContext = mContext;
        this.title = title;
        this.mObject = object;
        this.mType = mType;
        this.strPositiveButton = strPositiveButton;

        if (!TextUtils.isEmpty(strPositiveButton)) {
            isPositiveButton = true;
        }
        dialogAlertWithoutIconWithOneButton(this.title, this.strPositiveButton);
    }

    /*
     * show the Global Dialog alert again with two buttons, or one if only the positive button is set*/
    public void dialogShow() {
        // Both flags give two buttons, the positive flag alone gives the one-button overload, and
        // neither shows nothing. Example: after globalDialogAlertWithOutIconOneButton with "OK",
        // only isPositiveButton is set unless an earlier call set the other, so the one-button
        // icon dialog appears with the stored resId, even though the first dialog had no icon.
        if (isPositiveButton && isNegativeButton) {
            dialogAlert(title, strPositiveButton, strNegativeButton, resId);
        } else if (isPositiveButton) {
            dialogAlert(title, strPositiveButton, resId);
        }
    }

    /*
     * show Global Dialog alert with icon and two buttons*/
    public void dialogAlert(String title, String strPositive, String strNegative, int resId) {

        // Each call builds a new Dialog from the stored context; nothing tracks or dismisses
        // dialogs already showing.
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        ImageView imgStatus = dialog.findViewById(R.id.imgStatus);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTextColor(mContext.getColor(R.color.black_3));
        tvTitle.setText(title);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // Made visible explicitly because the same layout also serves the one-button variants,
        // which hide it.
        btnCancel.setVisibility(View.VISIBLE);

        // Empty or null texts keep the labels defined in the layout.
        if (!TextUtils.isEmpty(strPositive)) {
            btnOk.setText(strPositive);
        }
        if (!TextUtils.isEmpty(strNegative)) {
            btnCancel.setText(strNegative);
        }

        imgStatus.setImageResource(resId);

        // Dismisses first, then reports mType, a fixed 0 and mObject as read from the fields at
        // click time.
        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickPosValue(mType, 0, mObject);
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickNegativeValue(mType, 0, mObject);
        });

        // Copies the window's current attributes so only width and height change; applied after
        // show, the dialog spans the screen width and wraps its content height.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        // The dialog ends up cancelable, so a back press closes it without calling either
        // listener, since no cancel listener is set.
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * show Global Dialog alert with icon and one button*/
    public void dialogAlert(String title, String strPositive, int resId) {

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        ImageView imgStatus = dialog.findViewById(R.id.imgStatus);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTextColor(mContext.getColor(R.color.black_3));
        tvTitle.setText(title);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        // Cancel is hidden, so the listener attached below fires only if something makes the
        // button visible again.
        btnCancel.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(strPositive)) {
            btnOk.setText(strPositive);
        }

        imgStatus.setImageResource(resId);

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickPosValue(mType, 0, mObject);
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickNegativeValue(mType, 0, mObject);
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /*
     * show Global Dialog alert for success only, on the given screen */
    public void dialogAlertSuccess(Context context, String title) {
        // Stores the context so later calls without a context, including the one-argument
        // overload, reuse it.
        this.mContext = context;
        dialogAlertSuccess(title);
    }

    /*
     * show Global Dialog alert for success only */
    public void dialogAlertSuccess(String title) {

        // Uses whatever mContext the last call left; if no context has been stored yet, null
        // reaches the Dialog constructor.
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        // The icon view is left untouched, so the layout's own image stays in place.
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTextColor(mContext.getColor(R.color.black_3));

        tvTitle.setText(title);
        Button btnOk = dialog.findViewById(R.id.btnOk);
        // OK only dismisses and no listener is notified; the cancel button keeps the layout's
        // visibility and gets no click handler.
        btnOk.setOnClickListener(v -> dialog.dismiss());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);

    }

    /*
     * show Global Dialog alert with two buttons and no icon*/
    private void dialogAlertWithoutIcon(String title, String strPositive, String strNegative) {

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        ImageView imgStatus = dialog.findViewById(R.id.imgStatus);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvTitle.setTextColor(mContext.getColor(R.color.black_3));
        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(strPositive)) {
            btnOk.setText(strPositive);
        }
        if (!TextUtils.isEmpty(strNegative)) {
            btnCancel.setText(strNegative);
        }

        // The icon is hidden rather than set, so this variant never uses resId.
        imgStatus.setVisibility(View.GONE);

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickPosValue(mType, 0, mObject);
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickNegativeValue(mType, 0, mObject);
        });


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);
    }

    /*
     * show Global Dialog alert without icon, with only one button and an HTML title */

    private void dialogAlertWithoutIconWithOneButton(String title, String strPositive) {

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog_success);

        ImageView imgStatus = dialog.findViewById(R.id.imgStatus);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setTextColor(mContext.getColor(R.color.black_3));
        // The title goes through GlobalMethods.setHTMLText instead of setText, unlike the other
        // builders.
        GlobalMethods.setHTMLText(tvTitle, title);

        Button btnOk = dialog.findViewById(R.id.btnOk);
        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(strPositive)) {
            btnOk.setText(strPositive);
        }

        // No icon in this variant either; together with the hidden cancel button only the HTML
        // title and OK remain.
        imgStatus.setVisibility(View.GONE);

        btnOk.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickPosValue(mType, 0, mObject);
        });

        btnCancel.setOnClickListener(v -> {
            dialog.dismiss();
            dialogAlertClickEvent.onClickNegativeValue(mType, 0, mObject);
        });


        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.show();
        dialog.setCancelable(true);
        dialog.getWindow().setAttributes(layoutParams);

    }


}
