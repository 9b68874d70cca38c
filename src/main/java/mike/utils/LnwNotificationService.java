/*
 * Polls a notifications endpoint with the stored login cookie, posts one summary notification for
 * entries newer than the last seen id, then reschedules itself with a randomized backoff. Each
 * start runs handleIntent, which loads preferences, takes a partial wake lock, checks for a
 * network and calls doMainWork2. The reply callback parses the list, updates msg_last_amount and
 * backoff_start, sets a repeating alarm that restarts this service, and ends in myStop, which
 * releases the wake lock and stops the service. doMainWork refreshes the cookie first and hands
 * the fetch to msgResponse, which notifies but sets no alarm.
 */
package mike.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Date;

import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class LnwNotificationService extends Service{
	int backOffStart=2;
	long backOffStartMin;
	SharedPreferences prefs;
	String lnwCookie;
	private PowerManager.WakeLock mWakeLock;
	LnwNotificationService self;
	MikeHTTPInterface msgResponse=new MikeHTTPInterface(){
		@Override
		public void onResponse(String data){
			if(data==null){
				myStop();
				return;
			}
			// The first and last character are dropped before parsing, so the body must be a JSON
			// object with exactly one wrapper character on each side.
			data=data.substring(1,data.length()-1);
			JSONArray msg=new JSONArray();
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(data);
				if(!jsonObj.isNull("success")&&jsonObj.getBoolean("success")){
					if(!jsonObj.isNull("notifications")){
						msg = jsonObj.getJSONArray("notifications");
					}
				}

				String msgString="<"+lastMsgID+">";
				int notiSize=0;
				JSONObject rowDetail;
				// Counts leading entries whose notification_id exceeds lastMsgID and stops at the
				// first that does not, treating the list as newest first; e.g. lastMsgID 10 with
				// ids 13, 12, 10, 9 gives notiSize 2.
				for(int i = 0; i < msg.length(); i++){
					rowDetail=msg.getJSONObject(i);
					int notiId=Integer.valueOf(rowDetail.getString("notification_id"));
					if(notiId<=lastMsgID)break;
					notiSize++;
					msgString+="["+notiId+"]";
				}

				// If the count equals the previous run's count, nothing is posted again, even when
				// the ids differ.
				if(prefs.getInt("msg_last_amount", 0)==notiSize){
					myStop();
					return;
				}
				prefs.edit().putInt("msg_last_amount", notiSize).commit();

				if(notiSize==0){myStop();return;}
				String[] notiMsg=new String[notiSize];
				for(int i=0;i<notiSize;i++){
					notiMsg[i]=msg.getJSONObject(i).getString("message");
				}

				Intent intent = new Intent(self, MeMessageView.class);

				Intent cancel=new Intent(self,LnwNotiCancelReceiver.class);
				cancel.setAction("notification_cancelled");
				// The cancel broadcast carries the first entry's id under last_msg_time, the same
				// key lastMsgID is loaded from.
				cancel.putExtra("last_msg_time", Long.valueOf(msg.getJSONObject(0).getString("notification_id")));
				MikeUtils.showNotification(self, 0,MikeUtils.defaultValue, "คุณมี "+notiSize+" ข้อความใหม่", notiMsg, intent,cancel);

			} catch (Exception e) {
				MikeUtils.mikeHandleError(e,"lnwNotiService : parse noti message fail "+data);
			}
			myStop();
		}
	};
	private void handleIntent(Intent intent) {
		self=this;
		prefs = getSharedPreferences(LoginPreferenceType.class.toString(),Context.MODE_PRIVATE);
		lnwCookie = prefs.getString("cookie", null);
		lastMsgID = prefs.getLong("last_msg_time", 0);
		if(lnwCookie==null){
			setCookieNull();
			myStop();
			return;
		}
		PowerManager pm=(PowerManager) getSystemService(Context.POWER_SERVICE);

		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();

		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myWake");
		if (mWakeLock != null && !mWakeLock.isHeld()) {
			mWakeLock.acquire();
			// With no active network the run ends here; myStop releases the wake lock just taken.
			if(((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()==null){
				myStop();
				return;
			}

			try{
				doMainWork2();
			}catch(Exception e){
				if (mWakeLock != null && mWakeLock.isHeld())
					mWakeLock.release();
			}
		}
	}
	private void setCookieNull(){
		int fails=prefs.getInt("noti_fails", -1);
		// Each call lowers noti_fails by one and removes the cookie once it reaches zero or below;
		// after a refresh stores 5, the fifth call clears it, while a missing counter (-1) clears
		// it on the first call.
		if(--fails<=0){
			prefs.edit().putString("cookie", null).putInt("noti_fails", fails).commit();
		}else{
			prefs.edit().putInt("noti_fails", fails).commit();
		}
	}
	private void myStop(){
		stopMyWakeLock();
		stopSelf();
	}
	long lastMsgID;
	private void doMainWork2(){
		backOffStartMin=prefs.getLong("backoff_start", backOffStart);
		// A stored interval below 2 is reset to 6 minutes (backOffStart*3).
		if(backOffStartMin<backOffStart)backOffStartMin=backOffStart*3;
		String msgApi="https://msg.example/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs="+lnwCookie;
		new mikeHTTP(new MikeHTTPInterface(){
			@Override
			public void onResponse(String data){
				super.onResponse(data);
				// Null or a reply of two characters or fewer leaves no body after stripping, so
				// the run ends without setting a new alarm.
				if(data==null||data.length()<=2||backOffStartMin==0){
					myStop();
					return;
				}
				data=data.substring(1,data.length()-1);
				JSONArray msg=new JSONArray();
				JSONObject jsonObj;
				try {
					jsonObj = new JSONObject(data);
					if(!jsonObj.isNull("success")&&jsonObj.getBoolean("success")){
						if(!jsonObj.isNull("notifications")){
							msg = jsonObj.getJSONArray("notifications");
						}
					}
					int notiSize=0;
					JSONObject rowDetail;
					for(int i = 0; i < msg.length(); i++){
						rowDetail=msg.getJSONObject(i);
						int notiId=Integer.valueOf(rowDetail.getString("notification_id"));
						if(notiId<=lastMsgID)break;
						notiSize++;
					}

					// New messages reset the interval to 2 minutes; otherwise it doubles up to a
					// cap of 60, e.g. 2, 4, 8, 16, 32, 60, 60. The result is saved as
					// backoff_start for the next run.
					long nextTime=backOffStartMin;
					if(prefs.getInt("msg_last_amount", 0)!=notiSize){
						prefs.edit().putInt("msg_last_amount", notiSize).commit();
						if(notiSize>0){
							String[] notiMsg=new String[notiSize];
							for(int i=0;i<notiSize;i++){
								notiMsg[i]=msg.getJSONObject(i).getString("message");
							}
							Intent intent = new Intent(self, MeMessageView.class);
							Intent cancel=new Intent(self,LnwNotiCancelReceiver.class);
							cancel.setAction("notification_cancelled");
							cancel.putExtra("last_msg_time", Long.valueOf(msg.getJSONObject(0).getString("notification_id")));
							MikeUtils.showNotification(self, 0,MikeUtils.defaultValue, "คุณมี "+notiSize+" ข้อความใหม่", notiMsg, intent,cancel);
							nextTime=backOffStart;
						}else{
							nextTime=Math.min(backOffStartMin*2, 60);
						}
					}else{
						nextTime=Math.min(backOffStartMin*2, 60);
					}
					prefs.edit().putLong("backoff_start", nextTime).commit();
					// The alarm uses a random whole number of minutes below nextTime, raised to 1
					// when it truncates to 0; e.g. nextTime 8 gives 1 to 7.
					long randNext=(long)(Math.random()*nextTime);
					if(randNext==0)randNext=1;
					Log.d("lnw","next noti "+randNext+" from "+nextTime);
					updateAlertManager(randNext);
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e,"lnwNotiService : parse noti message fail "+data);
				}
				myStop();
			}
		}).execute(msgApi);
	}
	/**
	 * The PendingIntent matches any earlier one for this service, so cancel drops the old schedule
	 * before the new repeating one is set. ELAPSED_REALTIME does not wake the device; e.g. 5
	 * minutes first fires 300000 ms from now, then about every 300000 ms.
	 */
	private void updateAlertManager(long minutes){
		AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(self, LnwNotificationService.class);

		PendingIntent pending = PendingIntent.getService(self, 0, intent,0);
		alarmManager.cancel(pending);
		if(minutes>0){
			long now = SystemClock.elapsedRealtime();
			long milS=minutes*60*1000;
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,now + milS, milS, pending);

		}
	}
	/**
	 * Swaps the stored cookie for a new one, saves it with the current time and resets noti_fails
	 * to 5, then fetches through msgResponse; a rejected reply or parse error counts a failure via
	 * setCookieNull.
	 */
	private void doMainWork(){
		String updateApi="https://accounts.example/2/ios/update?data="+lnwCookie+"&ajaxtime="+(new Date()).getTime()+"&account_version=1957";
		new mikeHTTP(new MikeHTTPInterface(){
			@Override
			public void onResponse(String data){
				try{
					if(data==null){
						Log.d("lnw","lnwNotiService : update lnw cookie fail [data null]");
						return;
					}
					JSONObject accData = new JSONObject(data);
					if(!accData.isNull("success")&&accData.getBoolean("success")){
						lnwCookie = accData.getString("cookie");
						// onDestroy clears prefs, so a reply arriving after the service is
						// destroyed returns here without saving.
						if(prefs==null)return;
						prefs.edit().putString("cookie", lnwCookie).putLong("cookie_time", (new Date()).getTime()).putInt("noti_fails", 5).commit();
						String msgApi="https://msg.example/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs="+lnwCookie;
						new mikeHTTP(msgResponse).execute(msgApi);

					}
					else{
						Log.d("lnw","lnwNotiService : update lnw cookie fail > "+data);
						setCookieNull();
						myStop();
					}
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e,"lnwNotiService : update lnw cookie fail "+data);
					setCookieNull();
					myStop();
				}

			}
		}).execute(updateApi);
	}
	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);

	}
	/**
	 * Overriding onStartCommand without super keeps the framework from also calling onStart, so
	 * handleIntent runs once per start; START_NOT_STICKY means a killed service is not recreated
	 * until started again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopMyWakeLock(){

		if (mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			mWakeLock=null;
		}else mWakeLock=null;
	}
	@Override
	public void onDestroy() {
		stopMyWakeLock();
		lnwCookie=null;
		prefs=null;
		self=null;
		super.onDestroy();
	}

}
