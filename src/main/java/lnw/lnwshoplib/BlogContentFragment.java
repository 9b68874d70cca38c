/*
 * Shows one BlogEntry, passed as the "blog" argument, as HTML in a VideoEnabledWebView built in
 * code. onCreate builds everything: a FrameLayout holding the web view and a hidden black layout
 * that VideoEnabledWebChromeClient uses for fullscreen video, whose callback hides the action bar
 * and sets fullscreen and keep-screen-on flags, then reverses them. The instance is retained, so
 * onCreateView just returns the same container. The host activity forwards pause, menu and back
 * events here and reads myWeb and mCustomView to decide what back does.
 */
package lnw.lnwshoplib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.ParseException;

import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.interfaces.BasicCall;

import mike.customview.MyWebView2;
import mike.customview.VideoEnabledWebChromeClient;
import mike.customview.VideoEnabledWebView;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;

public class BlogContentFragment extends LnwFragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{
	/**
	 * Set from the arguments in onCreate and cleared in onDestroy.
	 */
	BlogEntry blogData;
	
	
	
	private VideoEnabledWebChromeClient mWebChromeClient = null;
	
	/**
	 * Stores the entry in the arguments so the framework can rebuild the fragment with the same
	 * post.
	 */
	public static final BlogContentFragment newInstance(BlogEntry blog){
		BlogContentFragment bcf = new BlogContentFragment();
		Bundle bundle = new Bundle(1);
        bundle.putParcelable("blog", blog);
        bcf.setArguments(bundle);
		return bcf;
	}
	
	public FrameLayout mainContainer;
	public VideoEnabledWebView myWeb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fragment and its web view across configuration changes,
		// so onCreate runs once and the page is not rebuilt.
		setRetainInstance(true);
		
		Bundle args = getArguments();
		// The Bundle needs BlogEntry's class loader to unparcel it.
		args.setClassLoader(BlogEntry.class.getClassLoader());
		blogData = args.getParcelable("blog");
		// Without an entry the whole activity closes; the return keeps the code below from reading
		// a null entry, which leaves mainContainer null.
		if(blogData == null){
			Toast.makeText(getActivity(),"การอ่านข้อมูลบทความผิดพลาดกรุณาทดลองใหม่", Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return;
		}
		
		getActivity().setTitle(blogData.title);
		
		myWeb = new VideoEnabledWebView(getActivity());
		
		mainContainer = new FrameLayout(getActivity());
		mainContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainContainer.addView(myWeb);
		
		{
			MyWebView2 basicWebViewClient = new MyWebView2();
			// The callback logs an analytics event each time MyWebView2 invokes it.
			basicWebViewClient.setBc(new BasicCall() {
				
				@Override
				public void CallBack() {
					MyAnalyticHelper.doTrack("เปิด webview link", MyAnalyticAction.openLink, MyAnalyticCategory.unspecify, getActivity().getApplication());
				}
			});
			myWeb.setWebViewClient(basicWebViewClient);
		}
		
		final FrameLayout.LayoutParams layoutParamsControll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Added after the web view, so when made visible it draws over it; it starts GONE until
		// fullscreen video is shown.
		final FrameLayout videoLayout = new FrameLayout(getActivity());
		videoLayout.setLayoutParams(layoutParamsControll);
		videoLayout.setBackgroundColor(Color.BLACK);
		videoLayout.setVisibility(View.GONE);
		mainContainer.addView(videoLayout);
		
		
		mWebChromeClient = 
				new VideoEnabledWebChromeClient(myWeb, videoLayout, null, myWeb);
		mWebChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				// Entering fullscreen hides the action bar, adds the fullscreen and keep-screen-on
				// flags and dims the system bars; leaving reverses each step. The SDK checks skip
				// calls that older platforms lack.
				if(fullscreen) {
					
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						getActivity().getActionBar().hide();
	                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	                // |= sets one flag bit and keeps the rest, while &= ~ in the other branch
	                // clears only that bit.
	                attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                getActivity().getWindow().setAttributes(attrs);
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	                	getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
					
	            } else {
	            	
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						getActivity().getActionBar().show();
	            	WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
	                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
	                getActivity().getWindow().setAttributes(attrs);
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	                	getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	                
	            }
			}
		});
		myWeb.setWebChromeClient(mWebChromeClient);
		
		WebSettings ws = myWeb.getSettings();
		ws.setDefaultTextEncodingName("UTF-8");
		// JavaScript is on so embedded players in the post can run.
		ws.setJavaScriptEnabled(true);
		
		String mineType = getResources().getString(R.string.webview_mime);
		
		String content = blogData.content;
		
		
		try{
			// A date in another format is shown as the feed gives it.
			String formatedDate = blogData.pubDate;
			try {
				formatedDate  = MikeUtils.changeDateString(blogData.pubDate, getResources().getString(R.string.blog_format), getResources().getString(R.string.blog_content_format));
			} catch (ParseException e) {
				// the raw date stays
			}
			
			// The match ends at the first image tag's own end, so the text after it stays.
			String removeImageReg = "<img([^>]*)/>";
			String[] str = MikeUtils.stringsFromReg(content, removeImageReg);
			if(str.length > 0){
				// String.replace removes every occurrence of the first matched tag, since the
				// header adds the entry's imageUrl picture at the top.
				content = content.replace(str[0], "");
			}
			
			
			
			// The content is wrapped in a 16 px margin and put under the escaped header.
			String bodyhtml = addHeaderHTML(blogData.title,blogData.imageUrl, formatedDate, blogData.creator, "<div style='margin:16px'>"+content+"</div>");
			// Removes the text "width" everywhere, e.g. width="600" becomes ="600", so fixed
			// widths from the feed lose their attribute name.
			bodyhtml = bodyhtml.replace("width", "");
			
			String d = "<html><body style='margin:0px;background:white'>" + MikeUtils.modifyHTML(bodyhtml, getActivity(), "") + "</body></html>";
			d = d.replace("//www.youtube.com", "http://www.youtube.com");
			String encode = getResources().getString(R.string.webview_charset);
			String seq = getResources().getString(R.string.webview_type);
			// Null base and history URLs; the MIME type and charset come from string resources.
			myWeb.loadDataWithBaseURL(null,d,seq,encode,null );
			
			// Color 0 is fully transparent.
			myWeb.setBackgroundColor(0);
		}catch(Exception e){
			MikeUtils.mikeHandleError(e, "blog content : read blog date fail");
		}
		
	}
	
	/**
	 * Builds the header: picture, title, creator and date, each escaped through htmlText, then the
	 * given html appended as is because it is already markup.
	 */
	private String addHeaderHTML(String title, String imageUrl, String date, String creator, String html){
		return "<div "+
					"><img src=\""+htmlText(imageUrl)+"\"/></br>"+
					"<h2 style=\"margin:16px\">"+htmlText(title)+"</h2>"+
					"<span style='margin-left:16px'><font color='black'>" + htmlText(creator) + "</font></span>"+
					"<span><font color='gray'> · " + htmlText(date) + "</font></span>"+
					html+
				"</div>";
	}
	
	private static String htmlText(String s){
		// String.valueOf turns null into "null", so htmlEncode never gets null and a missing
		// creator shows that text.
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the container built in onCreate, or null when onCreate returned early.
		return mainContainer;
		
		
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops references so the web view and its callbacks can be collected after the fragment
		// goes away.
		blogData = null;
		myWeb = null;
		mCustomView = null;
		mWebChromeClient = null;
		mCustomViewCallback = null;
		
	}
	
	public FrameLayout mCustomViewContainer;
	/**
	 * Non-null while a fullscreen custom view is shown; BlogContentView.onBackPressed checks it to
	 * choose between closing video and going back.
	 */
	public View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	
	private class MyWebChromeClient extends WebChromeClient{
		
		FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		@Override
		public void onShowCustomView(android.view.View view, int requestedOrientation, CustomViewCallback callback) {
			this.onShowCustomView(view, callback);
			
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
            	if (callback != null && !callback.getClass().getName().contains(".chromium.")) {
                    callback.onCustomViewHidden();
                }
                return;
            }

            FrameLayout viewFL = (FrameLayout) view;
            View focusedChild = viewFL.getFocusedChild();

            // Attach playback listeners to a native VideoView
            if (focusedChild instanceof VideoView) {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(BlogContentFragment.this);
                videoView.setOnCompletionListener(BlogContentFragment.this);
                videoView.setOnErrorListener(BlogContentFragment.this);
            } else {
                if (myWeb != null && myWeb.getSettings().getJavaScriptEnabled()) {
                   // Use javascript to toggle the visibility of the video that should be played
                   String js = "javascript:";
                   js += "var _ytrp_html5_video_last;";
                   js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                   js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                         {
                            // Run a callback so that when the video is finished, it will close the fullscreen video view
                            js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                            js += "function _ytrp_html5_video_ended() {";
                                js += "_VideoEnabledWebView.notifyVideoEnd();";  // Must match the WebView's JavaScript interface name
                            js += "}";

                            js += "function _ytrp_html5_video_low_profile() {";
                            js += "_VideoEnabledWebView.notifyVideoLowProfile();"; 
                            js += "}";

                            js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                            js += "_ytrp_html5_video.addEventListener('play', _ytrp_html5_video_low_profile);";
                            js += "_ytrp_html5_video.addEventListener('durationchange', _ytrp_html5_video_low_profile);";
                   }
                   js += "}";
                   myWeb.loadUrl(js);
                  }
            }

            // Wrap the custom view in a full-size black container
            mCustomViewContainer = new FrameLayout(view.getContext());
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;

            mainContainer.addView(mCustomViewContainer);

		}
		
		@Override
		public void onHideCustomView() {
			
			if (mCustomView == null)
                return;

			mCustomView.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();
			myWeb.setVisibility(View.VISIBLE);
			
		}
		
	}
	
	
	   @Override
	   public void onCompletion(MediaPlayer mp) {
	       if (mCustomView != null) {
	           ((VideoView)((ViewGroup)mCustomView).getFocusedChild()).stopPlayback();
	       }
	   }

	   @Override
	   public boolean onError(MediaPlayer mp, int what, int extra) {
	       // By returning false then onCompletion() will be called
	       if (mCustomView != null) {
	           ((VideoView)((ViewGroup)mCustomView).getFocusedChild()).stopPlayback();
	       }
	       return false;
	   }

	   @Override
	   public void onPrepared(MediaPlayer mp) {
	   }
	
	
	/**
	 * Works only before onDestroy, which nulls the client.
	 */
	public void hideCustomView(){
		mWebChromeClient.onHideCustomView();
	}
	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		// Closes fullscreen video on pause so the window flags are restored; the null check covers
		// an onCreate that returned before the client was made.
		if (mWebChromeClient != null)
			mWebChromeClient.onHideCustomView();
		super.onPause();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lowercasing lets the "Share" item added by BlogContentView match. It sends the post link
		// as plain text through a chooser and returns true to consume the event.
		if(item.getTitle().toString().toLowerCase().equals("share")){
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, blogData.link); //send post link as a share data
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "my Title Sharing");
			startActivity(Intent.createChooser(sendIntent, "Share using"));
			MyAnalyticHelper.doTrack("share blog", MyAnalyticAction.share, MyAnalyticCategory.news, getActivity().getApplication());
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
