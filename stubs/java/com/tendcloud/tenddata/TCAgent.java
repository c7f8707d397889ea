package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata.TCAgent), which no registry serves. Events go
 * to the log instead of the analytics service.
 */
public class TCAgent {

    public static void onEvent(Context context, String eventId, String label) {
        Log.d("TCAgent", eventId + ": " + label);
    }
}
