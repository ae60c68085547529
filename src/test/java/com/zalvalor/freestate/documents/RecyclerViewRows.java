package com.zalvalor.freestate.documents;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalor.freestate.AppDriver;

/**
 * Taps a row of a list once it is laid out.
 */
final class RecyclerViewRows {

    private RecyclerViewRows() {
    }

    static void click(RecyclerView list, int position) {
        AppDriver.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppDriver.waitUntil("the tap", () -> true);
    }
}
