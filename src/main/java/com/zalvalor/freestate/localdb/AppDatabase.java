/*
 * Room database holding the chat_message table, handed out as one process-wide instance.
 * getInstance uses double-checked locking, and volatile makes the built instance visible to every
 * thread. The single-thread executor runs submitted database work in order.
 */
package com.zalvalor.freestate.localdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's local database; its queries run on databaseWriteExecutor, off the main thread.
 */
@Database(entities = {ChatMessage.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static volatile AppDatabase instance;
    public static final ExecutorService databaseWriteExecutor = Executors.newSingleThreadExecutor();

    public abstract ChatMessageDao chatMessageDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Uses the application context so the singleton does not keep an Activity
                    // alive.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "freestate.db").build();
                }
            }
        }
        return instance;
    }
}
