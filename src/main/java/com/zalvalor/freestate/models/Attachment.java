/*
 * Mutable holder for one attachment slot. type selects the document category, and hasAttachment
 * and uploading track the slot's state.
 */
package com.zalvalor.freestate.models;

/**
 * A file the patient picks or has uploaded on a form: filePath holds the file id once uploaded,
 * imagePath the local picture.
 */
public class Attachment {

    public enum Type {
        AVATAR, CCARD, CHAT, HEALTHINSURANCECARDS, IMAGES, LABS, MISC, NOTES, PASSPORT
    }

    public String imagePath;
    private Type type;
    private String fileName;
    private String filePath;
    private String fileTitle;
    private String fileSubtitle;
    /**
     * Both flags start false, so a new Attachment reports no file and no upload until they are
     * set.
     */
    private boolean hasAttachment;
    private boolean uploading;

    public Type getType() {
        return type;
    }

    /**
     * type stays null until this is called.
     */
    public void setType(Type type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    public void setFileSubtitle(String fileSubtitle) {
        this.fileSubtitle = fileSubtitle;
    }

    public boolean isHasAttachment() {
        return hasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        this.hasAttachment = hasAttachment;
    }

    public boolean isUploading() {
        return uploading;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }
}
