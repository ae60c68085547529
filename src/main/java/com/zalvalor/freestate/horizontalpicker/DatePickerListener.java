package com.zalvalor.freestate.horizontalpicker;

import org.joda.time.DateTime;

/**
 * Told of the day chosen in a HorizontalPicker, at the start of that day.
 */
public interface DatePickerListener {
    /**
     * Also called for a day past the strip's last view. No day is highlighted then.
     */
    void onDateSelected(DateTime dateSelected);
}
