/*
 * Turns either a JSON array or a list of objects into ListView rows, with the row layout chosen by
 * an AdapterMode value. Each constructor calls initdata before initAdapter, because initdata sets
 * heightMax and initAdapter sizes viewHeights from it. getView either hands each row to a supplied
 * EasyAdapterInterface, packing two items per row in history_shop and favourite modes, or builds
 * product, category, forum, board and blog rows itself and records each row's height. The static
 * helpers set price labels, status badges and image frames on any view with the matching ids, so
 * other row builders can call them too.
 */
package mike.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Stack;

import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.BlogEntry;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.SerialBitmap;
import lnw.lnwshoplib.datatype.URLPriority;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.ReSizableImageViewInterface;

import mike.customview.AutoResizeTextView;
import mike.customview.ResizableImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import tow.utils.TowUtils;

public class EasyAdapter extends BaseAdapter {
	private Activity activity;
	Stack<URLPriority> stack;
	int maxProcess = 3;
	int counter=0;
	ArrayList<ResizableImageView> imageList;
	/**
	 * When set, getView hands every row to this object and none of the built-in row builders run.
	 */
	private EasyAdapterInterface adapterInterface = null;
	/**
	 * Exactly one of data and data2 is set by initdata, and getCount, getItem, getData and getView
	 * all decide which source to read by testing which one is null.
	 */
	private JSONArray data = null;
	private ArrayList<Object> data2=null;
	
	public AdapterMode viewMode;
	/**
	 * Measured size of a row image, cached by the first product or category row and then shared by
	 * both, so the image is measured only once.
	 */
	private  Point imageSize; 
	/**
	 * getView builds rows itself only for product, category, forum, board and blog; with an
	 * interface, history_shop, favourite, history_product and order_shop get special data, and
	 * every other mode gets the JSON object at the row index.
	 */
	static public enum AdapterMode{
		product, shop, category 
		, forum, board, blog
		, favourite, history_shop, shop_article
		, shop_category, search_category, shop_month, feature_list
		,general_interface, search_result
		,me_message
		,order_shop, order_order
		,history_product
		, coupon
	}
	private LayoutInflater inflater = null;
	/**
	 * Builds an adapter over a list of objects with no row interface, so rows come from the
	 * built-in builders.
	 */
	public EasyAdapter(Activity activity, ArrayList<Object> list, AdapterMode viewMode ){
		super();
		initdata(null, list);
		initAdapter(activity, viewMode , null);
	}
	public EasyAdapter(Activity activity, ArrayList<Object> list, AdapterMode viewMode , EasyAdapterInterface adapterInterface){
		super();
		initdata(null, list);
		initAdapter(activity, viewMode, adapterInterface);
	}
	public EasyAdapter(Activity activity, JSONArray data, AdapterMode viewMode ){
		super();
		initdata(data, null);
		initAdapter(activity, viewMode, null);
	}
	public EasyAdapter(Activity activity, JSONArray data, AdapterMode viewMode , EasyAdapterInterface adapterInterface){
		super();
		initdata(data, null);
		initAdapter(activity, viewMode, adapterInterface);
	}
	/**
	 * Replaces only the JSON source; heightMax and viewHeights keep the values computed for the
	 * earlier data.
	 */
	public void setData(JSONArray data){
		this.data = data;
	}
	/**
	 * The list wins when it is non-null; otherwise the JSON array is stored. heightMax becomes the
	 * raw item count, so a 5-item array gives heightMax 5 even when rows pair items.
	 */
	private void initdata(JSONArray data, ArrayList<Object> data2){
		if(data2 == null){
			this.data =  data;
			this.heightMax = data.length();
		}else{
			this.data2 = data2;
			this.heightMax = data2.size();
		}
	}
	/**
	 * @return JSONArray  or  ArrayList<Object>
	 */
	public Object getData() {
		if(data2 == null)
			return data;
		return data2;
	}
	/**
	 * Captured from the first getView parent, which is cast to ListView.
	 */
	private ListView myList;
	private int heightMax;
	/**
	 * One slot per raw item, indexed by row position; 0 means no height has been recorded for that
	 * position yet.
	 */
	public int[] viewHeights;
	/**
	 * Counts recordings made by readHeightFromView; recording stops once it reaches heightMax.
	 */
	private int heightReaded;
	private int heightSum;
	
	/**
	 * A non-null interface replaces the current one, so passing null keeps any interface already
	 * set. A null activity returns early, which leaves viewMode, inflater and viewHeights unset.
	 */
	private void initAdapter(Activity activity, AdapterMode viewMode , EasyAdapterInterface adapterInterface) {
		if(adapterInterface != null)
			this.adapterInterface = adapterInterface;
		if(activity == null){
			Log.e("mike", "init easy adapter no initial activity");
			return;
		}
		this.viewMode = viewMode;
		this.activity = activity;
		this.imageSize = null;
		this.heightReaded = 0;
		this.heightSum = 0;
		this.viewHeights = new int[this.heightMax];
		
		if(activity!=null )
			inflater  = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * @param viewMode the viewMode to set
	 */
	public void setMode(AdapterMode viewMode) {
		this.viewMode = viewMode;
	}
	@Override
	public int getCount() {
		if(this.data == null && this.data2 == null)
			return 0;
		if(this.data == null){
			if( this.viewMode==AdapterMode.history_shop)
				return (int) Math.ceil(data2.size()/2d);
			return this.data2.size();
		}
		// favourite rows show two items each
		if(this.viewMode!=null && this.viewMode == AdapterMode.favourite){
			return (int) Math.ceil(this.data.length()/2d);
		}
		return this.data.length();
	}
	@Override
	public Object getItem(int i) {
		try {
			if(this.data == null){
				return data2.get(i);
			}
			return data.get(i) ;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	@Override
	public long getItemId(int i) { return i; }
	/**
	 * Inflates a throwaway forum or board row and measures it with no size limit, because both
	 * specs are UNSPECIFIED with size 0. The result is the layout's natural height; product and
	 * every other mode return 0.
	 */
	public float measureHeight(){
		float viewHeight = 0;
		if(this.viewMode == AdapterMode.product){
			
		}else if(this.viewMode == AdapterMode.forum){
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.forum_row, null);
			view.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED));
			Rect rect = new Rect();
			view.getDrawingRect(rect);
			viewHeight = view.getMeasuredHeight();
			
		}else if(this.viewMode == AdapterMode.board){
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.forum_topic_row, null);
			view.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED));
			Rect rect = new Rect();
			view.getDrawingRect(rect);
			viewHeight = view.getMeasuredHeight();
			
		}
		return viewHeight;
	}
	
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		if(myList==null && viewgroup!=null)
			myList = ((ListView)viewgroup);
		if(this.data == null && this.data2 == null){
			view = inflater.inflate(R.layout.no_data_row, null);
			return view;
		}
		if(adapterInterface != null){
			try {
				// Row i takes items 2i and 2i+1 when they exist; with 5 items, row 2 gets only
				// item 4.
				if( this.viewMode == AdapterMode.history_shop) {
					ArrayList<Object> dataList = new ArrayList<Object>(); 
					if((i*2) < data2.size())
						dataList.add(data2.get(i*2));
					if((i*2+1) < data2.size())
						dataList.add(data2.get(i*2 + 1));
					return adapterInterface.getView(i, view, dataList, inflater, viewgroup); 		
				}else if(this.viewMode == AdapterMode.favourite){
					// The pair goes to the interface as a JSON object with keys d1 and d2, and d2
					// is missing on an odd last row.
					JSONObject d1 = new JSONObject(); 
					if((i*2) < data.length())
						d1.put("d1", data.getJSONObject(i*2));
					if((i*2+1) < data.length())
						d1.put("d2", data.getJSONObject(i*2 + 1));
					return adapterInterface.getView(i, view, d1, inflater, viewgroup); 
				}else if(this.viewMode == AdapterMode.history_product
						|| this.viewMode == AdapterMode.order_shop){
					return adapterInterface.getView(i, view, data2.get(i), inflater, viewgroup);
				}else{
					// Every other mode reads the JSON source, so it needs an adapter built from a
					// JSONArray.
					return adapterInterface.getView(i, view , data.getJSONObject(i) , inflater , viewgroup);
				}
			} catch (Exception e) {
				Log.e("mike",	"EasyAdapter using interface with json fail "
						+ (data!=null ? data.toString() : "") + ( data2!=null ? data2.toString() :"")	);
				e.printStackTrace();
				view = inflater.inflate(R.layout.no_data_row, null);
				return view;
			}
			
		}
		try {
			View rowView;
			if(this.viewMode == AdapterMode.product){
				rowView = getProductView(i, view, viewgroup);
			}else if(this.viewMode == AdapterMode.category){
				rowView = getCategoryView(i, view, viewgroup);
			}else if(this.viewMode == AdapterMode.forum){
				rowView = getForumView(i, view, viewgroup);
			}else if(this.viewMode == AdapterMode.board){
				rowView = getBoardView(i, view, viewgroup);
			}else if(this.viewMode == AdapterMode.blog){
				rowView = getBlogView(i, view, viewgroup);
			}else{
				rowView = inflater.inflate(R.layout.no_data_row, null);
			}
			// Runs on every row the builders return, including the no-data row for unhandled
			// modes.
			if(rowView!=null)
				readHeightFromView(rowView, i);
			return rowView;
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "get product view error");
			if(view == null){
				TextView textView = new TextView(viewgroup.getContext());
				// setTextAlignment exists only from API 17, hence the version check and the
				// TargetApi annotation on the method.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				textView.setTextColor(Color.BLACK);
				textView.setText("การอ่านข้อมูลผิดพลาด");
				return textView;
			}else{
				return view;				
			}
		
		}
			
	}

	/**
	 * Records getHeight, which is 0 for a view not yet laid out. A 0 leaves the slot empty, so the
	 * same position can be recorded again later, raising heightReaded each time.
	 */
	private void readHeightFromView(View view, int i) {
		if(heightReaded < heightMax){
			int h = view.getHeight();
			if(viewHeights[i]==0){
				viewHeights[i] = h;
				heightSum += h;
				heightReaded ++;
			}
		}
	}

	/**
	 * Reuses the recycled view if there is one. An image with width 0 has not been laid out yet,
	 * so a one-shot layout listener later sets its height to half its width (300 px wide gives 150
	 * px) and then removes itself.
	 */
	private View getBlogView(int i, View view, ViewGroup viewgroup) {
		if(view==null)
			view = inflater.inflate(R.layout.blog_row, null);
		final TextView title_h= (TextView) view.findViewById(R.id.blog_list_title);
		final ImageView bimage = (ImageView) view.findViewById(R.id.blog_list_image);
		if(bimage.getWidth() == 0){
			bimage.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							int width  = bimage.getWidth();
							MikeUtils.setSize(bimage, width, (int) (width /2.0f));
							MikeUtils.removeOnGlobalLayoutListener(bimage, this);
						}
					});
		}
		final TextView date_h= (TextView) view.findViewById(R.id.blog_list_text1);
		final TextView creator_h= (TextView) view.findViewById(R.id.blog_list_text2);
		// Fields are set in order, so a missing key leaves the later views with whatever the
		// recycled view showed. The error is only logged.
		try {
			JSONObject json = data.getJSONObject(i);
			title_h.setText(json.getString("title"));
			date_h.setText(json.getString("pubDate"));
			// Builds a single HTML line of creator, a gray " in ", and the category.
			creator_h.setText(Html.fromHtml(
					json.getString("creator")
					+ "<font color='gray'> in </font>"
					+ json.getString("category")
					));
			MikeUtils.loadImageTo(
					json.getString("imageUrl")
					, bimage
					, null);
		} catch (Exception e) {
			Log.e("mike", "[blog] read json to list row view fail");
		}

		
		return view;
	}

	/**
	 * Only the first call while imageSize is null attaches a listener; the placeholder (0,0) set
	 * right away stops later calls. The listener then replaces it with the real measured size.
	 */
	private void setImageSize(ResizableImageView rimage) {
		if(imageSize == null){
			rimage.listener = new ReSizableImageViewInterface() {
				
				@Override
				public void onMeasureDone(int measuredWidth, int measuredHeight) {
					imageSize = new Point(measuredWidth, measuredHeight);
				}
			};
			imageSize = new Point(0, 0);
		}
	}

	/**
	 * Fills title, first post time and first poster name, reading the name from the nested
	 * first_poster object. Both values get fixed text prefixes, and a missing key only logs.
	 */
	private View getBoardView(int i, View view, ViewGroup viewgroup) {
		float viewHeight = measureHeight();
		if(view==null)
			view = inflater.inflate(R.layout.forum_topic_row,null);
		final TextView title_h= (TextView) view.findViewById(R.id.forum_title);
		final TextView postdate_h= (TextView) view.findViewById(R.id.forum_postdate);
		final TextView postperson_h= (TextView) view.findViewById(R.id.forum_postperson);
		try {
			JSONObject r = data.getJSONObject(i);
			title_h.setText(r.getString("title"));
			postdate_h.setText("\u0e40\u0e19\ufffd\u0e40\u0e18\ufffd\u0e40\u0e18\u0e0a\u0e40\u0e19\u20ac\u0e40\u0e18\u0e01\u0e40\u0e18\u0e17\u0e40\u0e19\ufffd\u0e40\u0e18\u0e0d "+r.getString("first_post_time"));
			postperson_h.setText("\u0e40\u0e19\ufffd\u0e40\u0e18\u201d\u0e40\u0e18\u0e02 "+r.getJSONObject("first_poster").getString("name"));
		} catch (Exception e) {
			Log.d("lnw", "Fail to read json "+e.toString());
		}
		return view;
	}

	/**
	 * Tags the row with the forum's id string and builds the latest-post line as HTML, with the
	 * converted time and the poster name in bold.
	 */
	private View getForumView(int i, View view, ViewGroup viewgroup) {
		float viewHeight = measureHeight();
		if(view==null){
			view = inflater.inflate(R.layout.forum_row, null);
		}
		final TextView title_h= (TextView) view.findViewById(R.id.forum_title);
		final TextView des_h= (TextView) view.findViewById(R.id.forum_des);
		final TextView topic_h= (TextView) view.findViewById(R.id.forum_topic);
		final ImageView forum_image = (ImageView) view.findViewById(R.id.forum_image);
		try {
			JSONObject r = data.getJSONObject(i);
			title_h.setText(r.getString("title"));
			topic_h.setText(Html.fromHtml("โพสล่าสุด" + " <b>"
				+ TowUtils.getConvertDate(r.getString("last_post_time"))+ "</b> โดย" +
				" <b>"+r.getString("last_poster_name")+"</b>") );
			des_h.setText(r.getString("desc"));
			view.setTag(r.getString("id"));
			
		} catch (Exception e) {
			Log.d("lnw", "Fail to read json "+e.toString());
		}
		// The icon is chosen by position alone, so the order of rows in the data must match the
		// icon order. Positions above 6 keep whatever image the layout or recycled view already
		// had.
		switch (i) {
		case 0 : forum_image.setImageResource(R.drawable.board_qa); break;
		case 1 : forum_image.setImageResource(R.drawable.board_talk); break;
		case 2 : forum_image.setImageResource(R.drawable.board_merchant); break;
		case 3 : forum_image.setImageResource(R.drawable.board_ads); break;
		case 4 : forum_image.setImageResource(R.drawable.board_want); break;
		case 5 : forum_image.setImageResource(R.drawable.board_prof); break;
		case 6 : forum_image.setImageResource(R.drawable.board_update); break;
		}
		return view;
	}

	/**
	 * Category rows are tagged with an id string, but product rows are tagged with their
	 * JSONObject. A recycled view carrying a JSONObject tag is therefore a product row, and a new
	 * category row is inflated instead.
	 */
	private View getCategoryView(int i, View view, ViewGroup viewgroup) {
		if(view==null){
			view = inflater.inflate(R.layout.shop_category_item1, viewgroup, false);
		}else{
			if(view.getTag() != null && view.getTag() instanceof JSONObject){
				view = inflater.inflate(R.layout.shop_category_item1, viewgroup, false);
			}
		}
		ImageView image = (ImageView) view.findViewById(R.id.shop_category_image);
		// Measured unconstrained once and cached in imageSize; product rows read and write the
		// same cache.
		if(imageSize==null){
			image.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED));
			imageSize = new Point(
					image.getMeasuredWidth()
					,image.getMeasuredHeight()
					);
		}
		try {
			JSONObject r = data.getJSONObject(i);

			MikeUtils.setTextView(view, R.id.shop_category_title
					, Jsoup.parse( r.getString("name"))
					.text());
			MikeUtils.setTextView(view, R.id.shop_category_amount, r.getString("product_num"));
			
			view.setTag(r.getString("id"));
			MikeUtils.loadImageTo(r.getString("image"), image, null);
			image.setLayoutParams(image.getLayoutParams());
		
		} catch (Exception e) {
			Log.d("lnw", "Fail to read json "+e.toString());
		}
		// The row always takes the screen width and a height in ratio to it from getRowSize,
		// whatever the layout declares.
		LayoutParams params = view.getLayoutParams();
		Point size = getRowSize(viewMode, activity);
		params.width = size.x;
		params.height = size.y;
		view.setLayoutParams(params);
		
		return view;
	}
	/**
	 * JSON errors here are not caught, so they reach getView, which returns the recycled view or
	 * an error label.
	 */
	public View getProductView(int i, View view, ViewGroup viewgroup) throws JSONException {
		TextView title_h;
		ImageView image;
		if(view == null){
			// A new row gets a 1 dp lowGray divider pinned to its bottom.
			// RelativeLayout.LayoutParams are used, so the layout's root is expected to be a
			// RelativeLayout.
			view = inflater.inflate(R.layout.product_row2, viewgroup, false);
			View vdiver = new View(viewgroup.getContext());
			int height = MikeUtils.convertDip2Pixels(viewgroup.getContext(),  1);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			vdiver.setBackgroundColor(viewgroup.getResources().getColor(R.color.lowGray));
			vdiver.setLayoutParams(params);
			((ViewGroup)view).addView(vdiver);
		}else{
			// A recycled view is replaced when its tag is not a JSONObject, as with a category
			// row's id string, or when it lacks the product_texts container.
			if(view.getTag() != null && (! (view.getTag() instanceof JSONObject) || view.findViewById(R.id.product_texts)==null)){
				view = inflater.inflate(R.layout.product_row2, viewgroup, false);
				
			}
		}
		title_h= (TextView) view.findViewById(R.id.list_title);
		image = (ImageView) view.findViewById(R.id.list_image);
		
		if(imageSize==null){
			image.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(0), MeasureSpec.UNSPECIFIED));
			imageSize = new Point(
					image.getMeasuredWidth()
					,image.getMeasuredHeight()
					);
		}
		
		ViewGroup priceInclude;
		// The price block is added only once per row view and is found again later by its
		// "price_view" tag, so recycled rows never stack duplicates.
		if(view.findViewWithTag("price_view") == null){
			priceInclude = MikeUtils.getPriceView(inflater);
			ViewGroup parentView = (ViewGroup) view.findViewById(R.id.product_texts);
			parentView.addView( priceInclude );
		}else{
			priceInclude = (ViewGroup)view.findViewWithTag("price_view");
		}
		JSONObject r = data.getJSONObject(i);
		
		title_h.setText(  Html.fromHtml(r.getString("name")) );
		title_h.setTypeface(Typeface.DEFAULT_BOLD);
		// The JSONObject tag marks this view as a product row for the reuse checks here and in
		// getCategoryView.
		view.setTag(
				r
		);
		
		
		// The option text defaults to INVISIBLE, so it keeps its space in the layout when hidden.
		setPriceImage(r, priceInclude, View.INVISIBLE);
		

		JSONArray imageArray = r.getJSONArray("images");
		
		MikeUtils.measureView(image);
		// isNull(0) is also true for an empty array, so products with no images show the no_image
		// drawable.
		if(imageArray.isNull(0)){
			image.setImageResource(R.drawable.no_image);
		}else{
			MikeUtils.loadImageTo(imageArray.get(0).toString(), image, null);
		}
		setProductStatus(view ,   r.getString("status"));
		// has_sub is optional; when it is absent, the frame keeps its current background.
		if(!r.isNull("has_sub"))
			setProductFrame(view ,	 r.getString("has_sub"));
			
		image.setLayoutParams(image.getLayoutParams());
		LayoutParams params = view.getLayoutParams();
		Point size = getRowSize(viewMode, activity);
		params.width = size.x;
		params.height = size.y;
		view.setLayoutParams(params);
		return view;
	}
	
	/**
	 * Starts from the screen size and rescales the height from the width: a 720 px wide screen
	 * gives 720*88/320 = 198 px for product rows and 720*44/320 = 99 px for category rows. Other
	 * modes keep the full screen height.
	 */
	static public Point getRowSize(AdapterMode viewMode, Activity activity){
		Point size = MikeUtils.getScreenSize(activity);
		if(viewMode == AdapterMode.product)
			size.y = size.x * 88 / 320;
		else if(viewMode == AdapterMode.category)
			size.y = size.x * 44 / 320;
		return size;
	}
	

	/**
	 * Builds the three keys that setPriceImage reads, so a ProductData2 can be shown through the
	 * same price code as JSON rows.
	 */
	static public JSONObject createJsonPrice(ProductData2 r) throws JSONException{
		JSONObject json = new JSONObject();
		json.put("sell_status", r.product_sell_status);
		json.put("price_old"	, r.productPrice_old);
		json.put("price", r.getProductPrice());
		return json;
	}
	
	static public void setPriceImage(JSONObject json, ViewGroup priceInclude) {
		setPriceImage(json, priceInclude, View.INVISIBLE);
	}
	/**
	 * Picks one of four states from sell_status, each setting the tag image, the price text and
	 * color, and the option line. An unknown status leaves these views unchanged, and a missing
	 * sell_status throws, which is caught and logged.
	 */
	static public void setPriceImage(JSONObject json, ViewGroup priceInclude, int optionVisible) {
		
		try {
			final ImageView priceTag =(ImageView) priceInclude.findViewById(R.id.priceTagImage);
			final AutoResizeTextView price_h = (AutoResizeTextView) priceInclude.findViewById(R.id.priceMain);
			final TextView option_h	  = (TextView) priceInclude.findViewById(R.id.priceOption);
			// A new layout listener is added on every call; it removes itself once the tag has a
			// non-zero height, then makes the tag's width equal to that height, or once the tag is
			// gone and so has no height to wait for.
			priceTag.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						int height  = priceTag.getHeight();
						if (height>0){
							MikeUtils.setSize(priceTag, height, MikeUtils.defaultValue);
							MikeUtils.removeOnGlobalLayoutListener(priceTag, this);
						}else if (priceTag.getVisibility()==View.GONE){
							MikeUtils.removeOnGlobalLayoutListener(priceTag, this);
						}
					}
				});
			int greenColor = Color.rgb(0,172,240);
			int redColor = Color.rgb(240 ,22 ,20);
			// Discontinued, coming-soon and sold-out share a layout: a visible tag image with the
			// price text shifted 5 dp right of it.
			if(json.getString("sell_status").equals("discontinued")){
				priceTag.setVisibility(View.VISIBLE);
				MikeUtils.setMargin(price_h, new int[] {
						MikeUtils.convertDip2Pixels(price_h.getContext(), 5)
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
				});
				priceTag.setImageResource(R.drawable.price_not_sale);
				price_h.setText("เลิกขาย");
				price_h.setTextColor(
						priceInclude.getContext().getResources().getColor(R.color.medHighGray));
				option_h.setVisibility(optionVisible);
				
			}else if(json.getString("sell_status").equals("comingsoon")){
				priceTag.setVisibility(View.VISIBLE);
				MikeUtils.setMargin(price_h, new int[] {
						MikeUtils.convertDip2Pixels(price_h.getContext(), 5)
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
				});
				priceTag.setImageResource(R.drawable.shop_stock_run_out);
				price_h.setText("เร็วๆนี้");
				price_h.setTextColor(Color.rgb(251,116,0));
				option_h.setVisibility(optionVisible);
			}else if(json.getString("sell_status").equals("soldout")){
				priceTag.setImageResource(R.drawable.price_empty);
				priceTag.setVisibility(View.VISIBLE);
				MikeUtils.setMargin(price_h, new int[] {
						MikeUtils.convertDip2Pixels(price_h.getContext(), 5)
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
						,MikeUtils.defaultValue
				});
				
				price_h.setText("สินค้าหมด");
				price_h.setTextColor(Color.rgb(253,122,0));
				price_h.setTextColor(redColor);
				option_h.setVisibility(optionVisible);
			}else if(json.getString("sell_status").equals("availability")){
				// Available items hide the tag and remove the left margin. With no price and no
				// old price, the text comes from sub-products, and "-" becomes a fixed label. With
				// only a price, it is formatted in black.
				if(json.isNull("price_old")){
					if(json.isNull("price")){
						priceTag.setVisibility(View.GONE);
						MikeUtils.setMargin(price_h, new int[] {
								0,
								MikeUtils.defaultValue,
								MikeUtils.defaultValue,
								MikeUtils.defaultValue,
						});
						String priceStr = ProductData2.getPriceTextFromSubProduct(json);
						
						if(priceStr.contentEquals("-")){
							price_h.setText("ไม่กำหนด");
						}else{
							price_h.setText(priceStr);
						}
						price_h.setTextColor(price_h.getContext().getResources().getColor(R.color.black));
						option_h.setVisibility(optionVisible);
					
					}else{
						priceTag.setVisibility(View.GONE);
						MikeUtils.setMargin(price_h, new int[] {
								0,
								MikeUtils.defaultValue,
								MikeUtils.defaultValue,
								MikeUtils.defaultValue,
						});
						price_h.setText( ProductData2.convertProductPrice(json));
						price_h.setTextColor(price_h.getContext().getResources().getColor(R.color.black));
						option_h.setVisibility(optionVisible);
					}
				}else{
					// With an old price, the current price is shown in red. The old price is
					// struck through in gray unless the formatted price contains a dash, in which
					// case the option line is hidden.
					priceTag.setVisibility(View.GONE);
					MikeUtils.setMargin(price_h, new int[] {
							0,
							MikeUtils.defaultValue,
							MikeUtils.defaultValue,
							MikeUtils.defaultValue,
					});
					String price = ProductData2.convertProductPrice(json);
					price_h.setText(price);
					price_h.setTextColor(redColor);
					if(price.contains("-")){
						option_h.setVisibility(View.INVISIBLE);
					}else{
						option_h.setText(MikeUtils.getCurrencyString(json.getString("price_old"))+MikeUtils.bahtStr);
						option_h.setTextColor(Color.rgb( 135, 135, 135));
						option_h.setPaintFlags(option_h.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						option_h.setVisibility(View.VISIBLE);
					}
				}
			}
			
		} catch (Exception e) {
			Log.d("lnw", "Read Price Error" + e.toString());
		}
	
	}
	/**
	 * Copies the blog fields from the row JSON, taking pubDate from the "pubDate0" key, and wraps
	 * the bitmap in a SerialBitmap.
	 */
	private BlogEntry convertToBlogEntry(JSONObject r, Bitmap bm) throws JSONException {
		BlogEntry b = new BlogEntry();
		b.title = r.getString("title");
		b.link 	= r.getString("link");
		b.imageUrl = r.getString("imageUrl");
		b.pubDate 	= r.getString("pubDate0");
		b.creator 	= r.getString("creator");
		b.category 	= r.getString("category");
		b.content 	= r.getString("content");
		b.image = new SerialBitmap(bm);
		return b;
	}

	/**
	 * "1" or "true" selects the multi-item frame and any other value the single frame. A null
	 * value or a view without the frame id changes nothing.
	 */
	public static void setProductFrame(View view, String value) {
		if(value== null)
			return;
		
		View frame = view.findViewById(R.id.list_image_shadow);
		if(frame!=null){
			if(value.equals("1") || value.equals("true")){
				frame.setBackgroundResource(R.drawable.shop_multi_frame);
			}else{
				frame.setBackgroundResource(R.drawable.shop_frame);
			}
		}
	}
	
	/**
	 * Only null, new, hot and recommend change the badge; any other status leaves it as the
	 * recycled view had it. Unlike the other cases, recommend does not clear the badge's tag.
	 */
	public static void setProductStatus(View view, String status) {
		ImageView status_image = (ImageView) view.findViewById(R.id.list_product_status);
		View frame = view.findViewById(R.id.list_product_status_frame);
		if(status== null){
			status_image.setVisibility(View.INVISIBLE);
			status_image.setTag(null);
		}else 	if(status.equals("new")){
			status_image.setVisibility(View.VISIBLE);
			status_image.setImageResource(R.drawable.product_status_new);
			status_image.setTag(null);
		}else if(status.equals("hot")){
			status_image.setVisibility(View.VISIBLE);
			status_image.setImageResource(R.drawable.product_status_hot);
			status_image.setTag(null);
		}else if(status.equals("recommend")){
			status_image.setVisibility(View.VISIBLE);
			status_image.setImageResource(R.drawable.product_status_recommend);
		}
		status_image.invalidate();


	}

}
