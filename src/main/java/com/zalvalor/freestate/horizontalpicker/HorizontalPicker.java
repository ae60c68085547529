/*
 * Builds a row of 90 tappable day cells inside a HorizontalScrollView, starting at first, which is
 * today at midnight on creation. The constructor adds no days, so init must be called once the
 * view is set up. setDate moves the start earlier when needed and highlights only the chosen day's
 * cell. It then scrolls to that cell shifted by offset and notifies the listener. The colours are
 * read on each setDate call.
 */
package com.zalvalor.freestate.horizontalpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * A horizontal strip of days from today on; the day tapped or set is shown selected and handed to
 * the listener. Each day's view is tagged with its date as yyyy-MM-dd.
 */
public class HorizontalPicker extends LinearLayout {

    private static final int DAYS = 90;

    private final LinearLayout days;
    private DatePickerListener listener;
    private int selectedColor = Color.BLUE;
    private int selectedTextColor = Color.WHITE;
    private int offset;
    /**
     * The start of the strip; only setDate changes it, and only to an earlier day.
     */
    private DateTime first = new DateTime().withTimeAtStartOfDay();

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        days = new LinearLayout(context);
        scroll.addView(days);
        addView(scroll);
    }

    public HorizontalPicker setListener(DatePickerListener listener) {
        this.listener = listener;
        return this;
    }

    public HorizontalPicker setDateSelectedColor(int color) {
        selectedColor = color;
        return this;
    }

    public HorizontalPicker setDateSelectedTextColor(int color) {
        selectedTextColor = color;
        return this;
    }

    public HorizontalPicker showTodayButton(boolean show) {
        return this;
    }

    public void init() {
        days.removeAllViews();
        for (int i = 0; i < DAYS; i++) {
            DateTime day = first.plusDays(i);
            TextView item = new TextView(getContext());
            item.setGravity(Gravity.CENTER);
            item.setPadding(24, 16, 24, 16);
            // The cell shows three lines: short weekday, day of month and short month name.
            item.setText(day.dayOfWeek().getAsShortText() + "\n" + day.getDayOfMonth() + "\n" + day.monthOfYear().getAsShortText());
            item.setTag(day.toString("yyyy-MM-dd"));
            // The lambda captures this cell's own day, so a tap calls setDate with exactly that
            // date.
            item.setOnClickListener(v -> setDate(day));
            days.addView(item);
        }
    }

    /*
     * Moves the strip to start at the day when it lies before it */
    public void setDate(DateTime date) {
        DateTime day = date.withTimeAtStartOfDay();
        // For example, with a strip starting 10 March, setDate(5 March) moves first to 5 March and
        // rebuilds 90 cells from there, so index becomes 0.
        if (day.isBefore(first)) {
            first = day;
            init();
        }
        // A day 90 or more days after first gives an index past the last cell. No cell is
        // highlighted and no scroll happens, yet the listener is still called.
        int index = Days.daysBetween(first, day).getDays();
        for (int i = 0; i < days.getChildCount(); i++) {
            TextView item = (TextView) days.getChildAt(i);
            item.setBackgroundColor(i == index ? selectedColor : Color.TRANSPARENT);
            item.setTextColor(i == index ? selectedTextColor : Color.DKGRAY);
        }
        if (index < days.getChildCount()) {
            // For example, index 5 with offset -2 scrolls to cell 3. The result is clamped at 0
            // here and at the last cell below.
            int position = Math.max(0, index + offset);
            // post waits until layout has run, because getLeft is 0 before the cells are measured.
            // getChildAt(0) is the HorizontalScrollView added in the constructor.
            post(() -> getChildAt(0).scrollTo(days.getChildAt(Math.min(position, days.getChildCount() - 1)).getLeft(), 0));
        }
        if (listener != null) {
            listener.onDateSelected(day);
        }
    }

    public void setOffset(int offset) {
        // The offset takes effect on the next setDate call; it does not scroll by itself.
        this.offset = offset;
    }
}
