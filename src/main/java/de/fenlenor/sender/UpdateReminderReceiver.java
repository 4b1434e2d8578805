package de.fenlenor.sender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Shows the update reminder once the week that the pilot asked for has passed. */
public final class UpdateReminderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        AppUpdates.remindIfDue(context);
    }
}
