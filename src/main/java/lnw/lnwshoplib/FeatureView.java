/*
 * Shows a fragment with three horizontal rows of featured items and a shop-of-the-day header,
 * filled from JSON fetched over HTTP. When LnwApplication.yourAppURL is null, the rows hold shops
 * from the public shop endpoints. Otherwise the header is hidden and the rows hold products from
 * the app's own showroom endpoints. Each load method sends a request whose callback counts down
 * loadCheck, stores the parsed array in shopsRec, shopsHit or shopsNew, and calls a read method
 * that inflates one tile per item and queues its image. The image queue keeps at most maxLoad
 * loads running and starts them only while the fragment is resumed. After the first fetch,
 * shouldNotReload makes later onActivityCreated calls rebuild the rows from the cached arrays
 * instead of fetching again.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.URLPriority;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.LnwFeatureInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeatureView extends LnwFragment implements LnwFeatureInterface {
	/**
	 * Hold the recommended, hit and new items from the last successful responses: shops in shop
	 * mode and products in product mode. The read methods and the view-all labels read these
	 * arrays. Each stays null until its request succeeds.
	 */
	JSONArray shopsNew;
	JSONArray shopsHit;
	JSONArray shopsRec;
    /**
     * The "shop" object from the shop-of-the-day response. The header and its image click read
     * name, text, picture, domain and id from it.
     */
    JSONObject shopTheDay = null;

	ProgressDialog pd;
	/**
	 * Number of requests still waiting for a callback. Each callback calls checkDismissDialog,
	 * which decrements it and hides pd when it reaches zero.
	 */
	int loadCheck = 0;
	/**
	 * Set once the first batch of requests has been sent. From then on, onActivityCreated rebuilds
	 * rows from the cached arrays instead of fetching.
	 */
	boolean shouldNotReload = false;ImageView ofTheDayImg;
	/**
	 * Set in onCreate and cleared in onDestroy. Tile code and image callbacks go through it, so
	 * image loads stop pulling new work once the fragment is destroyed.
	 */
	FeatureView self;
	TextView ofTheDayDesc;
	TextView ofTheDayTitle;
	Bitmap image;
	String shopToday_img;
	String shopToday_desc;
	String shopToday_name;

	public String viewURL;
	/**
	 * Written just before FeaturedList is started, so it names the row that was opened last.
	 */
	public String viewType;
	/**
	 * Screen size saved on the first online entry. The shop-of-the-day image is sized from width.
	 */
	public int width;
	public int height;
	
	/**
	 * The inflated featured_view and the frame around it. Both are kept across view recreation, so
	 * onCreateView can return the same tree with its rows already built.
	 */
	ScrollView layout_2;
	FrameLayout lcontainer;

    /**
     * Display size read in onActivityCreated. Every tile width is a fraction of its x.
     */
    Point scrSize;
	/**
	 * Placeholder for the no-network state, added on top of the content inside lcontainer.
	 */
	View zeroView;
	
	/**
	 * At most maxLoad image loads run at once. counterLoad counts loads that have started but have
	 * not yet finished or failed.
	 */
	int maxLoad = 3;
	int counterLoad = 0;
	/**
	 * True between onResume and onPause. While it is false, deQueueImageLoad starts nothing, so
	 * items queued earlier wait in imgToLoad.
	 */
	boolean isFrontActivity = false;
    /**
     * Pending image loads in start order, with the head loaded first. It is created lazily on the
     * first enqueue.
     */
    ArrayList<URLPriority> imgToLoad = null;


    /**
     * Passes the shop to ShopViewContainer through MikeUtils.setNewResource, keyed by the ShopData
     * class string, rather than as a plain extra.
     */
    public void openShop(ShopData shopData) {
        Intent intent = new Intent(getActivity(),ShopViewContainer.class);
        MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
        startActivity(intent);
    }
    /**
     * Binds the shop-of-the-day view-all button to FeaturedOfTheDay. Only the first online entry
     * of onActivityCreated calls this.
     */
    public void openLnwShopOfTheDay(){
			Button viewAll = (Button)layout_2.findViewById(R.id.viewall_lnwoftheday);
			MikeUtils.setClickEffect(viewAll);
			viewAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent featuredList = new Intent(getActivity(),FeaturedOfTheDay.class);
					startActivity(featuredList);
				}
			});
		}
    /**
     * Wires the three view-all labels. Each one sends FeaturedList its cached array as a JSON
     * string, plus a viewType naming the row. While the array is still null, because its request
     * has not succeeded, it shows a toast instead.
     */
    public void openFeatureList() {
        TextView viewAllCup = (TextView) layout_2.findViewById(R.id.cup_viewall);
        MikeUtils.setClickEffect(viewAllCup);
        viewAllCup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(shopsRec != null){
                Intent featuredList = new Intent(getActivity(), FeaturedList.class);
                viewType = "adviceView";
                featuredList.putExtra("viewType", viewType);
                featuredList.putExtra("json", shopsRec.toString());
                startActivity(featuredList);
                }else{
                    Toast.makeText(v.getContext(),"ข้อมูลร้านค้าไม่พร้อม",Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView viewAllThunder = (TextView) layout_2.findViewById(R.id.thunder_viewall);
        MikeUtils.setClickEffect(viewAllThunder);
        viewAllThunder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(shopsHit != null) {
                    Intent popularList = new Intent(getActivity(), FeaturedList.class);
                    viewType = "hitView";
                    popularList.putExtra("viewType", viewType);
                    popularList.putExtra("json", shopsHit.toString());
                    startActivity(popularList);
                }else{
                    Toast.makeText(v.getContext(),"ข้อมูลร้านค้าไม่พร้อม",Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView viewAllNew = (TextView) layout_2.findViewById(R.id.ballon_viewall);
        MikeUtils.setClickEffect(viewAllNew);
        viewAllNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(shopsNew != null) {
                    Intent newList = new Intent(getActivity(), FeaturedList.class);
                    viewType = "newView";
                    newList.putExtra("viewType", viewType);
                    newList.putExtra("json", shopsNew.toString());
                    startActivity(newList);
                }else{
                    Toast.makeText(v.getContext(),"ข้อมูลร้านค้าไม่พร้อม",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept container may still be attached to the parent of an earlier view. Android lets a
        // view have only one parent, so it must be detached before being returned again.
        if (lcontainer != null){
            if (lcontainer.getParent() != null) {
                ((FrameLayout) lcontainer.getParent()).removeView(lcontainer);
            }
        }else{
            // Prefers the container's context and falls back to the activity.
            Context ctx = getActivity();
            if (container != null){
                if (container.getContext() != null){
                    ctx = container.getContext();
                }
            }
            lcontainer = new FrameLayout(ctx);
            MikeUtils.setSize(lcontainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Inflated with attachToRoot false because the scroll view is added to the frame by
            // hand on the next line.
            layout_2  = (ScrollView) inflater.inflate(R.layout.featured_view, container, false);
            lcontainer.addView(layout_2);
        }
        return lcontainer;
	}

    /**
     * Product mode has no shop of the day, so the header block and its view-all link are removed
     * from layout.
     */
    private void hideHeader(){
        ((ViewGroup)layout_2.findViewById(R.id.lnwoftheday_ll)).setVisibility(View.GONE);
        layout_2.findViewById(R.id.lnwoftheday_viewall).setVisibility(View.GONE);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d("lnw","enter FeatureView");
        scrSize = MikeUtils.getDisplaySize(getActivity());
		// Fallbacks for when the fields were not set in onCreateView: the root view is taken as
		// the frame and its first child as the scroll view.
		if (lcontainer == null){
			lcontainer = (FrameLayout)getView();
		}
		if (layout_2 == null){
			layout_2 = (ScrollView)lcontainer.getChildAt(0);
		}


        getActivity().setTitle("Featured");
        boolean gotNetStatus = true;
        // A status of zero or less counts as offline. The first time, the placeholder is sized to
        // the display, added over the content, and the method returns at once. On later offline
        // entries it is only shown again and the method goes on, so cached rows can be rebuilt,
        // but gotNetStatus stays false and no request is sent.
        if (MikeUtils.checkNetStatus(getActivity()) <= 0 ){
            gotNetStatus = false;
            if (zeroView==null){
                zeroView = MikeUtils.getZero(ZeroType.no_internet,getActivity());
                Point size = MikeUtils.getDisplaySize(getActivity());
                MikeUtils.setSize(zeroView, size.x, size.y);
                lcontainer.addView(zeroView);
                return;
            }
            zeroView.setVisibility(View.VISIBLE);
        }else{
            if (zeroView!=null){
                zeroView.setVisibility(View.GONE);
            }
        }

        // Re-entry after the first fetch. Rows are rebuilt from the cached arrays, and
        // checkShouldRender stops a row whose first tile already matches from getting duplicate
        // tiles.
        if (shouldNotReload) {
            // Resets the running-load count so the queue can start up to maxLoad fresh loads for
            // the tiles built here.
            counterLoad = 0;
            if (LnwApplication.yourAppURL == null) {
                setBackGroundTheDay();
                readShopTheDay();
                readShopRecommend();
                readShopHit();
                readShopNew();
            }else{
                hideHeader();
                readProductRecommend();
                readProductHit();
                readProductNew();

                // In product mode the three row headings are replaced with product labels.
                MikeUtils.setTextView(layout_2,R.id.featureShops1,"สินค้าแนะนำ");
                MikeUtils.setTextView(layout_2,R.id.featureShops2,"สินค้ายอดฮิต");
                MikeUtils.setTextView(layout_2,R.id.featureShops3,"สินค้ามาใหม่");
            }
            openFeatureList();
            return;
        }
		

		// Screen size is stored in width and height. readShopTheDay later uses width to size the
		// header image.
		Point sp = MikeUtils.getScreenSize(getActivity());
		width = sp.x;
		height = sp.y;

        if (LnwApplication.yourAppURL == null) {
            ViewGroup todayContainer = (ViewGroup) layout_2.findViewById(R.id.lnwoftheday_ll);

			setBackGroundTheDay();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
        }else{
            hideHeader();

            MikeUtils.setTextView(layout_2,R.id.featureShops1,"สินค้าแนะนำ");
            MikeUtils.setTextView(layout_2,R.id.featureShops2,"สินค้ายอดฮิต");
            MikeUtils.setTextView(layout_2,R.id.featureShops3,"สินค้ามาใหม่");
        }



        // Only the first online entry reaches here. Any dialog left from an earlier entry is
        // dismissed before a new one is shown.
        if (gotNetStatus){
            MikeUtils.dismissProgressDialog(pd);
            if (LnwApplication.yourAppURL == null) {
                pd = MikeUtils.getProgressDialog(getActivity(), "loading shops...");
                // Together with the += 3 below, shop mode adds 4 to loadCheck, one for each of its
                // four requests. Starting from 0, the dialog closes after the fourth callback.
                loadCheck++;
                loadShopToday();
                loadShopRecommend();
                loadShopHit();
                loadShopNew();
            }else{
                pd = MikeUtils.getProgressDialog(getActivity(), "loading products...");
                loadProductRecommend();
                loadProductHit();
                loadProductNew();
            }
            // Product mode gets only these 3, matching its three requests.
            loadCheck += 3;
            // Set as soon as the requests are sent, not when they succeed. A failed request leaves
            // its array null, and later rebuilds of that row end in the read method's catch.
            shouldNotReload=true;
            openFeatureList();
            openLnwShopOfTheDay();
        }

	}
	
	/**
	 * Fetches the shop of the day. On success it stores the "shop" object and fills the header. A
	 * null response just returns, and parse failures are only printed.
	 */
	private void loadShopToday() {
        mikeHTTP mikehttp;
        mikehttp = new mikeHTTP(new MikeHTTPInterface() {

				@Override
                public void onResponse(String response) {
					// The countdown runs before the null check in every loader, so a failed
					// request still counts toward closing the dialog.
					checkDismissDialog();
					if (response == null){return;}
					try {
						JSONObject jso = new JSONObject(response);
                        shopTheDay = jso.getJSONObject("shop");
						readShopTheDay();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
        },(LnwApplication) getActivity().getApplication());

        mikehttp.execute(new String[] {"https://api.lnwshop.com/json/shoptoday"});
    }
    /**
     * Fills the header from shopTheDay. If shopTheDay is null or a key is missing, the exception
     * lands in the catch and the header keeps its previous content.
     */
    private void readShopTheDay() {
        try {
            shopToday_name = shopTheDay.getString("name");
            shopToday_desc = shopTheDay.getString("text");
            shopToday_img = shopTheDay.getString("picture");
            ofTheDayTitle = (TextView) layout_2.findViewById(R.id.lnwoftheday_text);
            ofTheDayDesc = (TextView) layout_2.findViewById(R.id.lnwoftheday_text_desc);
            ofTheDayTitle.setText(Html.fromHtml(MikeUtils.unescapeSpecialChar(shopToday_name)));
            // An empty or missing description hides its text view instead of showing a blank line.
            if (shopToday_desc == null || shopToday_desc.contentEquals("")) {
                ofTheDayDesc.setVisibility(View.GONE);
            } else {
                ofTheDayDesc.setVisibility(View.VISIBLE);
                ofTheDayDesc.setText(Html.fromHtml(MikeUtils.unescapeSpecialChar(shopToday_desc)));
            }
            ofTheDayImg = (ImageView) layout_2.findViewById(R.id.lnwtheday_content);
            // The image spans the full width, with a height of width × 0.6826859776. For a width
            // of 1080 that is (int)737.3 = 737.
            MikeUtils.setSize(ofTheDayImg, width, (int)(width * 0.6826859776) );
            // The header image is loaded directly, outside the throttled queue.
            MikeUtils.loadImageTo(shopToday_img, ofTheDayImg, null);

            MikeUtils.setClickEffect(ofTheDayImg);

            // A click builds a ShopData from domain, id and name at click time. A missing key is
            // passed to mikeHandleError instead of opening the shop.
            ofTheDayImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                    ShopData shopData = new ShopData(shopTheDay.getString("domain"));
                    shopData.shopID = shopTheDay.getString("id");
                    shopData.shopName = shopTheDay.getString("name");
                    openShop(shopData);
                } catch (JSONException e) {
                    MikeUtils.mikeHandleError(e);
                }
                }
            });

        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "feature view read shop the day fail");
        }

    }

	/**
	 * Fetches recommended shops into shopsRec. On a null response it shows a toast if the fragment
	 * is still attached and keeps the old array. The attachment check matters because the callback
	 * can arrive after the activity is gone.
	 */
	private void loadShopRecommend() {
        mikeHTTP mikehttp = new mikeHTTP (new MikeHTTPInterface() {

                @Override
                public void onResponse(String response) {
					checkDismissDialog();
					if (response == null){
						if (getActivity() != null) {
							Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
							t.show();
						}
						return;
					}
					try {
						JSONObject jso = new JSONObject(response);
						shopsRec = jso.getJSONArray("shops");
						readShopRecommend();

					} catch (Exception e) {
						MikeUtils.mikeHandleError(e, "featureView load recommend shops fail");
					}
				}
        }, (LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{"https://api.lnwshop.com/json/shopshow/recommended"});
    }
    /**
     * Builds one tile per recommended shop in advice_view. A null shopsRec or a missing key ends
     * the loop in the catch, leaving tiles already added in place.
     */
    private void readShopRecommend(){
        try {
            LinearLayout advice_view = (LinearLayout) layout_2.findViewById(R.id.advice_view);
            boolean shouldRender = checkShouldRender(advice_view, shopsRec, true);
            for (int i = 0; (shouldRender) && (i < shopsRec.length()); i++) {
                final JSONObject shopDetail = shopsRec.getJSONObject(i);
                JSONObject statObject = shopDetail.getJSONObject("stat");
                String title = shopDetail.getString("name");
                // Visit count comes from stat.pageviews, formatted by MikeUtils.getCurrencyString.
                String desctext = "เยี่ยมชม " + MikeUtils.getCurrencyString(statObject.getString("pageviews")) + " ครั้ง";
                String imgURL = shopDetail.getString("avatar");
                LinearLayout product = (LinearLayout) getLayoutInflater().inflate(R.layout.featured_row, null);
                // A tile is the display width divided by 2.5. For x = 1080 the tile is 432 px, its
                // image is 420 px wide, and 420*21/32 = 275 px high after integer division.
                int newWidth = (int)(scrSize.x / 2.5);
                MikeUtils.setSize(product, newWidth,MikeUtils.defaultValue);
                ImageView imgArea = (ImageView) product.findViewById(R.id.imageView1);
                MikeUtils.setSize(imgArea, newWidth - 12, (newWidth - 12)*21/32);
                TextView title_area = (TextView) product.findViewById(R.id.textView1);
                title_area.setText(title);
                TextView desc_area = (TextView) product.findViewById(R.id.textView2);
                desc_area.setText(desctext);
                URLPriority qItem = new URLPriority();
                qItem.imgv = imgArea;
                qItem.url = imgURL;
                // Priority i*3 decides where enQueueImageLoad inserts the item, so earlier tiles
                // start loading before later ones.
                qItem.priority = i * 3;
                self.enQueueImageLoad(qItem);
                // The tile's tag is the shop id, which checkShouldRender compares against on the
                // next rebuild.
                product.setTag(shopDetail.optString("id"));
                advice_view.addView(product);
                // Only the first tile registers a layout listener. After layout it sets the row
                // container's height to the first tile's measured height, then removes itself so
                // it runs once.
                if (i == 0) {
                    product.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LinearLayout advice_view = (LinearLayout) layout_2.findViewById(R.id.advice_view);
                            LinearLayout productRow = (LinearLayout) advice_view.findViewById(R.id.featured_row);
                            MikeUtils.setSize(advice_view, MikeUtils.defaultValue, productRow.getHeight());
                            MikeUtils.removeOnGlobalLayoutListener(productRow, this);
                        }
                    });
                }

                MikeUtils.setClickEffect(product);
                product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ShopData shopData = new ShopData(shopDetail.getString("domain"));
                            shopData.shopID = shopDetail.getString("id");
                            shopData.shopName = shopDetail.getString("name");
                            openShop(shopData);
                        } catch (JSONException e) {
                            MikeUtils.mikeHandleError(e);
                        }
                    }
                });
            }
        } catch (Exception e) {
	        MikeUtils.mikeHandleError(e, "feature view read shop fail");
        }
    }

    /**
     * Same flow as loadShopRecommend, for the popular endpoint into shopsHit.
     */
    private void loadShopHit() {
        mikeHTTP mikehttp = new mikeHTTP(new MikeHTTPInterface() {

            @Override
            public void onResponse(String response) {
                checkDismissDialog();
				if (response == null){
					if (getActivity() != null) {
						Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
						t.show();
					}
					return;
				}
                try {
                    JSONObject jso = new JSONObject(response);
                    shopsHit = jso.getJSONArray("shops");
                    readShopHit();
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "featureView load popular shops fail");
                }
            }
        }, (LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{"https://api.lnwshop.com/json/shopshow/popular"});
    }
    /**
     * Same tile building as readShopRecommend into hit_view. Here the description is drawn in
     * boldGray, and a click with a missing key is only printed.
     */
    private void readShopHit(){
        try {
            LinearLayout hit_view = (LinearLayout) layout_2.findViewById(R.id.hit_view);
            boolean shouldRender = checkShouldRender(hit_view, shopsHit, true);
            for (int i = 0; (shouldRender) && (i < shopsHit.length()); i++) {
                final JSONObject shopDetail = shopsHit.getJSONObject(i);
                JSONObject statObject = shopDetail.getJSONObject("stat");
                String title = shopDetail.getString("name");
                String desctext = "เยี่ยมชม " + MikeUtils.getCurrencyString(statObject.getString("pageviews")) + " ครั้ง";
                String imgURL = shopDetail.getString("avatar");
                LinearLayout product = (LinearLayout) getLayoutInflater().inflate(R.layout.featured_row, null);
                int newWidth = (int)(scrSize.x / 2.5);
                MikeUtils.setSize(product, newWidth,MikeUtils.defaultValue);
                ImageView imgArea = (ImageView) product.findViewById(R.id.imageView1);
                MikeUtils.setSize(imgArea, newWidth - 12, (newWidth - 12)*21/32);
                TextView title_area = (TextView) product.findViewById(R.id.textView1);
                title_area.setText(title);
                TextView desc_area = (TextView) product.findViewById(R.id.textView2);
                desc_area.setText(desctext);
                desc_area.setTextColor(getResources().getColor(R.color.boldGray));
                URLPriority qItem = new URLPriority();
                qItem.imgv = imgArea;
                qItem.url = imgURL;
                qItem.priority = i * 3;
                self.enQueueImageLoad(qItem);
                product.setTag(shopDetail.optString("id"));

                hit_view.addView(product);
                if (i == 0) {
                    product.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LinearLayout hit_view = (LinearLayout) layout_2.findViewById(R.id.hit_view);
                            LinearLayout productRow = (LinearLayout) hit_view.findViewById(R.id.featured_row);
                            MikeUtils.setSize(hit_view, MikeUtils.defaultValue, productRow.getHeight());
                            MikeUtils.removeOnGlobalLayoutListener(productRow,this);
                        }
                    });
                }
                MikeUtils.setClickEffect(product);
                product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ShopData shopData = new ShopData(shopDetail.getString("domain"));
                            shopData.shopID = shopDetail.getString("id");
                            shopData.shopName = shopDetail.getString("name");
                            openShop(shopData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
	        MikeUtils.mikeHandleError(e, "featureView");
        }
    }

    /**
     * Same flow as loadShopRecommend, for the new-release endpoint into shopsNew.
     */
    private void loadShopNew() {
        mikeHTTP mikehttp = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                checkDismissDialog();
				if (response == null){
					if (getActivity() != null) {
						Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
						t.show();
					}
					return;
				}
                try {
                    JSONObject jso = new JSONObject(response);
                    shopsNew = jso.getJSONArray("shops");
                    readShopNew();
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "featureView load new shops fail");
                }
            }
        },(LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{"https://api.lnwshop.com/json/shopshow/newrelease"});
    }
    /**
     * Same tile building as readShopRecommend into new_view, without the height-setting layout
     * listener.
     */
    private void readShopNew(){
        try {
            LinearLayout new_view = (LinearLayout) layout_2.findViewById(R.id.new_view);
            boolean shouldRender = checkShouldRender(new_view, shopsNew, true);
            for (int i = 0; (shouldRender) && (i < shopsNew.length()); i++) {
                final JSONObject shopDetail = shopsNew.getJSONObject(i);
                JSONObject statObject = shopDetail.getJSONObject("stat");
                String title = shopDetail.getString("name");
                String desctext = "เยี่ยมชม " + MikeUtils.getCurrencyString(statObject.getString("pageviews")) + " ครั้ง";
                String imgURL = shopDetail.getString("avatar");
                LinearLayout product = (LinearLayout) getLayoutInflater().inflate(R.layout.featured_row, null);
                int newWidth = (int)(scrSize.x / 2.5);
                MikeUtils.setSize(product, newWidth,MikeUtils.defaultValue);
                ImageView imgArea = (ImageView) product.findViewById(R.id.imageView1);
                MikeUtils.setSize(imgArea, newWidth - 12, (newWidth - 12)*21/32);
                TextView title_area = (TextView) product.findViewById(R.id.textView1);
                title_area.setText(title);
                TextView desc_area = (TextView) product.findViewById(R.id.textView2);
                desc_area.setText(desctext);
                URLPriority qItem = new URLPriority();
                qItem.imgv = imgArea;
                qItem.url = imgURL;
                qItem.priority = i * 3;
                self.enQueueImageLoad(qItem);
                product.setTag(shopDetail.optString("id"));
                new_view.addView(product);
                MikeUtils.setClickEffect(product);

                product.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ShopData shopData = new ShopData(shopDetail.getString("domain"));
                            shopData.shopID = shopDetail.getString("id");
                            shopData.shopName = shopDetail.getString("name");
                            openShop(shopData);
                        } catch (JSONException e) {
                            MikeUtils.mikeHandleError(e, "featureView click new shop fail");
                        }
                    }
                });
            }
        } catch (Exception e) {
	        MikeUtils.mikeHandleError(e, "feature view read shop new");
        }
    }

    /**
     * In product mode shopsRec holds products. Each tile shows the name and the price text from
     * ProductData2.convertProductPrice. It uses the first entry of "images", or the shop's
     * nopicture.jpg under yourAppURL when that array is empty.
     */
    private void readProductRecommend(){
        try {
            LinearLayout favorite_view = (LinearLayout) layout_2.findViewById(R.id.advice_view);
            boolean shouldRender = checkShouldRender(favorite_view, shopsRec, true);
            for (int i = 0; (shouldRender) && (i < shopsRec.length()); i++) {
                JSONObject product = shopsRec.getJSONObject(i);
                String name = product.getString("name");
                String desctext = ProductData2.convertProductPrice(product);
                String imgURL = "http://"+LnwApplication.yourAppURL+"/images/nopicture.jpg";
                if(!MikeUtils.checkJsonArrayEmpty(product, "images")){
                    JSONArray images = product.getJSONArray("images");
                    imgURL = images.getString(0);
                }
                getProductBox(favorite_view,name,desctext,imgURL,i,product, R.id.advice_view);
            }
        }catch (Exception e){
            MikeUtils.mikeHandleError(e,"feature view load product recommend");
        }
    }

    /**
     * Decides whether a row should be (re)built. An empty row or an empty array returns the passed
     * default. A first item without "id" returns false. Otherwise the row is built only when its
     * first child's tag differs from the first item's id. Every tile, shop or product, carries its
     * item's id as its tag.
     */
    private boolean checkShouldRender(LinearLayout row,JSONArray items,boolean shouldRender) throws JSONException {
        if (row.getChildCount() > 0 && items.length() > 0){
            JSONObject firstItem = items.getJSONObject(0);
            if (!firstItem.has("id")){
                return false;
            }
            Object tag = row.getChildAt(0).getTag();
            // Example: if the first tile is tagged "17" and the first item's id is "17", the
            // result is false and a rebuild from the same cached array adds nothing. A different
            // first id, or an untagged first tile, gives true.
            if ((tag == null) || (!firstItem.getString("id").contentEquals(tag.toString()))){
                shouldRender = true;
            }else{
                shouldRender = false;
            }
        }
        return shouldRender;
    }
    /**
     * Fetches recommended products from the app's own API, built from yourAppID by
     * MikeUtils.getNewApiURL, and stores the "products" array in shopsRec.
     */
    private void loadProductRecommend() {
        mikeHTTP mikehttp = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                checkDismissDialog();
                if (response == null){
                    if (getActivity() != null) {
                        Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
                        t.show();
                    }
                }
                try {
                    JSONObject jso = new JSONObject(response);
                    shopsRec = jso.getJSONArray("products");
                    readProductRecommend();
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e,"feature view load product recommend");
                }
            }
        }, (LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{MikeUtils.getNewApiURL(LnwApplication.yourAppID)+"/json/showroom/recommend"});
    }

    /**
     * Builds one product tile into viewGroup with the same sizing as the shop tiles. The title is
     * hidden, the name goes in the second text view capped at two lines, and the price goes in the
     * third along with its price view. The image is queued at priority index*3.
     */
    private void getProductBox(ViewGroup viewGroup, String name, String desctext, String imgURL, int index, final JSONObject product, final int containerID){
        LinearLayout productView = (LinearLayout) getLayoutInflater().inflate(R.layout.featured_row, null);
        int newWidth = (int)(scrSize.x / 2.5);
        MikeUtils.setSize(productView, newWidth,MikeUtils.defaultValue);
        ImageView imgArea = (ImageView) productView.findViewById(R.id.imageView1);
        MikeUtils.setSize(imgArea, newWidth - 12, (newWidth - 12)*21/32);
        TextView title_area = (TextView) productView.findViewById(R.id.textView1);
        title_area.setVisibility(View.GONE);
        TextView desc_area = (TextView) productView.findViewById(R.id.textView2);
        desc_area.setText(name);
        desc_area.setMaxLines(2);
        TextView desc_area2 = (TextView) productView.findViewById(R.id.textView3);
        desc_area2.setVisibility(View.VISIBLE);
        desc_area2.setText(desctext);
        View view_price = productView.findViewById(R.id.view1);
        view_price.setVisibility(View.VISIBLE);
        URLPriority qItem = new URLPriority();
        qItem.imgv = imgArea;
        qItem.url = imgURL;
        qItem.priority = index * 3;
        self.enQueueImageLoad(qItem);
        viewGroup.addView(productView);
        // The first tile's listener finds its row by containerID. If the container or a
        // featured_row is missing, it returns without removing itself, so it tries again on the
        // next layout pass.
        if (index == 0) {
            productView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    LinearLayout advice_view = (LinearLayout) layout_2.findViewById(containerID);
                    if (advice_view == null){
                        return;
                    }
                    LinearLayout productRow = (LinearLayout) advice_view.findViewById(R.id.featured_row);
                    if (productRow == null){
                        return;
                    }
                    MikeUtils.setSize(advice_view, MikeUtils.defaultValue, productRow.getHeight());
                    MikeUtils.removeOnGlobalLayoutListener(productRow, this);
                }
            });
        }

        MikeUtils.setClickEffect(productView);
        productView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // A click builds a ProductData2 from the product JSON and the application's
                    // yourAppShopData, then opens it through MikeHub.openProduct with this
                    // fragment.
                    ProductData2 pD = new ProductData2(product,((LnwApplication) getActivity().getApplication()).yourAppShopData);
                    MikeHub.openProduct(self,pD);
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e);
                }
            }
        });
        // The tag is set only when the product has an id. An untagged first tile makes
        // checkShouldRender rebuild the row every time.
        try {
            if (product.has("id")){
                productView.setTag(product.getString("id"));
            }
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e);
        }

    }

    /**
     * Same as readProductRecommend, reading shopsHit into hit_view.
     */
    private void readProductHit(){
        try {
            LinearLayout hit_view = (LinearLayout) layout_2.findViewById(R.id.hit_view);
            boolean shouldRender = checkShouldRender(hit_view, shopsHit, true);
            for (int i = 0; (shouldRender) && (i < shopsHit.length()); i++) {
                JSONObject product = shopsHit.getJSONObject(i);
                String name = product.getString("name");
                String desctext = ProductData2.convertProductPrice(product);
                String imgURL = "http://"+LnwApplication.yourAppURL+"/images/nopicture.jpg";
                if(!MikeUtils.checkJsonArrayEmpty(product, "images")) {
                    JSONArray images = product.getJSONArray("images");
                    imgURL = images.getString(0);
                }

                getProductBox(hit_view,name,desctext,imgURL,i,product, R.id.hit_view);
            }
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e,"feature view load product hits");
        }
    }
    /**
     * Fetches hot products into shopsHit and renders them through readProductHit.
     */
    private void loadProductHit(){
        mikeHTTP mikehttp = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                checkDismissDialog();
				if (response == null){
					if (getActivity() != null) {
						Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
						t.show();
					}
				}
                try {
                    JSONObject jso = new JSONObject(response);
                    shopsHit = jso.getJSONArray("products");
                    readProductHit();
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e,"feature view load product hits");
                }
            }
        }, (LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{MikeUtils.getNewApiURL(LnwApplication.yourAppID) + "/json/showroom/hot"});
    }

    /**
     * Same as readProductRecommend, reading shopsNew into new_view. It runs on the reload path.
     */
    private void readProductNew(){
        try {
            LinearLayout new_view = (LinearLayout) layout_2.findViewById(R.id.new_view);
            boolean shouldRender = checkShouldRender(new_view, shopsNew, true);
            for (int i = 0; (shouldRender) && (i < shopsNew.length()); i++) {
                JSONObject product = shopsNew.getJSONObject(i);
                String name = product.getString("name");
                String desctext = ProductData2.convertProductPrice(product);
                String imgURL = "http://"+LnwApplication.yourAppURL+"/images/nopicture.jpg";
                if(!MikeUtils.checkJsonArrayEmpty(product, "images")) {
                    JSONArray images = product.getJSONArray("images");
                    imgURL = images.getString(0);
                }

                getProductBox(new_view,name,desctext,imgURL,i,product, R.id.new_view);

            }
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e,"feature view load product New");
        }
    }

    /**
     * Fetches new products into shopsNew. This callback builds a tile for every product itself
     * through getProductBox, without the checkShouldRender test used by readProductNew.
     */
    private void loadProductNew(){
        mikeHTTP mikehttp = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                checkDismissDialog();
				if (response == null){
					if (getActivity() != null) {
						Toast t = Toast.makeText(getActivity(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT);
						t.show();
					}
				}
                try {
                    JSONObject jso = new JSONObject(response);
                    shopsNew = jso.getJSONArray("products");
                    LinearLayout new_view = (LinearLayout) layout_2.findViewById(R.id.new_view);
                    for (int i = 0; i < shopsNew.length(); i++) {
                        JSONObject product = shopsNew.getJSONObject(i);
                        String name = product.getString("name");
                        String imgURL = "http://"+LnwApplication.yourAppURL+"/images/nopicture.jpg";
                        if(!MikeUtils.checkJsonArrayEmpty(product, "images")) {
                            JSONArray images = product.getJSONArray("images");
                            imgURL = images.getString(0);
                        }

                        String desctext = ProductData2.convertProductPrice(product);
                        getProductBox(new_view,name,desctext,imgURL,i,product, R.id.new_view);
                    }
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e,"feature view load product New");
                }
            }
        }, (LnwApplication) getActivity().getApplication());
        mikehttp.execute(new String[]{MikeUtils.getNewApiURL(LnwApplication.yourAppID)+"/json/showroom/new"});
    }
	/**
	 * Called once per request callback. The dialog closes only when the count lands exactly on
	 * zero.
	 */
	public void checkDismissDialog(){
	loadCheck--;
		if(loadCheck==0){
		MikeUtils.dismissProgressDialog(pd);

		}
	}
	
	
	
	
     @Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    	
    		// Set here so it exists before onActivityCreated starts building tiles that call
    		// self.enQueueImageLoad.
    		self = this;
    		setHasOptionsMenu(true);
    }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
    @Override
    public void onSaveInstanceState(Bundle outState){
    }

    /**
     * Inserts the item at index priority when that index lies inside the list, and otherwise
     * appends it, then starts loads if a slot is free. Example with 4 items queued: a first tile
     * (priority 0) goes to the head, a second tile (priority 3) goes to index 3, and a third tile
     * (priority 6) is appended.
     */
    public void enQueueImageLoad(URLPriority item){
        if (imgToLoad == null){
            imgToLoad = new ArrayList<URLPriority>();
        }
        if (item.priority < imgToLoad.size()){
            imgToLoad.add(item.priority, item);
        }else{
            imgToLoad.add(item);
        }
        if (counterLoad < maxLoad) {
            deQueueImageLoad();
        }
    }
    /**
     * Takes items from the head until maxLoad loads are running or the queue is empty. It returns
     * at once when the fragment is not resumed, and the items then wait for onResume.
     */
    private void deQueueImageLoad(){
        if (isFrontActivity == false){return;}
        while (true) {
            if (counterLoad < maxLoad && (imgToLoad.size()>0)) {
                final URLPriority item = imgToLoad.get(0);
                imgToLoad.remove(0);
                // The slot is counted now, even when the load itself waits for layout below.
                counterLoad++;
                // A width of zero means the view has not been laid out yet. The load is deferred
                // to the next global layout, so the image request sees the view's real size.
                if (item.imgv.getWidth() == 0) {
                    // wait until the view has been laid out before loading
                    item.imgv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            doLoadImageUIL(item);
                            MikeUtils.removeOnGlobalLayoutListener(item.imgv,this);
                        }
                    });
                }else{
                    doLoadImageUIL(item);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Loads the image with CENTER_CROP through MikeUtils.loadImageTo and a Glide listener. Success
     * and failure both free a slot and pull the next queued item, so one failing URL does not
     * stall the queue.
     */
    private void doLoadImageUIL(URLPriority item){
        item.imgv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        MikeUtils.loadImageTo(item.url, item.imgv, new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                counterLoad--;
                // self is null after onDestroy, so completions arriving afterwards start nothing
                // new.
                if (self != null) {
                    self.deQueueImageLoad();
                }
                // Returning false leaves Glide's normal handling of the target in place.
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                counterLoad--;
                if (self != null) {
                    self.deQueueImageLoad();
                }
                return false;
            }
        });
    }
	
	@Override
	public void onResume() {
        // The flag must be set before draining, because deQueueImageLoad returns immediately while
        // it is false.
        isFrontActivity = true;
        if (imgToLoad!=null){
            if (imgToLoad.size() > 0){
                deQueueImageLoad();
            }
        }
		super.onResume();
	}
	
	@Override
	public void onPause() {
		// Loads already running still finish and decrement counterLoad, but nothing new starts
		// until onResume sets the flag again.
		MikeUtils.dismissProgressDialog(pd);
        isFrontActivity = false;
		super.onPause();
	}
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops the views, cached data and queue. Clearing self also stops image callbacks from
        // pulling more work from the queue.
        layout_2 = null;
        ofTheDayImg = null;
        ofTheDayDesc = null;
        ofTheDayTitle = null;
        image = null;
        shopToday_img = null;
        shopToday_desc = null;
        shopToday_name = null;
        viewURL = null;
        viewType = null;
        self = null;
        scrSize = null;
        zeroView = null;
        shopsNew = null;
        shopsHit = null;
        shopsRec = null;
        shopTheDay = null;
        MikeUtils.dismissProgressDialog(pd);
        imgToLoad = null;
    }
	private void setBackGroundTheDay() {
	}
}
