/*
 * A row of the chat_message table. Room builds it through the all-arguments constructor and reads
 * it through the getters; there are no setters, so a row is not changed after it is built. Column
 * names come from the field names, such as fileId and userId, while the JSON keys come from
 * SerializedName.
 */
package com.zalvalor.freestate.localdb;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A chat message kept on the device until it reaches the server; Gson turns it into a
 * models.ChatMessage through the same JSON keys.
 */
@Entity(tableName = "chat_message")
public class ChatMessage {

    /**
     * Passing 0 lets Room assign the next row id on insert; deleteChat removes rows by this id.
     * Gson writes it as a number, which the String id of models.ChatMessage reads as text.
     */
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("value")
    @Expose
    private String value;
    /**
     * No default here; the value is whatever the caller passes to the constructor.
     */
    @SerializedName("active")
    @Expose
    private int active;
    @SerializedName("file_id")
    @Expose
    private String fileId;
    @SerializedName("file_type")
    @Expose
    private String fileType;
    @SerializedName("room")
    @Expose
    private String room;
    /**
     * Stored as text, and the DAO sorts by it as text. For example, "9" sorts after "10", so
     * values need equal length to sort in time order.
     */
    @SerializedName("timestamp")
    @Expose
    private String timestamp;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("user_id")
    @Expose
    private String userId;
    @SerializedName("user_name")
    @Expose
    private String userName;
    @SerializedName("user_type")
    @Expose
    private String userType;

    /**
     * Room can use this constructor because every parameter name matches a field name exactly.
     */
    public ChatMessage(long id, String value, int active, String fileId, String fileType, String room, String timestamp, String type, String userId, String userName, String userType) {
        this.id = id;
        this.value = value;
        this.active = active;
        this.fileId = fileId;
        this.fileType = fileType;
        this.room = room;
        this.timestamp = timestamp;
        this.type = type;
        this.userId = userId;
        this.userName = userName;
        this.userType = userType;
    }

    public long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getActive() {
        return active;
    }

    public String getFileId() {
        return fileId;
    }

    public String getFileType() {
        return fileType;
    }

    public String getRoom() {
        return room;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserType() {
        return userType;
    }
}
