/*
 * FragmentActivity base that links LnwBaseActivity into the lifecycle. It creates the helper
 * before super.onCreate and locks portrait orientation except for ProductImageFullView. It
 * forwards pause and resume so the active-activity count and the GA screen views stay correct, and
 * it sends the Up button to setCheckMenu. baseAct is null after onDestroy.
 */
package lnw.lnwshoplib;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

public class LnwFragmentActivity extends FragmentActivity {
	
	public LnwBaseActivity baseAct;

	@Override
    protected void onCreate(Bundle icicle) {

    	// The one-argument constructor registers no kill receiver, so myKillRecevier stays null
    	// here unless a subclass registers one.
    	baseAct	= new LnwBaseActivity(this);
    	baseAct.setBackButton(getActionBar());

    	// ProductImageFullView keeps free rotation; every other subclass is held in portrait.
    	if (!(this instanceof ProductImageFullView)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (this.getActionBar() != null){
            this.getActionBar().setIcon(R.drawable.shops);
        }

        super.onCreate(icicle);
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	baseAct.onPauseBase(((LnwApplication)this.getApplication()));
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	baseAct.onResumeBase(((LnwApplication)this.getApplication()),this);
    }
    
    @Override
	protected void onDestroy(){
        // Unregisters only when a receiver was registered; calling unregisterReceiver for one that
        // was never registered would throw.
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

}
