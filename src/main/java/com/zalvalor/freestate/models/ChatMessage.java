/*
 * Gson model for a server chat message. Every field carries Expose, so a Gson built to skip fields
 * without Expose still reads and writes all of them. Every value except active is a String,
 * including id and timestamp. Gson creates it through the implicit no-argument constructor, so the
 * field initialisers run before the JSON values are applied.
 */
package com.zalvalor.freestate.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model for one chat message. timeformatted and hourformatted are empty until the app fills them;
 * active is 1 unless the message says otherwise.
 */
public class ChatMessage {

    /**
     * A String here but a long in the local entity. Gson reads a numeric id as text, so 42 becomes
     * "42".
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * Has only a setter here, so callers never read the timestamp back from this model.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("timeformatted")
    @Expose
    private String timeformatted = "";
    @SerializedName("hourformatted")
    @Expose
    private String hourformatted = "";
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("user_type")
    @Expose
    private String userType;
    @SerializedName("file_id")
    @Expose
    private String fileId;
    @SerializedName("file_type")
    @Expose
    private String fileType;
    @SerializedName("room")
    @Expose
    private String room;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("active")
    @Expose
    private int active = 1;
    /**
     * There is no setter, so only Gson fills this field, and it is null when the key is absent.
     */
    @SerializedName("read_status")
    @Expose
    private String readStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeformatted() {
        return timeformatted;
    }

    public void setTimeformatted(String timeformatted) {
        this.timeformatted = timeformatted;
    }

    public String getHourformatted() {
        return hourformatted;
    }

    public void setHourformatted(String hourformatted) {
        this.hourformatted = hourformatted;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getReadStatus() {
        return readStatus;
    }
}
