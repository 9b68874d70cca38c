/*
 * Shows the about screen: the update and rate rows share one listener that logs an analytics event
 * and calls MikeUtils.openGooglePlay, the installed version name is written under the icon, the
 * icon is resized once layout gives it a width, and the privacy text opens the policy link in a
 * viewer activity. The options menu adds a "contact us" item that starts LnwContact, matched by
 * its title.
 */
package lnw.lnwshoplib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import lnw.lnwshoplib.interfaces.LnwAboutUsInterface;

import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;

public class AboutView extends LnwActivity implements LnwAboutUsInterface {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lnw_about);
		
		// One listener serves both rows, so update and rate taps log the same event and open the
		// same page.
		final View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(AboutView.this != null){
					MyAnalyticHelper.doTrack("เปิด google play", MyAnalyticAction.click, MyAnalyticCategory.lnwshop, AboutView.this.getApplication());
					MikeUtils.openGooglePlay(AboutView.this);
				}
			}
		};
		
		View view2 = findViewById(R.id.about_update);
		MikeUtils.setClickEffect(view2);
		view2.setOnClickListener(ocl);
		
		View view1 = findViewById(R.id.about_rate);
		MikeUtils.setClickEffect(view1);
		view1.setOnClickListener(ocl);
		
		String vName = null;
		try {
			Context context = getApplicationContext();
			PackageManager manager = context.getPackageManager();
		    
			// Reads this app's own package with flags 0; if the lookup throws, the catch logs it
			// and the version text keeps its layout value.
			PackageInfo pInfo = manager.getPackageInfo(context.getPackageName(), 0);
		    
			vName = pInfo.versionName;
			MikeUtils.setTextView(this, R.id.TextView01, "version "+vName);
		
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "lnw about : vName not found");
		}
		final ImageView icon = (ImageView) findViewById(R.id.imageView1);
		// Global layout fires on every layout pass; a width of 0 means the icon is not measured
		// yet, so it waits for a later pass. The icon becomes a square 5/16 of its parent's width,
		// e.g. a 720 px parent gives 720*5/16 = 225 px, with the multiply done first so integer
		// division does not drop to 0. The listener then removes itself so the size is set only
		// once.
		icon.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int width = icon.getWidth();
				if(width == 0)return;
				
				
				int targetWidth = ((View)icon.getParent()).getWidth();
				targetWidth = targetWidth * 5 / 16;
				
				MikeUtils.setSize(icon, targetWidth, targetWidth);
				
				MikeUtils.removeOnGlobalLayoutListener(icon, this);
				
				
			}
		});
		
		
		TextView tv = (TextView) findViewById(R.id.about_privacy);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("เปิด privacy policy", MyAnalyticAction.click, MyAnalyticCategory.lnwshop, AboutView.this.getApplication());
				Intent inte = new Intent(Intent.ACTION_VIEW, Uri.parse(MikeUtils.getPrivacyPolicyLink()));
				// NO_HISTORY drops the viewer once the user leaves it; MULTIPLE_TASK with
				// NEW_DOCUMENT opens it as its own document task.
				inte.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				AboutView.this.startActivity(inte);
			}
		});
		
	}



	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem contact = menu.add("contact us");
		contact.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		return super.onCreateOptionsMenu(menu);
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item has no id, so it is found by its lowered title, which matches the "contact us"
		// item added in onCreateOptionsMenu; other items go straight to super.
		if(item.getTitle().toString().toLowerCase().equals("contact us")){
			Intent inte = new Intent(this, LnwContact.class);
			startActivity(inte);
		}
		return super.onOptionsItemSelected(item);
	}




	@Override
	public void onOpenUpdateApp() {
		
	}




	@Override
	public void onOpenContactUs() {
		
	}




	@Override
	public void onOpenViewApp() {
		
	}


}
