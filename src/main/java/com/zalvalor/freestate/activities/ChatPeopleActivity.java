/*
 * Builds the chat people list from dataSingleton.chatUsers. Each user's user_id is looked up in
 * the HCP or patient presence set, chosen by user_type, to mark the user Online or Offline. The
 * resulting labels fill a plain ListView.
 */
package com.zalvalor.freestate.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.singleton.dataSingleton;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The people of a chat room (extra "room"), from the users the chat screen loaded, each marked
 * online when the room's presence holds them.
 */
public class ChatPeopleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_people);
        ((TextView) findViewById(R.id.head_text)).setText(getString(R.string.chat_people));
        findViewById(R.id.head_back).setOnClickListener(v -> finish());

        ArrayList<String> people = new ArrayList<>();
        for (JSONObject user : dataSingleton.getInstance().chatUsers) {
            try {
                String id = user.getString("user_id");
                // A user_type of "hcp", in any case, picks chatHCPSOnline; any other type picks
                // chatPATSOnline.
                boolean online = user.getString("user_type").equalsIgnoreCase("hcp")
                        ? dataSingleton.getInstance().chatHCPSOnline.contains(id)
                        : dataSingleton.getInstance().chatPATSOnline.contains(id);
                // Row text is record.name followed by " - Online" or " - Offline", e.g. "Name -
                // Offline".
                people.add(user.getJSONObject("record").getString("name") + " - " + (online ? "Online" : "Offline"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, people));
    }
}
