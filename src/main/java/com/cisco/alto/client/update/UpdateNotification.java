/*
 * Posts a status-bar notification that opens UPDATE_URL with an ACTION_VIEW intent when tapped,
 * and removes itself once tapped.
 */
package com.cisco.alto.client.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cisco.alto.common.Util;
import com.cisco.proximity.client.R;
import com.cisco.splunk.Log;

public final class UpdateNotification {

    private UpdateNotification() {
    }

    public static void showNotification(Context context) {
        Util.notNull(context);

        Notification.Builder builder = new Notification.Builder(context);

        builder.setSmallIcon(R.drawable.small_proximity_icon_white);
        builder.setTicker(context.getText(R.string.update_ticker));
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getString(R.string.update_title));
        builder.setContentText(context.getString(R.string.update_text));

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(UpdateManager.UPDATE_URL);
        // Request code 0 and no flags; the intent only carries the view action and URL.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);
        builder.setContentIntent(pendingIntent);

        builder.setAutoCancel(true);

        Log.d("Alto UpdateNotification", "Showing update notification dialog");

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 1, so repeated calls replace the earlier update notification rather than
        // stacking new ones.
        nm.notify(1, builder.build());
    }

}
