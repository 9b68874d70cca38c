/*
 * ListActivity base with the same lifecycle links as LnwFragmentActivity. It creates
 * LnwBaseActivity before super.onCreate, always locks portrait, forwards pause and resume to the
 * helper, sends the Up button to setCheckMenu, and unregisters any kill receiver in onDestroy.
 */
package lnw.lnwshoplib;

import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

public class LnwListActivity extends ListActivity {

	public LnwBaseActivity baseAct;
	
	@Override
    protected void onCreate(Bundle icicle) {
    	baseAct	= new LnwBaseActivity(this);
    	baseAct.setBackButton(getActionBar());
    	
    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
    	super.onCreate(icicle);
    }
    
	@Override
	protected void onDestroy(){
        // The receiver is only non-null if a subclass registered one through registerKill.
        if (baseAct.myKillRecevier != null){
	    	this.unregisterReceiver(baseAct.myKillRecevier);
	    }
        super.onDestroy();
        baseAct	= null;
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	if (baseAct.setCheckMenu(item.getItemId(),this)){
            return true;
    	}else{
    		return super.onOptionsItemSelected(item);
    	}
        
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	// Pause and resume calls must stay paired so that LnwApplication.activeActivity stays
    	// balanced.
    	baseAct.onPauseBase(((LnwApplication)this.getApplication()));
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	baseAct.onResumeBase(((LnwApplication)this.getApplication()),this);
    }
    
}
