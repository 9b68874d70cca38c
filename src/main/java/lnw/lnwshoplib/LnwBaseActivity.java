/*
 * Helper that the Lnw activity base classes build with their own activity, giving them shared
 * behaviour without a common superclass. It can register a receiver for the broadcast action
 * "kill" plus a key, so that callKill with the same key finishes every activity registered under
 * it. It also counts active activities in LnwApplication and sends a GA screen view on resume. The
 * owning activity must unregister myKillRecevier in its onDestroy.
 */
package lnw.lnwshoplib;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;

import mike.utils.MikeHub;
import mike.utils.MikeUtils;

public class LnwBaseActivity {

	/**
	 * Finishes the owning activity whenever a matching kill broadcast arrives.
	 */
	final class KillReceiver extends BroadcastReceiver{
		private KillReceiver(){
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			myAct.finish();
		}
	}
	
	public boolean isActive	= false;
	Activity myAct;
	
	public KillReceiver myKillRecevier;
	
	public LnwBaseActivity(Activity context,String killKey){
		LnwBaseActivityInit(context,killKey);
	}
	
	public LnwBaseActivity(Activity context){
		LnwBaseActivityInit(context,"");
	}
	
	public void LnwBaseActivityInit(Activity context,String killKey){
		
		myAct = context;
		
    	registerKill(killKey);
		
	}
	
	public void callKill(String killKey){
		// For example, callKill("cart") sends "killcart", which reaches activities registered with
		// LnwApplication.regisKillCart. The type must stay "text/plain" to match the filter in
		// registerKill.
		Intent intent = new Intent("kill"+killKey);
		intent.setType("text/plain");
		myAct.sendBroadcast(intent);
	}
	
	public void registerKill(String killKey){
		// The one-argument constructor passes the "" literal, so no receiver is registered and
		// myKillRecevier stays null.
		if (killKey != ""){
			myKillRecevier	= new KillReceiver();
	        IntentFilter filter = IntentFilter.create("kill"+killKey, "text/plain");
	        myAct.registerReceiver(myKillRecevier, filter);
		}
	}
	
	public void setBackButton(ActionBar actionBar){
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}else{ 
			Log.e("mike","base activity actionbar is null ?????");
		}
	}
	
	/**
	 * Returns true only when the Up/home item was pressed and the activity was finished.
	 */
	public boolean setCheckMenu(int id,Activity act){
        if (id == android.R.id.home){
            Log.d("lnw","do press back of "+act.getTitle());
            act.finish();
            return true;
       	}
        
        return false;
	}
	
	public void openshop(ShopData data,Activity act){
		Intent newIntent = new Intent(act,ShopViewContainer.class);
		
		MikeUtils.setNewResource(ShopData.class.toString(), data, newIntent);
		
		act.startActivity(newIntent);
		
	}
	
	public void openProduct(ProductData2 product,Activity act){
		MikeHub.openProduct(act, product);
	}
	
	/**
	 * Must pair with onResumeBase so that activeActivity counts the activities currently resumed.
	 */
	public void onPauseBase(LnwApplication gApp){
		isActive = false;
		gApp.activeActivity--;
		Log.d("lnw","current active act = "+gApp.activeActivity);
	}
	
	public void onResumeBase(LnwApplication gApp,Activity act){
		isActive = true;
		gApp.activeActivity++;
		Log.d("lnw","current active act = "+gApp.activeActivity);

		Tracker tracker = gApp.getDefaultTracker();

		// Reports the activity's simple class name as the screen name.
		if (tracker != null){
			tracker.setScreenName(act.getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}


	}
	
}
