package com.zalvalor.freestate.documents;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.AppDriver;

/**
 * A row of a list once it is laid out, and tapping it.
 */
final class RecyclerViewRows {

    private RecyclerViewRows() {
    }

    static void click(RecyclerView list, int position) {
        row(list, position).performClick();
        // Always true; the wait only lets the work the tap queued run before returning.
        AppDriver.waitUntil("the tap", () -> true);
    }

    static View row(RecyclerView list, int position) {
        // A row exists only once the list has bound it, so it is waited for.
        AppDriver.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
