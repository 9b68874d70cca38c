/*
 * Activity hosting one BlogContentFragment in android.R.id.content under the tag "blogView". On
 * first creation it reads the BlogEntry from the intent and adds the fragment; after recreation it
 * finds the retained fragment by tag. Menu selections, back presses and pause are passed to the
 * fragment, and back first closes fullscreen video, then steps back in web history, then leaves
 * the activity.
 */
package lnw.lnwshoplib;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;

import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.interfaces.LnwBlogContentInterface;

import mike.utils.MikeUtils;

public class BlogContentView extends LnwFragmentActivity implements LnwBlogContentInterface{
	
	BlogContentFragment bcf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(!(this instanceof BlogContentView))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// After recreation the fragment manager has already restored the fragment, so adding it
		// again would make a second copy.
		if(savedInstanceState == null){
			BlogEntry blog = (BlogEntry) MikeUtils.getNewResource(getIntent(), BlogEntry.class.toString());
			
			bcf = BlogContentFragment.newInstance(blog);
			
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, bcf ,"blogView").commit();
		}
		else
			bcf = (BlogContentFragment) getSupportFragmentManager().findFragmentByTag("blogView");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Its title lowercases to "share", which BlogContentFragment.onOptionsItemSelected checks
		// for.
		MenuItem share = menu.add("Share");
		share.setIcon(R.drawable.share_icon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			share.setContentDescription("share");
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(bcf != null){
			// The fragment's result is ignored; the activity always returns super's answer.
			bcf.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public void onOpenBrowser() {
		
	}
	
	private void setInitialData(BlogEntry blog, LinearLayout header_image){
		
		TextView title = (TextView) findViewById(R.id.blog_content_title);
		title.setText(blog.title);
		
		TextView creator = (TextView) findViewById(R.id.blog_content_creator);
		creator.setText(blog.creator);
		
		TextView date = (TextView) findViewById(R.id.blog_content_date1);
		try {
			String formatedDate  = MikeUtils.changeDateString(blog.pubDate, getResources().getString(R.string.blog_format), getResources().getString(R.string.blog_content_format));
			date.setText(formatedDate);
		} catch (Exception e) {
			Log.e("mike", "blog content : parse exception fail");
		} 
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		bcf = null;
	}

	@Override
	public void onBackPressed() {
		// Order matters: a shown fullscreen video is closed first, then web history is used, and
		// only with neither left does the activity go back.
		if(bcf!=null){
			if(bcf.mCustomView != null)
				bcf.hideCustomView();
			else if(bcf.myWeb.canGoBack()){
				bcf.myWeb.goBack();
			}
			else{
				super.onBackPressed();
			}
		}
		else{
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Closes fullscreen video through the fragment before the activity pauses.
		if(bcf!= null)bcf.onPause();
		super.onPause();
        // Pause the WebView through reflection
        try {
            if (bcf != null && bcf.myWeb != null) {
                // Calls WebView.onPause by reflection to pause the page's extra processing; every
                // reflection failure is caught and ignored, so pausing never throws from here.
                Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(bcf.myWeb, (Object[]) null);
            }
        } catch (ClassNotFoundException cnfe) {
 
        } catch (NoSuchMethodException nsme) {
 
        } catch (InvocationTargetException ite) {
 
        } catch (IllegalAccessException iae) {
        }
	}

}
