package com.zalvalor.freestate.models.medicalhistory;

/**
 * Gson model for one lab report file of a medical history; the same file entry (id, name, created_at)
 * as DoctorsNote.
 */
public class Lab extends DoctorsNote {
}
