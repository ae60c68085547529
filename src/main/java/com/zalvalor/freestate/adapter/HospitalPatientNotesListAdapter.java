package com.zalvalor.freestate.adapter;

import android.content.Context;

import com.zalvalor.freestate.interfaces.ClickEventAddRemoveValue;
import com.zalvalor.freestate.models.documents.NotesData;

import java.util.List;

/**
 * Lists a hospital patient's notes, one note text per row, as MyNotesAdapter does.
 */
public class HospitalPatientNotesListAdapter extends MyNotesAdapter {

    /**
     * The rows have no actions, so eventAddRemoveValue is not used; the notes screen passes null.
     */
    public HospitalPatientNotesListAdapter(Context context, List<NotesData> mList, ClickEventAddRemoveValue eventAddRemoveValue) {
        // Only the context and the list reach the parent, so these rows look and behave like the
        // patient's own notes.
        super(context, mList);
    }
}
