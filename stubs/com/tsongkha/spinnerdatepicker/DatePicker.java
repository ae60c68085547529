// Stand-in for the spinner date picker library's picker view: the platform DatePicker in spinner
// mode, handed to OnDateSetListener.onDateSet.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

public class DatePicker extends android.widget.DatePicker {
    public DatePicker(Context context) {
        super(context, null, 0, android.R.style.Widget_DatePicker);
    }
}
