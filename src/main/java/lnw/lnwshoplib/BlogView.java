/*
 * Shows a blog feed as a pull-to-refresh list inside a fragment. When the device is online,
 * onActivityCreated calls startBlog, which runs DownloadXmlTask once. The task fetches the RSS
 * feed over HTTPS through downloadUrl and parses it with the inner BlogLnwXmlParser off the main
 * thread. onPostExecute turns each BlogEntry into a JSON object for EasyAdapter and hands the
 * entries to SaveSerialToFile. It also sets a tap handler that uses convertToBlogEntry to open a
 * content screen. The layout, adapter, progress dialog and load flag are fields shared by these
 * steps and kept when the view is recreated.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.text.ParseException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.LnwBlogInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.SaveSerialToFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import tow.utils.TowUtils;

/**
 * Implements the blog callbacks by starting activities: onOpenAboutUs opens the about screen, and
 * onOpenBlogContent opens one entry.
 */
public class BlogView extends LnwFragment implements LnwBlogInterface {
	/**
	 * Inflated once and kept across view recreations, so a loaded list survives a return to this
	 * fragment.
	 */
	LinearLayout myLayout;
	/**
	 * Guards startBlog so the feed is fetched at most once per fragment instance.
	 */
	Boolean isLoaded = false;
	/**
	 * Dialog of the current load. onPostExecute returns early when this is null, so clearing it in
	 * onDestroy keeps a late result away from released views.
	 */
	ProgressDialog pd;
	/**
	 * Read by the item click listener to map a tapped row back to its JSON object.
	 */
	EasyAdapter blogAdapter;
	/**
	 * No-internet placeholder, held at child index 0 of myLayout while it is shown.
	 */
	View zeroView;

    // Delegates every check to the platform's default trust manager
    TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
            // finalTm is read only during a handshake, and downloadUrl fills it before it opens
            // the connection.
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            	return finalTm.getAcceptedIssuers();
            }
            public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                finalTm.checkClientTrusted(certs, authType);
            }
            // Logs a rejected server chain, then rethrows so the handshake still fails.
            public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
            	try{
            		finalTm.checkServerTrusted(certs, authType);
            	}
            	catch(CertificateException e){
            		Log.e("myapp", "blog checking server trust update");
            		throw e;
            	}
            	
            }
      }
    };
	
    /**
     * Without this flag the fragment's onCreateOptionsMenu is not called and the about-us menu
     * never appears.
     */
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setHasOptionsMenu(true);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("shopapp","enter BlogView");
        
		// A status of zero or less counts as offline. A placeholder the size of the display goes
		// in front of the list, and nothing is loaded.
		if (MikeUtils.checkNetStatus(getActivity()) <= 0){
			zeroView = MikeUtils.getZero(ZeroType.no_internet, getActivity());
           	Point mySize = MikeUtils.getDisplaySize(getActivity());
           	MikeUtils.setSize(zeroView, mySize.x, mySize.y);
           	myLayout.addView(zeroView, 0);
		}	
		else{
			// The placeholder is removed only if one was added earlier, and it is always at index
			// 0. It is forgotten once removed, so a later view does not lose its list instead.
			if((zeroView != null) && (myLayout.getChildCount() > 0)){
				myLayout.removeViewAt(0);
				zeroView = null;
			}
			startBlog();
		}
		


    }
	
    public void startBlog(){
		if(!isLoaded){
			if (MikeUtils.checkNetStatus(getActivity()) > 0){
				pd = MikeUtils.getProgressDialog(getActivity(),"loading blog content...");
		        // Download the XML file from the URL in a separate thread
		        new DownloadXmlTask().execute("https://blog.store.example/feed/");
				// Set only once the download starts, so a view shown later online loads the blog.
				isLoaded = true;
			}
		}
    }
    
    X509TrustManager finalTm = null;
	/**
	 * TLS setup errors are caught here and yield null, which the task treats as a failure. IO and
	 * parse errors propagate to doInBackground instead, which sets its error text.
	 */
	private List<BlogEntry> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        // Instantiate the parser
        BlogLnwXmlParser BlogLnwXmlParser = new BlogLnwXmlParser();
        List<BlogEntry> entries = null;	
       
        try {
            stream = downloadUrl(urlString);        
            entries = BlogLnwXmlParser.parse(stream);
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
	        MikeUtils.mikeHandleError(e);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} finally {
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
            if (stream != null) {
                // Runs on both success and failure, after the parser has consumed the whole
                // stream.
                stream.close();
            } 
        }
        
        return entries;
    }
	
	/**
	 * Opens a GET connection whose TLS socket factory checks certificates through trustManagers.
	 * The platform's default X509 trust manager is looked up on the first call and cached in
	 * finalTm. A new SSLContext is built on every call.
	 */
	private InputStream downloadUrl(String urlString) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException {		
		
		if (finalTm == null) {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the system's default CA certificates.
		trustManagerFactory.init((KeyStore) null);
		for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
		if (trustManager instanceof X509TrustManager) {
		finalTm = (X509TrustManager) trustManager;
		break;
		    }
		}
       }
		
	    SSLContext sc = SSLContext.getInstance("TLS");
	    sc.init (null, trustManagers, new java.security.SecureRandom());
		
		URL url = new URL(urlString);
	    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
	    // A read taking longer than 10 s or a connect taking longer than 15 s raises an
	    // IOException, which the task reports as a download failure.
	    conn.setReadTimeout(10000 /* milliseconds */);
	    conn.setConnectTimeout(15000 /* milliseconds */);
	    conn.setRequestMethod("GET");     
	    conn.setSSLSocketFactory(sc.getSocketFactory());
	    conn.setDoInput(true);
	    conn.connect();
        // The caller owns the returned stream and must close it.
        return conn.getInputStream();

    }
    
	
	
	
	@Override
	public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState){
		// The same layout is returned on each recreation. It must first leave its old parent,
		// because a view can have only one parent.
		if(myLayout != null){
			if(myLayout.getParent() != null)
			((ViewGroup) myLayout.getParent()).removeView(myLayout);
		}
		else
		    myLayout = (LinearLayout)inf.inflate(R.layout.blog_view, container, false);
		return myLayout;
	}
	
    private class DownloadXmlTask extends AsyncTask<String, Void, List<BlogEntry>> {	
    	
    	/**
    	 * Toast text, set only when doInBackground catches an error.
    	 */
    	String errResult = null;
    	
        @Override
        protected List<BlogEntry> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (IOException e) {
            	errResult = "download blog data fail";
		        MikeUtils.mikeHandleError(e,"blog parser IO exception");
            } catch (XmlPullParserException e) {
            	errResult = "blog parsing fail";
		        MikeUtils.mikeHandleError(e,"blog parser exception");
            }
            // Null tells onPostExecute that the download or parse failed.
            return null;
        }

		@Override
        protected void onPostExecute(List<BlogEntry> result) {  
        	if(result != null){
        		// A null dialog means onDestroy has run, so the result is dropped.
        		if(pd == null)
        			return;
        		
        		MikeUtils.dismissProgressDialog(pd);
        		// A second dialog covers building the list and is dismissed once the adapter is
        		// set.
        		pd = MikeUtils.getProgressDialog(getActivity(),"parsing xml");      		

        	   	PullToRefreshListView  thegrid = (PullToRefreshListView) myLayout.findViewById(R.id.blog_listview);
        	   	
        	   	thegrid.setOnScrollListener(new AbsListView.OnScrollListener() {
    			    @Override
    			    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    			      if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
    			        Glide.with(BlogView.this).pauseRequests();
    			      }
    			      Glide.with(BlogView.this).resumeRequests();
    			    }

    			    @Override
    			    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    			    }

    		    });

        		try{
	        	   	// EasyAdapter reads JSON objects, so each entry is converted. One failed
	        	   	// conversion aborts the whole list, and the catch below only logs and
	        	   	// dismisses the dialog.
	        	   	JSONArray jObjArr = new JSONArray();
	        	   	for(BlogEntry mE : result){
	        	   		JSONObject jObj = convertToJSONObject(mE);        		
	        	   		jObjArr.put(jObj);
	        	   	}
	        	   	
   				    // The application context outlives the activity, which may be gone before the
   				    // save finishes.
   				    final Context appContext = getActivity().getApplicationContext();
   				    new SaveSerialToFile(appContext,SaveSerialToFile.SerialMode.BlogEntry).execute(result.toArray());
	        	   	
	        	   blogAdapter = new EasyAdapter(getActivity(),jObjArr,EasyAdapter.AdapterMode.blog);
	        	   thegrid.setAdapter(blogAdapter);
	        	   thegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	                		try{
	                			// The row id serves as the adapter index. The JSON is turned back
	                			// into a BlogEntry, keeping its raw date, and passed to
	                			// onOpenBlogContent. Any failure here is only logged.
	                			JSONObject mE = (JSONObject) blogAdapter.getItem((int) id);
			        	   		BlogEntry eE = convertToBlogEntry(mE);
			        	   		onOpenBlogContent(eE);
	                		}
	                		catch(Exception e){
	                			Log.e("shopdev","open blog content fail");
	                		}

	                		
	                	}
	            	});	
	        	   	if(pd == null)
	        	   		return;
	        	   	MikeUtils.dismissProgressDialog(pd);
        		}catch(Exception e){
        			Log.e("shopdev", "blog Convert blog to JSON Fail");
        			MikeUtils.dismissProgressDialog(pd);
        		}
            	
        	    
        	   	
            }
        	else{
        		// Failure path. The toast is skipped when the fragment is no longer attached,
        		// because there is no activity to show it in.
        		MikeUtils.dismissProgressDialog(pd);
        		if(getActivity() != null)
        			Toast.makeText(getActivity(),errResult,Toast.LENGTH_SHORT).show();
        	}
    
            
        }
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {    	 
         inflater.inflate(R.menu.about_us_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The item is matched by its title text, so the menu resource title must stay exactly
    	// "about us". Super is called in either case.
    	if(item != null && item.getTitle() != null && item.getTitle().equals("about us"))
    		onOpenAboutUs();
        return super.onOptionsItemSelected(item);
    }
	 
    /**
     * Builds the object one list row reads. A ParseException from either date step leaves the raw
     * feed date as the display date.
     */
    private JSONObject convertToJSONObject(BlogEntry blogEntry) throws JSONException, Resources.NotFoundException, ParseException{
    	JSONObject jsonObj = new JSONObject();
    	jsonObj.put("title", blogEntry.title);
    	jsonObj.put("link", blogEntry.link);
    	jsonObj.put("imageUrl", blogEntry.imageUrl);
    	      
    	// Both format strings come from resources. changeDateString converts the feed date from
    	// the blog format into the second format before TowUtils formats it for display. A date in
    	// another format is shown as the feed gives it.
    	String blogFormat = getResources().getString(R.string.blog_format);
    	String towFormat = getResources().getString(R.string.tow_format);
    	
    	String mDate = blogEntry.pubDate;
    	try {
    		mDate = MikeUtils.changeDateString(blogEntry.pubDate,blogFormat,towFormat);
    		mDate = TowUtils.getConvertDate(mDate);
    	} catch (ParseException e) {
    		// the raw date stays
    	}
    	
    	// pubDate0 keeps the raw feed date so convertToBlogEntry can restore it. pubDate holds
    	// only the display text.
    	jsonObj.put("pubDate0",blogEntry.pubDate);
    	jsonObj.put("pubDate", mDate);
    	
    	jsonObj.put("creator", blogEntry.creator);
    	
    	jsonObj.put("category", blogEntry.category);
    	
    	jsonObj.put("content", blogEntry.content);
    	
    	return jsonObj;
    }
    
    /**
     * Reverses convertToJSONObject. getString throws JSONException for any missing key, and the
     * click handler catches it.
     */
    private BlogEntry convertToBlogEntry(JSONObject jsonObj) throws JSONException{
    	BlogEntry blogEntry = new BlogEntry();
    	blogEntry.title = jsonObj.getString("title");
    	blogEntry.link = jsonObj.getString("link");
    	blogEntry.imageUrl = jsonObj.getString("imageUrl");

    	// The raw date comes from pubDate0, not from the formatted pubDate.
    	blogEntry.pubDate = jsonObj.getString("pubDate0");
    	    	
    	blogEntry.creator = jsonObj.getString("creator");
    	
    	blogEntry.category = jsonObj.getString("category");
    	
    	blogEntry.content = jsonObj.getString("content");
    		
    	return blogEntry;
    }
    
	@Override
	public void onOpenAboutUs() {
		Intent intent = new Intent(getActivity(),AboutView.class);
		startActivity(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onOpenBlogContent(BlogEntry blogEntry) {
		Intent newIntent = new Intent(getActivity(),BlogContentView.class);
		
		// Class.toString gives "class lnw.lnwshoplib.datatype.BlogEntry", which is the key the
		// entry is stored under on the intent.
		String serialString = BlogEntry.class.toString();
		MikeUtils.setNewResource(serialString, blogEntry, newIntent);
		
		getActivity().startActivity(newIntent);
	}
	
	/**
	 * Drops the fields that hold views and the dialog. With pd cleared, a task that is still
	 * running ends in onPostExecute without touching the layout.
	 */
	public void onDestroy(){
		super.onDestroy();
		isLoaded = null;
		myLayout = null;
		blogAdapter = null;
		zeroView = null;
		pd = null;
	}
    
    public class BlogLnwXmlParser {
        /**
         * A null namespace makes require match on the tag name alone.
         */
        private final String ns = null;

        public List<BlogEntry> parse(InputStream in) throws XmlPullParserException, IOException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "dc:creator" and
            // "content:encoded" come through whole, and readEntry compares them literally.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves from the document start to the root START_TAG that readFeed requires.
            parser.nextTag();
            return readFeed(parser);
        }
        
        // Reads every item of the channel, taking the first .jpg or .png in its content as the
        // entry's image. Other tags are skipped.
        private List<BlogEntry> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            List<BlogEntry> entries = new ArrayList<BlogEntry>();
            // require throws XmlPullParserException unless the root is rss and its first child is
            // channel. The loop below ends at channel's END_TAG.
            parser.require(XmlPullParser.START_TAG, ns, "rss");

            parser.nextTag();
            String mName = parser.getName();
            parser.require(XmlPullParser.START_TAG, ns, "channel");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                mName = parser.getName();
                // Starts by looking for the entry tag
                if (parser.getName().equals("item")) {
                    BlogEntry mEntry = readEntry(parser);
                    
                    // An item without content:encoded gets empty content.
                    if (mEntry.content == null)
                        mEntry.content = "";
                    String mContent = mEntry.content;
                    // Either index is -1 when that extension is absent from the content.
                    int indexOfpng = mContent.indexOf(".png");
                    int indexOfjpg = mContent.indexOf(".jpg");
                    
                    // The png branch runs when there is no ".jpg" at all, or when a ".png" comes
                    // first. Example: for '<img src="a/x.png"><img src="b/y.jpg">', the part
                    // before ".png" is '<img src="a/x', the text after its last quote is 'a/x',
                    // and the URL becomes 'a/x.png'. If neither extension appears, this branch
                    // still runs, and empty content gives ".png".
                    if(indexOfjpg == -1 || ((indexOfpng < indexOfjpg) && (indexOfpng != -1))){
	                    mContent = mContent.split(".png")[0];           	
	                    String[] mArr = mContent.split("\"");
	                    String mUrl = mArr[mArr.length-1]+".png";
	                    mEntry.imageUrl = mUrl;
                    }
                    else{
	                    mContent = mContent.split(".jpg")[0];           	
	                    String[] mArr = mContent.split("\"");
	                    String mUrl = mArr[mArr.length-1]+".jpg";
	                    mEntry.imageUrl = mUrl;
                    }
                    entries.add(mEntry);
                } else {
                    skip(parser);
                }
            }  
            return entries;
        }
        
        // Parses the contents of an item. Known tags are read into the entry, others are skipped.
        private BlogEntry readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
            parser.require(XmlPullParser.START_TAG, ns, "item");
            
            BlogEntry blogEntryFrag = new BlogEntry();
            
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the title tag
                if (name.equals("title")) {
                	blogEntryFrag.title = readText(parser);
                    
                } else if (name.equals("link")) {
                    blogEntryFrag.link = readText(parser);
                } else if (name.equals("pubDate")) {
                    blogEntryFrag.pubDate = readText(parser);
                } else if (name.equals("dc:creator")) {
                    blogEntryFrag.creator = readText(parser);
                } else if (name.equals("category")) {
                	// A category is read only while none is set or while the current one is the
                	// default label. A listed name, once kept, makes every later category tag be
                	// skipped.
                	if((blogEntryFrag.category == null) || (blogEntryFrag.category.equals("LnwShop"))){
	                    blogEntryFrag.category = readText(parser);
	                    // Any of the four listed names is kept. Any other name is replaced by the
	                    // default label, so a later category can still override it.
	                    if(( blogEntryFrag.category.equals("ข่าวสาร โปรโมชั่น เกร็ดความรู้"))
	                    		|| ( blogEntryFrag.category.equals("LnwShop Updates"))
	                    		|| ( blogEntryFrag.category.equals("ร้านค้าเทพ"))
	                    		|| ( blogEntryFrag.category.equals("e-commerce"))
	                    		);
	                    else blogEntryFrag.category = "LnwShop";
                	}
                	else skip(parser);
                }
                else if (name.equals("content:encoded")) {
                	blogEntryFrag.content = readText(parser);
                } else {
                    skip(parser);
                }
            }
            return blogEntryFrag;
        }
        
        // Extracts the text value of the current tag.
        private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
            String result = "";
            // In both cases the parser ends on the element's END_TAG: nextTag moves there after
            // the text, and an empty element is already there. The caller's next() then steps past
            // it.
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            return result;
        }
        
        // Skips the current tag together with all of its nested tags.
        private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // Counts nesting until the matching end tag. For <a><b/></a> started at a: depth is 1,
            // becomes 2 at b's start, 1 at b's end and 0 at a's end. That leaves the parser on a's
            // END_TAG.
            int mDepth = 1;
            while (mDepth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                    	mDepth--;
                        break;
                    case XmlPullParser.START_TAG:
                    	mDepth++;
                        break;
                }
            }
        }
    }

}
