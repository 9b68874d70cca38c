package mike.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import java.util.Date;

import lnw.lnwshoplib.MeMessageView;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One-off job that polls the notification feed with the stored login cookie, posts a summary
 * notification for new messages, then schedules the next run itself.
 */
public class LnwNewNotificationService extends JobService {

    long lastMsgID;
    String lnwCookie;
    SharedPreferences prefs;
    JobParameters job;

    @Override
    public boolean onStartJob(JobParameters job) {
        //load cookie
        prefs = getSharedPreferences(LoginPreferenceType.class.toString(), MODE_PRIVATE);
        lnwCookie = prefs.getString("cookie", null);
        try {
            // last_msg_time is the highest notification id already shown, not a timestamp. 0 means
            // none yet.
            lastMsgID = prefs.getLong("last_msg_time", 0);
        }catch (Exception ee){
            prefs.edit().remove("last_msg_time");
        }
        // With no cookie nothing is fetched and no next run is scheduled. The fail counter still
        // goes down.
        if(lnwCookie==null){
            setCookieNull();
            return false;
        }
        this.job = job;
        // Returning true tells the dispatcher the work continues after the HTTP request; the reply
        // ends it with jobFinished.
        return doMainWork();

    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }

    private boolean doMainWork(){
        if (prefs==null)
            return false;
        // A login gives a fail budget of 5 (a missing or spent counter means a new cookie); only a
        // reply that accepts the login fills it again, so 5 failed runs in a row end polling.
        int fails = prefs.getInt("noti_fails", 0);
        prefs.edit().putLong("cookie_time",(new Date()).getTime()).putInt("noti_fails",fails > 0 ? fails : 5).commit();

        String baseUrl = "https://notify.example/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs=";
        String url = baseUrl + lnwCookie;

        Log.d("LnwNewNoti", ">>>>>>>>> " + baseUrl);

        mikeHTTP load = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String respond) {
                super.onResponse(respond);
                // The reply ends the job's background work; the rest runs on this thread, and the
                // next run is scheduled below.
                jobFinished(job, false);
                // A reply of 2 characters or less counts as no reply and uses up one try.
                if (respond != null && respond.length() > 2) {

                    if(lnwCookie==null)
                        return;

                    try {
                        // strip the JSONP wrapper
                        String respondMessage = respond.substring(2, respond.length() - 1);
                        JSONArray rows = new JSONArray();
                        JSONObject temp = new JSONObject(respondMessage);
                        if(!temp.isNull("success")) {
                            boolean loginSuccess = temp.getBoolean("success");
                            if(loginSuccess){
                               prefs.edit().putInt("noti_fails",5).commit();
                               if(!temp.isNull("notifications")) {
                                   rows = temp.getJSONArray("notifications");
                               }
                            }else{
                                // A failed login uses up one try and the next run is scheduled as
                                // below. When the budget runs out, the cookie is cleared and this
                                // run stops without rescheduling.
                                tryUntilLogout();
                                if(lnwCookie==null)
                                    return;
                            }
                        }
                        int amount = 0;
                        long newLastMsgID = 0;
                        // Rows are taken in newest-first order. Counting stops at the first id
                        // that is not newer than the stored one. For example, with stored id 40
                        // and rows 43, 42, 40, 39, the amount is 2 and the new last id is 43.
                        for(int i=0;i<rows.length();i++){
                            int notiID = Integer.valueOf(rows.getJSONObject(i).getString("notification_id"));
                            if(notiID <= lastMsgID){
                                //สิ้นสุด
                                break;
                            }
                            if(notiID>newLastMsgID){
                                newLastMsgID= notiID;
                            }
                            amount++;
                        }
                        if(amount>0){
                            prefs.edit().putInt("msg_last_amount", amount).putLong("last_msg_time", newLastMsgID).commit();
                            String message[] = new String[amount];
                            // The first amount rows are exactly the new ones, given the
                            // newest-first order above.
                            for(int i=0;i<amount;i++) {
                                message[i] = rows.getJSONObject(i).getString("message");

                            }
                            Intent intent = new Intent(LnwNewNotificationService.this, MeMessageView.class);
                            Intent cancelIntent = new Intent(LnwNewNotificationService.this, LnwNotiCancelReceiver.class);
                            cancelIntent.setAction("notification_cancelled");
                            // Row 0 is the newest id. It is given to the cancel receiver so
                            // dismissing the notification records it as seen.
                            cancelIntent.putExtra("last_msg_time",(long)Long.valueOf(rows.getJSONObject(0).getString("notification_id")));
                            MikeUtils.showNotification(LnwNewNotificationService.this,0,MikeUtils.defaultValue,"คุณมี "+amount+" ข้อความใหม่", message, intent, cancelIntent);
                            // New messages reset the interval to the shortest delay by passing no
                            // job extras.
                            LnwNewNotificationService.reScheduleWithJob(null, getApplicationContext());
                        }else{
                            Log.d("LnwNewNoti", "no new notification");
                            // Passing the job carries its currentTick forward, so the delay grows.
                            LnwNewNotificationService.reScheduleWithJob(job, getApplicationContext());
                        }
                    } catch (Exception ee) {
                        MikeUtils.mikeHandleError(ee, "lnwNotiService : parse noti message fail " + respond);
                        LnwNewNotificationService.reScheduleWithJob(job, getApplicationContext());
                    }
                } else {
                    //not respond
                    Log.d("LnwNewNoti", "no result for noti message");
                    tryUntilLogout();
                    if(lnwCookie!=null)
                        LnwNewNotificationService.reScheduleWithJob(job, getApplicationContext());
                }
            }
        });
        load.execute(url);
        return true;
    }

    public static void stopSchedule(Context cxt){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(cxt));
        dispatcher.cancel("lnw_noti");
    }

    /**
     * Replaces any pending "lnw_noti" job. currentTick starts at 4 seconds and is multiplied by 4
     * when extras are carried, up to an hour: 4, 16, 64, 256, 1024, then 3600.
     */
    public static void reScheduleWithJob(JobParameters job, Context cxt){
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(cxt));
        dispatcher.cancel("lnw_noti");
        Bundle myExtrasBundle = null;
        if(job!=null)
            myExtrasBundle = job.getExtras();

        // the delay grows fourfold with each run that found nothing new, to at most an hour
        if(myExtrasBundle==null){
            myExtrasBundle = new Bundle();
            myExtrasBundle.putInt("currentTick", 4);
        }else{
            myExtrasBundle.putInt("currentTick",Math.min(myExtrasBundle.getInt("currentTick")*4, 3600));
        }
        Log.d("LnwNewNoti", "next noti "+myExtrasBundle.getInt("currentTick"));
        Job myJob = dispatcher.newJobBuilder()
                // the JobService that will be called
                .setService(LnwNewNotificationService.class)
                // uniquely identifies the job
                .setTag("lnw_noti")
                .setExtras(myExtrasBundle)
                // one-off job
                .setRecurring(false)
                // start between currentTick and currentTick + 30 seconds from now
                .setTrigger(Trigger.executionWindow(myExtrasBundle.getInt("currentTick"), myExtrasBundle.getInt("currentTick") + 30))
                // overwrite an existing job with the same tag
                .setReplaceCurrent(true)
                // retry with exponential backoff
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                // constraints that need to be satisfied for the job to run
                .setConstraints(
                        // run on any network
                        Constraint.ON_ANY_NETWORK
                )
                .build();
        dispatcher.mustSchedule(myJob);
    }
    private void tryUntilLogout(){
        setCookieNull();
    }

    /**
     * Uses up one of the "noti_fails" tries. At 0 or below, the stored cookie is cleared, which
     * ends polling until a new login stores one.
     */
    private void setCookieNull(){

        if (prefs==null)
            return;

        // A missing counter reads -1, so the first failure clears the cookie at once.
        int counter = prefs.getInt("noti_fails",-1);
        counter--;
        if(counter<=0){
            prefs.edit().putString("cookie", null).putInt("noti_fails", counter).commit();
            lnwCookie = null;
        }else{
            prefs.edit().putInt("noti_fails", counter).commit();
        }
    }
}
