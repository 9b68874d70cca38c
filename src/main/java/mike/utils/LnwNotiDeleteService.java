/*
 * A screen-less activity that resets the stored unread count to 0, saves the "last_msg_time" extra
 * in the login preferences, and finishes at once.
 */
package mike.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import lnw.lnwshoplib.datatype.LoginPreferenceType;

public class LnwNotiDeleteService extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset pref

        SharedPreferences prefs = getSharedPreferences(LoginPreferenceType.class.toString(), MODE_PRIVATE);
        prefs.edit().putInt("msg_last_amount",0).commit();

        // With no extra present, 0 is stored as the last seen value.
        int latestTime = getIntent().getIntExtra("last_msg_time", 0);
        prefs.edit().putLong("last_msg_time",latestTime).commit();

        finish();
    }

}
