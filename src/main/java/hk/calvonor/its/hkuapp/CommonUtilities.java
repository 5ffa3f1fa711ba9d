package hk.calvonor.its.hkuapp;

import android.content.Context;
import android.content.Intent;

// holds various constants/utility methods related to this project
public final class CommonUtilities
{
    // tag used for Android logging
    static final String TAG = "HKUApp";
    // base url of the app backend server
    static final String SERVER_URL = "http://mobile.example/app";
    // intent action for local broadcast
    static final String DISPLAY_MESSAGE_ACTION =
            "hk.calvonor.its.hkuapp.DISPLAY_MESSAGE";
    // extra data for local broadcast (messages passed to handlers)
    static final String EXTRA_MESSAGE = "message";
    // notify activities of incoming messages
    static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text from the
        // EXTRA_MESSAGE extra; sendBroadcast returns without waiting for any receiver.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
