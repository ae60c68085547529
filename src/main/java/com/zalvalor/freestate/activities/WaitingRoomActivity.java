package com.zalvalor.freestate.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.fragments.WaitingRoomPromptFragment;
import com.zalvalor.freestate.singleton.dataSingleton;

/**
 * Host of the waiting room: the prompt first, then the room itself. It is registered in the
 * singleton while it lives so the connection banner reaches it.
 */
public class WaitingRoomActivity extends BaseActivity {

    public String reason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        // The singleton holds this screen so it can push the banner to it.
        dataSingleton.getInstance().waitingRoomActivity = this;
        // On a re-creation, the fragment manager restores the shown fragment itself; replacing it
        // would reset the flow to the prompt.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new WaitingRoomPromptFragment()).commit();
        }
    }

    public void replaceFragmentAddBackstack(Fragment nextFragment) {
        // Back returns to the fragment this one replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, nextFragment).addToBackStack(null).commit();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if still this screen, since a newer instance may already have registered
        // itself.
        if (dataSingleton.getInstance().waitingRoomActivity == this) {
            dataSingleton.getInstance().waitingRoomActivity = null;
        }
        super.onDestroy();
    }
}
