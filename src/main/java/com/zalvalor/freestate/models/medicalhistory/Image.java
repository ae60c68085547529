package com.zalvalor.freestate.models.medicalhistory;

/**
 * Gson model for one image file of a medical history; the same file entry (id, name, created_at)
 * as DoctorsNote.
 */
public class Image extends DoctorsNote {
}
