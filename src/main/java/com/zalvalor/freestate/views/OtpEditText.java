package com.zalvalor.freestate.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The field for the code sent to delete the account.
 */
public class OtpEditText extends AppCompatEditText {

    /**
     * Only the layout-inflation constructor exists, so this cannot be built from a context alone.
     */
    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
