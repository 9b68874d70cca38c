/*
 * Trampoline activity opened from a notification: it saves the intent's last_msg_time to
 * preferences when it is newer than the stored value, then opens the url extra with ACTION_VIEW
 * and finishes without showing anything.
 */
package mike.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import lnw.lnwshoplib.datatype.LoginPreferenceType;

public class LnwNotiRedirectService extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		long preLastTime=getSharedPreferences(LoginPreferenceType.class.toString(),Context.MODE_PRIVATE).getLong("last_msg_time", 0);
		long newLastTime=getIntent().getLongExtra("last_msg_time",0);
		// Only a larger value is written, so the stored value never moves backwards.
		if(newLastTime>preLastTime){
			getSharedPreferences(LoginPreferenceType.class.toString(),Context.MODE_PRIVATE).edit().putLong("last_msg_time", newLastTime).commit();
		}
		String url=getIntent().getStringExtra("url");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
		finish();
	}
}
