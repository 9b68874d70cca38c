/*
 * On a broadcast, sets the stored unread count to 0 and saves the notification id carried in the
 * "last_msg_time" extra. The notification job reads that preference as the newest id already seen.
 */
package mike.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import lnw.lnwshoplib.datatype.LoginPreferenceType;

public class LnwNotiCancelReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the user clears the notification

            SharedPreferences prefs = context.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
            prefs.edit().putInt("msg_last_amount",0).commit();
            // With no extra present, 0 is stored, so no earlier notification counts as seen.
            long latestTime = intent.getLongExtra("last_msg_time", 0);
            prefs.edit().putLong("last_msg_time",latestTime).commit();
        }
}
