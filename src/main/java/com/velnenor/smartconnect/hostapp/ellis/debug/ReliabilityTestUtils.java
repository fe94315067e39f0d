package com.velnenor.smartconnect.hostapp.ellis.debug;

import android.content.Context;
import android.content.Intent;

/**
 * Class holding the utils needed for the reliability test app.
 */
public final class ReliabilityTestUtils {

    /**
     * Constants for broadcast messages.
     */
    public static final String ACTION_CONNECTION_CHANGE = "com.velnenor.smartconnect." +
            "hostapp.ellis.action.connection_change";

    /**
     * Extras for broadcast messages.
     */
    public static final String EXTRA_CONNECTION_STATE = "connect_state";
    /**
     * Extra for the new connection status.
     */
    public static final String EXTRA_CONNECTION_STATUS = "connection_status";

    /**
     * Private and empty, and with a name unlike the class it is not a constructor, so the default
     * constructor still exists.
     */
    private void ReliabilityTestConstants() {

    }

    /**
     * Sends a broadcast with the new connected state.
     * @param state New connection state.
     * @param connectionStatus the connection status.
     */
    public static void sendConnectChange(Context context, int state, int connectionStatus) {

        // The broadcast is implicit with no target package or permission, so any receiver
        // registered for this action gets it.
        Intent intent = new Intent();
        intent.setAction(ACTION_CONNECTION_CHANGE);
        intent.putExtra(EXTRA_CONNECTION_STATE, state);
        intent.putExtra(EXTRA_CONNECTION_STATUS, connectionStatus);
        context.sendBroadcast(intent);
    }
}
