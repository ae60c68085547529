package com.zalvalor.freestate.models.medicalhistory;

/**
 * Gson model for one other document file of a medical history; the same file entry (id, name,
 * created_at) as DoctorsNote.
 */
public class Misc extends DoctorsNote {
}
