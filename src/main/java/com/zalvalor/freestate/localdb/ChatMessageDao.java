/*
 * Three operations on chat_message, with the implementation generated by Room: list one room's
 * messages, add one and delete one by id.
 */
package com.zalvalor.freestate.localdb;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

/**
 * The chat messages waiting on the device, by room.
 */
@Dao
public interface ChatMessageDao {

    @Query("SELECT * FROM chat_message WHERE room = :room ORDER BY timestamp")
    List<ChatMessage> getAllChatData(String room);

    @Insert
    void insert(ChatMessage chatMessage);

    /**
     * Deleting an id that is not present removes nothing and does not fail.
     */
    @Query("DELETE FROM chat_message WHERE id = :id")
    void deleteChat(long id);
}
