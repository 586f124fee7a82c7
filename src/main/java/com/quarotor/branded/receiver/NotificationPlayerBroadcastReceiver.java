/*
 * Turns the lock-screen player notification's stop and play broadcasts into stop and play commands
 * for the live stream service, and logs each one as a streaming player event from the "lock
 * screen".
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null
                || intent == null) {
            return;
        }

        if (intent.getAction().equals("com.quarotor.nin929.BROADCAST_PLAYER_STOP")) {
            Intent stopPlayerIntent = new Intent(context, StreamService.class);
            stopPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_STOP");
            // Android expects a service started through startForegroundService to call
            // startForeground soon after, so StreamService must do that while handling this
            // action.
            ContextCompat.startForegroundService(context,stopPlayerIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause","lock screen",context);
        } else if (intent.getAction().equals("com.quarotor.nin929.BROADCAST_PLAYER_PLAY")) {
            Intent playPlayerIntent = new Intent(context, StreamService.class);
            playPlayerIntent.setAction("com.quarotor.nin929.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context,playPlayerIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play","lock screen",context);
        }
    }
}
