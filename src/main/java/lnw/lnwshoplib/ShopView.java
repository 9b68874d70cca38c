/*
 * Shows one shop as a single pull-to-refresh list whose header holds a cover image, a collapsible
 * contact panel and a three-tab selector (products, categories, shop info), plus a side menu slid
 * in from behind the activity content. onCreate takes the ShopData; onActivityCreated builds the
 * side menu, selector and header once per inflated view, then the list and footer, and either
 * starts three HTTP reads (shop info, products, categories) or reuses JSON kept from an earlier
 * view. Each response fills its views, and checkDismiss lowers the shared progressCount that
 * controls the one progress dialog. onClickSelector switches tabs by swapping the data and mode of
 * the single EasyAdapter and the list footers. The isGone flag blocks a second screen launch until
 * onResume or onActivityResult clears it.
 */
package lnw.lnwshoplib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.widget.ShareDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LnwProfileData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.datatype.SerialBitmap;
import lnw.lnwshoplib.datatype.SocialType;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BasicCall;
import lnw.lnwshoplib.interfaces.LnwShopInterface;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.customview.ResizableImageView;
import mike.customview.ScrollTextView;
import mike.utils.CameraUtil;
import mike.utils.CartButtonUtils;
import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeSocial;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Acts as its own LnwShopInterface; the navigation callbacks with bodies start other screens, and
 * the rest are left empty.
 */
public class ShopView extends BaseContainerFragment implements LnwShopInterface {

	ShareDialog shareDialog;
	/**
	 * Listeners and HTTP callbacks reach the fragment through self.get(); onDestroy clears and
	 * nulls it, which is why several responses return early when self is null.
	 */
	private WeakReference<ShopView> self;
	/**
	 * Six drawable ids: 0–2 are the normal images of the three tabs and 3–5 the selected images,
	 * in the same tab order. onClickSelector uses index i+3 for the chosen tab i and index i for
	 * the others, so tab 1 selected shows entry 4.
	 */
	private ArrayList<Integer> resArr = new ArrayList<Integer>();
	/**
	 * Tab buttons of selector1, the selector inside the list header, at indexes 0, 1, 2 matching
	 * their tags and the values of selectorPos.
	 */
	private ArrayList<ResizableImageView> imgBtnList = new ArrayList<ResizableImageView>();
	/**
	 * The same three buttons in selector2, the pinned copy shown over the list once the header
	 * scrolls away; both lists are always restyled together.
	 */
	private ArrayList<ResizableImageView> imgBtnList2 = new ArrayList<ResizableImageView>();
	private PullToRefreshListView mainList;
	private RelativeLayout testHeader;
	private LinearLayout headerContact;
	private ImageView testHeaderImage;
	private LinearLayout shopinfo_view;
	private ScrollView shopSideMenu;
	private View empty_footer;
	private LinearLayout selector1;
	private LinearLayout selector2;
	/**
	 * -1 until setSelectorSize scales it from the tab drawable; setInactiveDayToSelector adds the
	 * inactive banner's height to it.
	 */
	private int selectorHeight = -1;
	private boolean moreRec = true;
	/**
	 * Replaced by the product row height from EasyAdapter in setSelectorSize; used to size the
	 * filler footer under the product rows.
	 */
	private int rowHeight = 103;
	/**
	 * Height of the filler footer under product rows, so that even a short list can scroll the
	 * selector up to the top; clamped at 0.
	 */
	private int recFootHeight;
	private int catFootHeight;
	/**
	 * Category row height, set in setSelectorSize and used for catFootHeight.
	 */
	private int rowHeight2 = 0;
	private int actionBarHeight = -1;
	private Point screenSize = new Point();
	/**
	 * Set just before the programmatic scroll in onClickSelector so that the next onScroll call is
	 * skipped instead of re-pinning the selector.
	 */
	private Boolean isSelectorPress = false;
	/**
	 * True between a press on a tab and the release that turns it into a tab switch;
	 * onClickSelector clears it.
	 */
	private Boolean isSelectorDown = false;
	/**
	 * Raw screen Y where a tab press started; a release within 5 pixels of it counts as a tap in
	 * the header touch listener.
	 */
	private int selectorStartY = -1;
	private int selectorPos = -1;
	
	/**
	 * Number of outstanding loads: each read method adds one, and each response calls
	 * checkDismiss, which takes one away and dismisses pDialog at 0 or below.
	 */
	private int progressCount = 0;
	private boolean isShowMenu = true;
	SearchView searchView = null;
	private LnwApplication lnwapp;
	private JSONObject shopJson;
	private JSONObject recJson;
	private JSONObject catJson;
	private JSONArray catList;
	private JSONArray recList;
	private ShopData shopData;
	private AdapterView.OnItemClickListener clickRecList;
	private EasyAdapter recAdapter;
	private ProgressDialog pDialog;
	/**
	 * Target cover alpha and content shift of the side-menu animation; openSideMenu sets them
	 * before starting, and finalDes 0 means the menu is closing.
	 */
	float finalAlpha;
	int finalDes;
	/**
	 * Set when this fragment launches another screen or link, so a double tap cannot open two;
	 * onResume and onActivityResult set it back to false.
	 */
	private boolean isGone = false;
	
	/**
	 * Asks firstRecRead to scroll the first product under the selector after a product-type
	 * change; cleared once used.
	 */
	private boolean shouldScrollToTop = false;
	/**
	 * Packs the shop under the key "shop", which onCreate reads back with the matching class
	 * loader.
	 */
	public final static ShopView newInstance(ShopData shopData) {
		final ShopView f = new ShopView();
		final Bundle args = new Bundle(1);
		args.putParcelable("shop", shopData);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The share dialog is bound to the host activity here and used by the side menu's share
		// button.
		shareDialog = new ShareDialog(getActivity());
		lnwapp = (LnwApplication) getActivity().getApplication();
		self = new WeakReference<ShopView>(this);
		screenSize = MikeUtils.getScreenSize(getActivity());
		Bundle b = getArguments();
		// Without arguments the shop comes from the application object, but only when
		// LnwApplication.yourAppURL is set; otherwise the host activity is finished.
		if (b == null) {
			if(LnwApplication.yourAppURL != null){
				shopData = lnwapp.yourAppShopData;
			} else{
				getActivity().finish();
			}
		} else {
			// The bundle needs ShopData's class loader to unmarshal the parcelable; without it
			// reading "shop" can fail on a restored bundle.
			b.setClassLoader(ShopData.class.getClassLoader());
			shopData = b.getParcelable("shop");
		}
		// Publishes the current shop in the application's tempVar map under "shopData" for other
		// code to read.
		lnwapp.tempVar.put("shopData", shopData);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new view starts with no launch in progress.
		isGone = false;

		screenSize = MikeUtils.getDisplaySize(getActivity());

		View shopBlackCover = getActivity().findViewById(R.id.shop_black_cover);
		// Tapping the dark cover calls openSideMenu, which closes the menu when it is open.
		if(shopBlackCover != null) shopBlackCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSideMenu();
			}
		});
		//init when first init
		if(!initDone){
			// These three build views that hold across view swaps; onCreateView clears initDone
			// only when it inflates a new layout.
			addSideMenu();
			
			setupSegment();
			Log.d("lnw","set up segment done");
			
			setupHeader();
			Log.d("lnw","set up header done");
			
			initDone = true;
		}
		
		// Join and favourite state is re-read every time, since login may have changed while the
		// view was away.
		loadSideMenu();
		// With no network only the no-internet view is shown and the dialog dismissed; the list,
		// footer and loads are skipped until the next onActivityCreated.
		if(MikeUtils.checkNetStatus(getActivity()) <= 0){
			setZeroNoNet();
			if(pDialog != null){
				pDialog.dismiss();
			}
			return;
		} else {
			removeZeroView();
		}
		//set up list
		setupList();
		Log.d("lnw","set up list done");

		setupFooter();
		Log.d("lnw","set up footer done");
		//show recommend product by default

		if(recList == null){
			if(shopData == null){
				Log.d("lnw","shopview data fail shopdata");
				getActivity().finish();
			} else {
				if(lnwapp == null){
					Log.d("lnw", "shopview data fail lnwapp");
					lnwapp = (LnwApplication) getActivity().getApplication();
				}
				readShopInfo();
				readRecommend();

				//read category
				readCategories();
			}

		} else {
			if(shopJson != null){
				setShopInfoView(shopJson);
			} else {
				readShopInfo();
			}

			if(recJson != null){
				// setRecommendView reads mainList's height, so it waits for the first layout pass;
				// the listener removes itself after one run.
				getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						try {
							setRecommendView(recJson);
						} catch (Exception e) {
							MikeUtils.mikeHandleError(e, "set recList error");
						}
						MikeUtils.removeOnGlobalLayoutListener(getView(), this);
					}
				});
			} else {
				readRecommend();
			}
			
			if(catJson != null){
				try {
					setCategoryView();
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "set catkmList error");
				}
			} else {
				readCategories();
			}
		}
		// When LnwApplication.yourAppURL is set and a cookie exists, the cart badge is refreshed
		// from the shop's API URL.
		if(LnwApplication.yourAppURL != null && shopData != null && lnwapp.lnwCookie != null){
			String newUrl = MikeUtils.getNewApiURL(shopData);
			CartButtonUtils.reloadCartData(cartButton, newUrl, MikeUtils.getCookieWithTime(lnwapp));
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// If the list still has a grandparent, the old root is detached and returned again, so the
		// built list, header and adapter are reused and initDone stays true; isMainlistBusy makes
		// onClickSelector refuse while this runs.
		if(mainList != null && mainList.getParent() != null && mainList.getParent().getParent() != null){
			isMainlistBusy = true;
			ViewGroup parent = (ViewGroup)mainList.getParent().getParent();
			parent.removeView((View) mainList.getParent());
			isMainlistBusy = false;
			return (View) mainList.getParent();
		}
        View mRootView = inflater.inflate(R.layout.activity_shop_view,
				container, false);

        // A fresh layout needs the side menu, selector and header built again in
        // onActivityCreated.
        initDone = false;
        if(mainList != null){
        	// The old list object loses its adapter; setupHeader then rebinds mainList to the list
        	// in the new layout.
        	mainList.setAdapter(null);
        }
        return mRootView;
	}
	boolean delayRemoveFooter = false;
	View cartButton = null;
	/**
	 * Inflates the side menu and inserts it at index 0 of the decor's content container, behind
	 * the activity content; openSideMenu then slides the content left by half the screen to reveal
	 * it.
	 */
	private void addSideMenu(){
		ViewGroup parent = (ViewGroup) ((ViewGroup)getActivity().findViewById(android.R.id.content).getParent()).getParent();
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		shopSideMenu = (ScrollView) mLayoutInflater.inflate(R.layout.shop_side_menu, null);
		FrameLayout innerLay = (FrameLayout) shopSideMenu.findViewById(R.id.shopSideOverlay);
		// With a theme color set, only children whose ColorDrawable equals veryHighGray take the
		// bar color, and text children take the bar text color.
		if(LnwApplication.yourAppBarColor != null){
			shopSideMenu.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
			LinearLayout container = (LinearLayout) shopSideMenu.findViewById(R.id.shop_side_container);
			int color = ContextCompat.getColor(shopSideMenu.getContext(), R.color.veryHighGray);
			for (int i = 0; i < container.getChildCount(); i++) {
				View v = container.getChildAt(i);
				if(v.getBackground() instanceof ColorDrawable){
					int bColor = ((ColorDrawable)v.getBackground()).getColor();
					if(bColor == color) v.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
				}
				
				if(v instanceof TextView){
					TextView tv = (TextView) v;
					tv.setTextColor(LnwApplication.yourAppBarColor.textBarColor);
				}
			}
		}
		parent.addView(shopSideMenu, 0);
		int statusHeight = getStatusBarHeight();
		// In a FrameLayout the menu is half the screen wide, right-aligned and hidden until
		// opened; in any other parent it is GONE, which also keeps onCreateOptionsMenu from adding
		// the menu item.
		if(shopSideMenu.getParent() instanceof FrameLayout){
			shopSideMenu.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x/2,screenSize.y + actionBarHeight + statusHeight,Gravity.RIGHT));
			shopSideMenu.setVisibility(View.INVISIBLE);
		} else if(shopSideMenu.getParent() instanceof ViewGroup){
			shopSideMenu.setVisibility(View.GONE);
		}
		// Top margin of the status bar height keeps the menu below the status bar.
		MikeUtils.setMargin(shopSideMenu, new int[]{0,statusHeight,0,0});
		ViewGroup.LayoutParams lp = innerLay.getLayoutParams();
		lp.width = screenSize.x/2;
		innerLay.setLayoutParams(lp);
		View joinButton = shopSideMenu.findViewById(R.id.shopSideJoinButton);
		View favButton = shopSideMenu.findViewById(R.id.shopSideFavButton);
		View facebookButton = shopSideMenu.findViewById(R.id.shopSideFacebookButton);
		View twitterButton = shopSideMenu.findViewById(R.id.shopSideTwitterButton);
		View mailButton = shopSideMenu.findViewById(R.id.shopSideEmailButton);
		View addButton = shopSideMenu.findViewById(R.id.shopSideHomeButton);
		MikeUtils.setClickEffect(joinButton);
		MikeUtils.setClickEffect(favButton);
		MikeUtils.setClickEffect(facebookButton);
		MikeUtils.setClickEffect(twitterButton);
		MikeUtils.setClickEffect(mailButton);
		MikeUtils.setClickEffect(addButton);
		// The home-screen shortcut button is hidden when LnwApplication.yourAppURL is set.
		if(LnwApplication.yourAppURL != null){
			addButton.setVisibility(View.GONE);
		}
		// The join button's tag is a Boolean written by checkShowJoin; when the user is logged out
		// or the status read has not arrived it is null and the tap only shows a toast.
		joinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(shopData == null){
					return;
				}
				if(lnwapp == null) return;
				if (lnwapp.loginStatus == true) {
					if(v.getTag() == null){
						Toast.makeText(getActivity(), "fail read join status please refresh",Toast.LENGTH_SHORT).show();
						return;
					}
					final Boolean isAva = (Boolean) v.getTag();
					String newApiURL = MikeUtils.getNewApiURL(shopData) + "/json/";
					String url = "";
					String prText = "";
					// true means already joined, so the call goes to unjoin_member; the URL is the
					// shop's API URL plus "/json/", the action and "?" with the cookie and time.
					if(isAva.equals(true)){
						MyAnalyticHelper.doTrack("กดออกจากการเข้าร่วมร้าน", MyAnalyticAction.click,MyAnalyticCategory.shop, getActivity().getApplication());
						url = newApiURL + "unjoin_member";
						prText = "unjoining...";
					} else {
						MyAnalyticHelper.doTrack("กดเข้าร่วมร้าน", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
						url = newApiURL + "join_member";
						prText = "joining...";
					}
					url += "?"+MikeUtils.getCookieWithTime(lnwapp);
					pDialog = MikeUtils.getProgressDialog(getActivity().getApplicationContext(), prText);

					new mikeHTTP(new MikeHTTPInterface() {
						@Override
						public void onResponse(String resp) {
							if(pDialog != null){
								pDialog.dismiss();
							}
							// The response may arrive after the fragment is detached, so no dialog
							// is built then.
							if(getActivity() == null) return;

							AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
							.setTitle((isAva.equals(false) ? "สมัคร" : "ยกเลิก")+"สมาชิกเรียบร้อย")
							.setPositiveButton("ตกลง", null);
							MikeUtils.showAlert(alert.create());
							// The join icon and tag are refreshed from the server rather than
							// flipped locally.
							checkShowJoin();
						}
					},(LnwApplication) (getActivity().getApplication())).execute(new String[]{url});
					
				} else {
					// Not logged in: the login screen opens, and onActivityResult re-reads join
					// and favourite state after a successful login.
					MikeHub.openLoginPage(self.get());
				}
			}
		});
		// Same pattern as join, with the tag set by checkShowFavourite; a null tag makes the tap
		// do nothing.
		favButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				if(shopData == null){
					return;
				}
				if(lnwapp == null){
					return;
				}
				if(lnwapp.loginStatus == true){
					if(v.getTag() == null){
						return;
					}
					final Boolean isAva = (Boolean) v.getTag();
					String newApiURL = MikeUtils.getNewApiURL(shopData) + "/json/";
					String url = "";
					String prText = "";
					if(isAva){
						MyAnalyticHelper.doTrack("กดออกจากการเป็นร้านโปรด", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
						url = newApiURL + "remove_favshop";
						prText = "removing favorite";
					} else {
						MyAnalyticHelper.doTrack("กดเป็นร้านโปรด", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
						url = newApiURL + "add_favshop";
						prText = "adding favorite";	
					}
					
					
					pDialog = MikeUtils.getProgressDialog(getActivity().getApplicationContext(), prText);
					
					url += "?"+MikeUtils.getCookieWithTime(lnwapp);
					new mikeHTTP(new MikeHTTPInterface() {
						@Override
						public void onResponse(String resp) {
							if(pDialog != null){
								pDialog.dismiss();
							}
							if(ShopView.this != null && getActivity() != null){
								String remove = "เพิ่ม";
								if(isAva){
									remove = "ลบ";
								}
								// No alert is built on a finishing activity.
								if(!getActivity().isFinishing()){
									AlertDialog showAlert = new AlertDialog.Builder(getActivity())
											.setTitle(remove + "สำเร็จ")
											.setMessage("การอัพเดทอาจใช้ระยะเวลาหนึ่ง")
											.setPositiveButton("ตกลง", null)
											.create();
									MikeUtils.showAlert(showAlert);
								}
								// The local favourite list is changed to match, then
								// checkShowFavourite redraws the star from that list instead of
								// asking the server again.
								if(!isAva){
									lnwapp.userData.favShops.add(shopData);
								} else {
									lnwapp.removeFavShopByID(shopData.shopID);								
								}
								
								checkShowFavourite();
							}
						}
					},(LnwApplication) (getActivity().getApplication())).execute(new String[]{url});
					
					
				} else {
					MikeHub.openLoginPage(self.get());

				}
			}
		});
		facebookButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("กดแชร์ร้านผ่านทาง Facebook", MyAnalyticAction.share, MyAnalyticCategory.shop,getActivity().getApplication());
				String shopURL = "http://"+shopData.shopDomain;

				MikeSocial.shareToFacebook2019(shareDialog, shopURL);
			}
		});
		twitterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("กดแชร์ร้านผ่านทาง twitter", MyAnalyticAction.share, MyAnalyticCategory.shop,getActivity().getApplication());

				MikeSocial.shareToSocial(shopData.getShopName(), "http://"+shopData.shopDomain, getActivity().getApplicationContext(), "twitter");
			}
		});
		
		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAnalyticHelper.doTrack("กดแชร์ร้านผ่านทาง e-mail", MyAnalyticAction.share, MyAnalyticCategory.shop,getActivity().getApplication());

				MikeSocial.openEmail("",shopData.getShopName(),shopData.shopDescription, getActivity());
			}
		});
		// The shortcut needs the shop avatar bitmap, which is stored only when the cover image in
		// renderShopInfo finishes loading; before that the tap does nothing.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context appContext = getActivity().getApplicationContext();
				if(shopData.shopAvatar != null){
					Intent shortcut = new Intent(appContext, MainActivity.class);
					shortcut.setAction(Intent.ACTION_VIEW);
					// MainActivity receives "current_url=" plus the domain as EXTRA_TEXT; the
					// shortcut id is built from the shop id, so the same shop always maps to the
					// same shortcut id.
					shortcut.putExtra(Intent.EXTRA_TEXT, "current_url="+shopData.shopDomain);
					IconCompat icon = IconCompat.createWithBitmap(CameraUtil.resizeBitmap(shopData.shopAvatar.bmap));
					ShortcutInfoCompat shortcutInfo = new ShortcutInfoCompat.Builder(appContext, "lnwshop"+shopData.shopID)
							.setIntent(shortcut)
							.setShortLabel(shopData.shopName)
							.setIcon(icon)
							.build();
					ShortcutManagerCompat.requestPinShortcut(appContext, shortcutInfo, null);
				}
			}
		});
	}
	private void loadSideMenu(){
	    checkShowJoin();
	    checkShowFavourite();
	}
	/**
	 * Zero views are hidden rather than removed, so setZeroCloseShop and setZeroNoNet can show the
	 * same views again.
	 */
	private void removeZeroView(){
		if(zeroCloseView != null) zeroCloseView.setVisibility(View.GONE);
		if(zeroNetView != null) zeroNetView.setVisibility(View.GONE);

	}
	/**
	 * Skipped when logged out, leaving the join tag null. A non-JSON reply is treated as a closed
	 * shop; is_join 1 gives the blue icon and tag true, any other value the gray icon and tag
	 * false, and a missing is_join leaves both unchanged.
	 */
	private void checkShowJoin(){
		if(lnwapp == null) return;
		if(lnwapp.loginStatus == false){
			return;
		}
		
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String resp) {
				if(self == null) return;
				if(MikeUtils.checkIsJson(resp) == false){
					//set on close shop
					setZeroCloseShop();
					MikeUtils.mikeHandleError(null, "domain not available ["+shopData.shopDomain+"]");
					return;
				}
				removeZeroView();
				try {
					JSONObject r = new JSONObject(resp);
					if(r.isNull("is_join") == false){
						int isJoin = r.getInt("is_join");
						View joinView = shopSideMenu.findViewById(R.id.shopSideJoinButton);
						ImageView joinIcon = (ImageView) shopSideMenu.findViewById(R.id.shopSideJoinIcon);
						if(isJoin == 1){
							joinIcon.setImageResource(R.drawable.shop_side_join_blue);
							joinView.setTag(true);
						} else {
							joinIcon.setImageResource(R.drawable.shop_side_join_gray);
							joinView.setTag(false);
						}
					}
				} catch (Exception e) {
					MikeUtils.mikeHandleError(e, "shopView read join fail");
				}
			}
		},(LnwApplication) getActivity().getApplication()).execute(new String[]{MikeUtils.getNewApiURL(shopData)+"/json/is_join?"+MikeUtils.getCookieWithTime(lnwapp)});
		
	}
	/**
	 * Computes the star state locally by scanning the user's favourite shops for an equal shopID;
	 * it returns without change when there is no user data or shop id, and the result goes into
	 * the button tag read by the favourite click.
	 */
	private void checkShowFavourite(){
		if(lnwapp == null){
			return;
		}
		if(lnwapp.userData == null){
			return;
		}
		if(shopData.shopID == null){
			return;
		}
			ArrayList<ShopData> favShopData = lnwapp.userData.favShops;
			View favShopView = shopSideMenu.findViewById(R.id.shopSideFavButton);
			Boolean isFav = false;
			if(favShopData != null){
				int i;
				for (i = 0; i < favShopData.size(); i++) {
					if(shopData.shopID.equals(favShopData.get(i).shopID)){
						isFav = true;
						break;
					}
				}
			}
			ImageView favIcon = (ImageView) shopSideMenu.findViewById(R.id.shopSideFavIcon);
			if(isFav){
				favIcon.setImageResource(R.drawable.shop_side_star_yellow);
			} else {
				favIcon.setImageResource(R.drawable.shop_side_star_gray);
			}
			favShopView.setTag(isFav);
	}
	/**
	 * Reads the platform's status_bar_height dimension and returns 0 when the resource does not
	 * exist.
	 */
	public int getStatusBarHeight() { 
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = getResources().getDimensionPixelSize(resourceId);
	      } 
	      return result;
	}
	/**
	 * Kept in a field so onScroll can move the badge for the parallax effect.
	 */
	ImageView badgeImage;
	/**
	 * Badge Y before any scroll, recorded after layout; onScroll skips the badge while it is still
	 * 0.
	 */
	float originBadgeImageY;
	/**
	 * Toggles the side menu. The content's X position on screen is the state: 0 means closed, so
	 * the menu opens; anything else closes it. It needs the shop_black_cover view in the activity
	 * layout and animation support from Honeycomb on.
	 */
	public void openSideMenu(){
		MyAnalyticHelper.doTrack("เปิด Side Menu ของร้าน", MyAnalyticAction.click,MyAnalyticCategory.shop, getActivity().getApplication());
		View cover = getActivity().findViewById(R.id.shop_black_cover);
		if(cover == null){
			Toast.makeText(getActivity(), "ขออภัยการเปิดเมนูด้านข้างมีการผิดพลาดชั่วคราว", Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isSupportAnimation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		if(!isSupportAnimation) return;
		View content = (View) getActivity().findViewById(android.R.id.content).getParent();
		if(content == null) content = getActivity().findViewById(android.R.id.content);
		ValueAnimator anim = ValueAnimator.ofFloat(0f,1f);
		anim.setDuration(500);
		int[] v = new int[2];
		content.getLocationOnScreen(v);
		// Opening: the menu becomes visible, the content targets a shift of minus half the screen
		// width, the cover targets alpha 0.5, and the search view is hidden so it does not float
		// over the menu.
		if(v[0] == 0){
			shopSideMenu.setVisibility(View.VISIBLE);
			finalDes = -screenSize.x/2;
			cover.setVisibility(View.VISIBLE);
			finalAlpha = 0.5f;
			if(searchView != null){
				searchView.setVisibility(View.GONE);
			}
		} else {
			finalDes = 0;
			finalAlpha = 0f;
		}
		final View c = content;
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator va) {
				if(shopSideMenu == null) return;
				Float currentValue = (Float) va.getAnimatedValue();
				// Closing runs the shift backwards: with width 1080 the content moves from -540 at
				// value 0 to 0 at value 1 while the cover fades from 0.5 to 0; at the end the menu
				// and cover are hidden and the search view returns.
				if(finalDes == 0){
					int width = screenSize != null ? screenSize.x : c.getWidth();
				    c.setTranslationX(-width/2 * (1-currentValue));
				    cover.setAlpha(0.5f - 0.5f*currentValue);
					if(currentValue == 1f){
						shopSideMenu.setVisibility(View.INVISIBLE);
						cover.setVisibility(View.GONE);
						if(searchView == null){
						} else {
							searchView.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Opening scales the targets by the animated value, so the shift goes from 0
					// to -540 on a 1080-wide screen over 500 ms.
					c.setTranslationX(finalDes * currentValue);
					cover.setAlpha(finalAlpha * currentValue);
				}
			}
		});

		anim.start();
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isShowMenu) {
			// The menu item is added only when the side menu is not GONE, that is when addSideMenu
			// found a FrameLayout parent; it is matched by its title "side" in
			// onOptionsItemSelected.
			if(shopSideMenu != null && shopSideMenu.getVisibility() != View.GONE){
				Log.d("test menu","show options");
				MenuItem shareView = menu.add(0, 1, 1, "side");{
					shareView.setIcon(R.drawable.action_icon);
					shareView.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				}
			}
				inflater.inflate(R.menu.options_menu, menu);
				
				// The search view is wired to the activity's searchable configuration and starts
				// iconified; onResume clears and collapses it again.
				SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
				searchView = (SearchView) menu.findItem(R.id.search).getActionView();
				searchView.setQueryHint("ค้นหาสินค้า");
				searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
				searchView.setIconifiedByDefault(true);
		}else{
			menu.clear();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getTitle() == "side"){
			openSideMenu();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		screenSize = MikeUtils.getDisplaySize(getActivity());
		MikeUtils.setSizeList(testHeader,MikeUtils.defaultValue,headerContact.getMeasuredHeight() + setSelectorSize().y);
		getView().invalidate();
	}
	
	/**
	 * Builds two copies of the tab bar: selector2 goes straight into the fragment root, hidden, as
	 * the pinned bar, while selector1 is added into the list header once the header is laid out.
	 */
	private void setupSegment() {
		//set up selector at top bar
		LayoutInflater nflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) getActivity().findViewById(R.id.my_shop_view);
		selector1 = (LinearLayout) nflater.inflate(R.layout.shop_segment, root, false);
		selector2 = (LinearLayout) nflater.inflate(R.layout.shop_segment, root, false);
		root.addView(selector2);
		selector2.setVisibility(View.GONE);
		// A themed bar must provide at least six segment drawables in the same order as the
		// defaults below: three normal, then three selected.
		if(LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.shopSegments != null){
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(0));
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(1));
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(2));
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(3));
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(4));
			resArr.add(LnwApplication.yourAppBarColor.shopSegments.get(5));
		} else {
			resArr.add(R.drawable.segrecommend);
			resArr.add(R.drawable.segcategories);
			resArr.add(R.drawable.segshopinfo);
			resArr.add(R.drawable.segrecommend_selected);
			resArr.add(R.drawable.segcategories_selected);
			resArr.add(R.drawable.segshopinfo_selected);
		}
		// Cleared so the lists hold only this view's buttons when the segment is set up again for
		// a new layout.
		imgBtnList.clear();
		imgBtnList2.clear();
		ResizableImageView imgBtn = (ResizableImageView) selector1.findViewById(R.id.imageButton1); 
		imgBtnList.add(imgBtn);
		ResizableImageView imgBtn_2 = (ResizableImageView) selector2.findViewById(R.id.imageButton1);
		imgBtnList2.add(imgBtn_2);
		// Tab 0 starts selected (theme entry 3); the themed path styles all three buttons, while
		// the default path sets only the first and leaves the others with their layout drawables.
		if(LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.shopSegments != null){
			imgBtn.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(3));
			imgBtn_2.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(3));
			ResizableImageView imgBtn2 = (ResizableImageView) selector1.findViewById(R.id.imageButton2);
			ResizableImageView imgBtn2_2 = (ResizableImageView) selector2.findViewById(R.id.imageButton2);
			imgBtn2.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(1));
			imgBtn2_2.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(1));
			ResizableImageView imgBtn3 = (ResizableImageView) selector1.findViewById(R.id.imageButton3);
			ResizableImageView imgBtn3_2 = (ResizableImageView) selector2.findViewById(R.id.imageButton3);
			imgBtn3.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(2));
			imgBtn3_2.setBackgroundResource(LnwApplication.yourAppBarColor.shopSegments.get(2));
		} else {
			imgBtn.setBackgroundResource(R.drawable.segrecommend_selected);
			imgBtn_2.setBackgroundResource(R.drawable.segrecommend_selected);

		}
		// The aspect ratio of the selected recommend image is given to the other buttons so all
		// three tabs have the same size.
		float ratio = imgBtn.setRatioFromResource(R.drawable.segrecommend_selected,getActivity().getApplicationContext());
		View.OnTouchListener listener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(isScrolling){
					return v.onTouchEvent(event);
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					isSelectorDown = true;
					selectorStartY = (int) event.getRawY();
					selectorPos = (int) v.getTag();
					if(mainList != null) mainList.dispatchTouchEvent(event);
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					mainList.dispatchTouchEvent(event);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(selectorStartY - event.getRawY()) <= MikeUtils.convertDip2Pixels(v.getContext(), 5)) {
						onClickSelector("select");
					}
				}
				return v.onTouchEvent(event);
			}
		};
		// Tags 0, 1 and 2 are read back into selectorPos, which onClickSelector switches on.
		imgBtn.setTag(0);
		imgBtn_2.setTag(0);
		// A plain click marks a tab press and switches tabs at once as a "select".
		View.OnClickListener listener2 = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isSelectorDown = true;
				selectorPos = (int) v.getTag();
				onClickSelector("select");
				
			}
		};
		
		imgBtn.setOnClickListener(listener2);
		imgBtn_2.setOnClickListener(listener2);
		
		ResizableImageView imgBtn2 = (ResizableImageView) selector1.findViewById(R.id.imageButton2);
		imgBtn2.setOnClickListener(listener2);
		imgBtn2.setTag(1);
		imgBtn2.setRatio(ratio);
		imgBtnList.add(imgBtn2);
		
		ResizableImageView imgBtn2_2 = (ResizableImageView) selector2.findViewById(R.id.imageButton2);
		imgBtn2_2.setOnClickListener(listener2);
		imgBtn2_2.setTag(1);
		imgBtn2_2.setRatio(ratio);
		imgBtnList2.add(imgBtn2_2);

        ResizableImageView imgBtn3 = (ResizableImageView) selector1.findViewById(R.id.imageButton3);
		imgBtn3.setOnClickListener(listener2);
		imgBtn3.setTag(2);
		imgBtn3.setRatio(ratio);
		imgBtnList.add(imgBtn3);
        ResizableImageView imgBtn3_2 = (ResizableImageView) selector2.findViewById(R.id.imageButton3);
		imgBtn3_2.setOnClickListener(listener2);
		imgBtn3_2.setTag(2);
		imgBtn3_2.setRatio(ratio);
		imgBtnList2.add(imgBtn3_2);
	}
	/**
	 * Sets up the list with pulling from the end only, so pulling past the last row loads the next
	 * product page in onRefresh, and builds the header: cover image, contact panel and the slot
	 * for selector1.
	 */
	private void setupHeader(){
		mainList = (PullToRefreshListView) getView().findViewById(R.id.shop_view_list); 
		if(LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.gradientBG != null){
			mainList.setBackgroundResource(LnwApplication.yourAppBarColor.gradientBG);
		} else {
			mainList.setBackgroundResource(R.drawable.bg_common);
		}
		mainList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		LayoutInflater nflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//include header view in list view
		ListView actualListView = mainList.getRefreshableView();
		testHeader = (RelativeLayout) nflater.inflate(R.layout.shop_header_view, actualListView, false);
		// Added as a header that is not selectable, so header taps do not reach the item click
		// listeners.
		actualListView.addHeaderView(testHeader,null,false);
		headerContact = (LinearLayout) nflater.inflate(R.layout.shop_contact_view, actualListView, false);
		setSelectorSize();
		headerContact.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));

		// Waits until the contact panel has a width. Each contact row is width*21/160 high and the
		// panel width/5 plus four rows, so width 1080 gives rows of 141 and a panel of
		// 216+564=780.
		headerContact.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(headerContact.getWidth() != 0){
					RelativeLayout nameFrame = (RelativeLayout) headerContact.findViewById(R.id.shop_contact_name_frame);
					RelativeLayout callFrame = (RelativeLayout) headerContact.findViewById(R.id.shop_contact_call_frame);
					ViewGroup mailFrame = (ViewGroup) headerContact.findViewById(R.id.shop_contact_mail_frame);
					ViewGroup mapFrame = (ViewGroup) headerContact.findViewById(R.id.shop_contact_map_frame);
					View socialFrame = headerContact.findViewById(R.id.shop_contact_social_frame);
					if(LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.alphaBar != null){
						nameFrame.setBackgroundResource(LnwApplication.yourAppBarColor.alphaBar);
						callFrame.setBackgroundResource(LnwApplication.yourAppBarColor.alphaBar);
						mailFrame.setBackgroundResource(LnwApplication.yourAppBarColor.alphaBar);
						mapFrame.setBackgroundResource(LnwApplication.yourAppBarColor.alphaBar);
						socialFrame.setBackgroundResource(LnwApplication.yourAppBarColor.alphaBar);
					}
				
					int nameHeight = 0;
					nameHeight = nameFrame.getHeight();
					
					int width = headerContact.getWidth();
					int height = width * 21/160;
					MikeUtils.setSize(callFrame, width, height);
					MikeUtils.setSize(mailFrame, width, height);
					MikeUtils.setSize(mapFrame, width, height);
					MikeUtils.setSize(socialFrame, width, height);
					
					int contactHeight = width/5 + height*4;
					MikeUtils.setSize(headerContact, width, contactHeight);
					// The panel starts pushed down so that only its name row shows above the
					// selector; the header click slides it up to show every row.
					headerContact.setY(contactHeight - nameHeight);
					// The header is sized to the contact panel plus the selector, and selector1
					// sits at the panel's height so it forms the header's bottom edge.
					MikeUtils.setSizeList(testHeader,MikeUtils.defaultValue,selectorHeight + contactHeight);
					testHeader.addView(selector1);

					// Posted so selector2 is hidden after the header's new size has been laid out.
					testHeader.post(new Runnable() {
						
						@Override
						public void run() {
							isSetHeaderSize = true;
							switchSelector(true);
						}
					});	
					selector1.setY((contactHeight + selectorHeight )-selectorHeight);					
					MikeUtils.removeOnGlobalLayoutListener(headerContact, this);
				}
			}
		});
		testHeader.addView(headerContact,2);
		// A release within 5 pixels of where a tab press started counts as a tap and switches tabs
		// as "head".
		testHeader.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if(isSelectorDown){
						if(Math.abs(event.getRawY() - selectorStartY) < 5){
							isSelectorDown = false;
							onClickSelector("head");
							return true;
						}
					}
				}
				return v.onTouchEvent(event);
			}
		});
		// Toggles the contact panel by the arrow's rotation: at 0 the arrow turns to 90 and the
		// panel rises until its social row ends at the panel's bottom; at 90 both return. A
		// rotation mid-animation matches neither, so taps during the 500 ms are ignored.
		testHeader.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ImageView arrowImg = (ImageView) headerContact.findViewById(R.id.shop_contact_name_arrow);
				RelativeLayout nameFrame = (RelativeLayout) headerContact.findViewById(R.id.shop_contact_name_frame);
				if(arrowImg.getRotation() == 0){
					AnimatorSet set = new AnimatorSet();
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(arrowImg,"rotation",90f); 
					fadeAnim.setDuration(500);
					View socialFrame = headerContact.findViewById(R.id.shop_contact_social_frame);
					int finY = headerContact.getHeight()-socialFrame.getBottom();
					ObjectAnimator contactAnim = ObjectAnimator.ofFloat(headerContact,"y",finY);
					contactAnim.setDuration(500);
					set.play(fadeAnim).with(contactAnim);
					set.start();
				} else if(arrowImg.getRotation() == 90f) {			
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(arrowImg,"rotation",0f); 
					fadeAnim.setDuration(500);
					fadeAnim.start();
					ObjectAnimator contactAnim = ObjectAnimator.ofFloat(headerContact,"y",headerContact.getHeight()-nameFrame.getHeight());
					contactAnim.setDuration(500);
					contactAnim.start();
				}
				
			}
		});
		testHeaderImage = (ImageView) testHeader.findViewById(R.id.shop_header_image);
		// The cover is half the screen plus the selector high, taller than the header area, which
		// leaves room for the parallax shift done in onScroll.
		testHeaderImage.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,screenSize.y/2 + selectorHeight));
		testHeaderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	/**
	 * The selector is one third of the screen wide per tab and keeps the selected drawable's
	 * aspect: on a 1080-wide screen with a 360x120 drawable, (1080/3)*120/360 = 120. Returns the
	 * full selector size as (screen width, height).
	 */
	private Point setSelectorSize(){
		Point selectorSize = MikeUtils.getSizeFromResource(R.drawable.segrecommend_selected,getActivity().getApplicationContext().getResources());
		selectorHeight = (screenSize.x/3)*(selectorSize.y)/(selectorSize.x);
		rowHeight = EasyAdapter.getRowSize(EasyAdapter.AdapterMode.product,getActivity()).y;
		rowHeight2 = EasyAdapter.getRowSize(EasyAdapter.AdapterMode.category,getActivity()).y;
		
		MikeUtils.setSize(selector1, screenSize.x, selectorHeight);
		MikeUtils.setSize(selector2, screenSize.x, selectorHeight);
		return new Point(screenSize.x,selectorHeight);
	}
	/**
	 * true leaves only selector1 in the header; false shows the pinned selector2 over the list.
	 */
	private void switchSelector(boolean isInside){
		if(isInside){
			selector2.setVisibility(View.GONE);
		} else {
			selector2.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The shop-info footer is built once; later calls only reapply the article and webboard
	 * visibility, which is how checkArticleMenu and checkWebboardMenu apply their results.
	 */
	private void setupFooter(){
		//set list footer
		if (shopinfo_view == null){
			LayoutInflater mLayoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			shopinfo_view =  (LinearLayout) mLayoutInflater.inflate(R.layout.fragment_shopinfo, null);
			
			ImageView methodButton = (ImageView) shopinfo_view.findViewById(R.id.shop_method_button);
			ImageView payButton = (ImageView) shopinfo_view.findViewById(R.id.shop_pay_button);
			ImageView orderButton = (ImageView) shopinfo_view.findViewById(R.id.shop_order_button);
			ImageView paymentButton = (ImageView) shopinfo_view.findViewById(R.id.shop_payment_button);
			ImageView articleButton = (ImageView) shopinfo_view.findViewById(R.id.shop_article_button);
			ImageView boardButton = (ImageView) shopinfo_view.findViewById(R.id.shop_webboard_button);
			ImageView contactButton = (ImageView) shopinfo_view.findViewById(R.id.shop_contact_button);
			showHideArticleWebboard(articleButton, boardButton);
			
			MikeUtils.setClickEffect((View)methodButton.getParent());
			MikeUtils.setClickEffect((View)payButton.getParent());
			MikeUtils.setClickEffect((View)orderButton.getParent());
			MikeUtils.setClickEffect((View)paymentButton.getParent());
			MikeUtils.setClickEffect((View)articleButton.getParent());
			MikeUtils.setClickEffect((View)boardButton.getParent());
			MikeUtils.setClickEffect((View)contactButton.getParent());
			
			methodButton.setScaleType(ImageView.ScaleType.FIT_XY);
			payButton.setScaleType(ImageView.ScaleType.FIT_XY);
			orderButton.setScaleType(ImageView.ScaleType.FIT_XY);
			paymentButton.setScaleType(ImageView.ScaleType.FIT_XY);
			articleButton.setScaleType(ImageView.ScaleType.FIT_XY);
			boardButton.setScaleType(ImageView.ScaleType.FIT_XY);
			contactButton.setScaleType(ImageView.ScaleType.FIT_XY);
			((View)methodButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.get().onOpenHowToBuy(shopData);
                }
            });
			((View)payButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.get().onOpenHowToPay(shopData);
                }
            });
			((View)orderButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpenOrder(shopData);
                }
            });
			((View)paymentButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOpenPayment(shopData);
                }
            });
			((View)articleButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.get().onOpenArticle(shopData);
                }
            });
			((View)boardButton.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    self.get().onOpenWebboard(shopData);
                }
            }); 
			((View)contactButton.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					self.get().onOpenContact(shopData);
				}
			});
		} else {
			showHideArticleWebboard(null, null);
		}
		if(empty_footer == null){
			empty_footer = new View(getActivity());
			empty_footer.setBackgroundColor(getResources().getColor(R.color.lowGray));
		}
		// Starts the footer at the screen height minus selector1; setShopInfoAutoChangeHeight
		// grows it further once the list has a height.
		AbsListView.LayoutParams footparam = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenSize.y - selector1.getHeight());
		shopinfo_view.setLayoutParams(footparam);
		setShopInfoAutoChangeHeight();
	}
	/**
	 * Null arguments mean the buttons are looked up in shopinfo_view; each button's parent row is
	 * what gets hidden or shown.
	 */
	private void showHideArticleWebboard(ImageView articleButton, ImageView boardButton){
		if(articleButton == null) articleButton = (ImageView) shopinfo_view.findViewById(R.id.shop_article_button);
		if(boardButton == null) boardButton = (ImageView) shopinfo_view.findViewById(R.id.shop_webboard_button);
		//hide webboard & article button if not yet have
		if(shouldHideWebboardMenu){
			((View)boardButton.getParent()).setVisibility(View.GONE);				
		} else {
			((View)boardButton.getParent()).setVisibility(View.VISIBLE);								
		}
		if(shouldHideArticleMenu){
			((View)articleButton.getParent()).setVisibility(View.GONE);								
		} else {
			((View)articleButton.getParent()).setVisibility(View.VISIBLE);								
		}
	}
	/**
	 * Called once per finished load; the dialog closes only when every counted load has answered.
	 */
	private void checkDismiss() {
		progressCount--;
		if(progressCount <= 0){
			if(pDialog != null){
				pDialog.dismiss();
			}
		}
	}
	/**
	 * Set at the end of each read's response so later read calls return early and the same data is
	 * not fetched twice.
	 */
	boolean isRecLoad = false;
	boolean isCategoryLoad = false;
	boolean isShopLoad = false;
	/**
	 * The closed-shop view is added once to the list's parent and afterwards only shown again.
	 */
	private void setZeroCloseShop(){
		if( zeroCloseView == null){
			zeroCloseView = MikeUtils.getZero(ZeroType.shop_close,getActivity());
			ViewGroup parent = (ViewGroup)mainList.getParent();
			if(parent != null )parent.addView(zeroCloseView);
		} else {
			zeroCloseView.setVisibility(View.VISIBLE);
		}
	}
	View zeroCloseView;
	View zeroNetView;
	boolean shouldHideArticleMenu = false;
	boolean shouldHideWebboardMenu = false;
	/**
	 * Same add-once, show-again pattern for the no-internet view, also placed in the list's
	 * parent.
	 */
	private void setZeroNoNet(){
		if(zeroNetView == null){
			zeroNetView = MikeUtils.getZero(ZeroType.no_internet,getActivity());
			((ViewGroup)mainList.getParent()).addView(zeroNetView);
		} else {
			zeroNetView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Renders the shop-info reply. inactive_day and cart are required: a missing key throws a
	 * JSONException, which is logged at the end and skips every step after it. verify_level
	 * defaults to 0 and verify_badge to 2.
	 */
	private void setShopInfoView(JSONObject r){
		try {
			if(self.get() == null){
				return;
			}
			int inactiveDay = r.getInt("inactive_day");
			setInactiveDayToSelector(inactiveDay,selector1);
			setInactiveDayToSelector(inactiveDay,selector2);
			setContactInfo(r);
			int shopLevel;
			if(r.isNull("verify_level") == false){
				shopLevel = r.getInt("verify_level");
			} else {
				shopLevel = 0;
			}
			int shopBadge;
			if(r.isNull("verify_badge") == false){
				shopBadge = r.getInt("verify_badge");
			} else {
				shopBadge = 2;
			}
			badgeImage = (ImageView) self.get().testHeader.findViewById(R.id.shop_badge);
			MikeUtils.setShopBadge(badgeImage,getActivity().getApplicationContext(),shopLevel, shopBadge);
			// Once the badge has a height its original Y is kept for parallax and it is sized from
			// its parent: width 540 gives 540*7/18 = 210 wide and 210*72/255 = 59 high after
			// integer division.
			badgeImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {								
				@Override
				public void onGlobalLayout() {
					if(badgeImage == null){
						badgeImage = (ImageView) self.get().testHeader.findViewById(R.id.shop_badge);
					}
					if(badgeImage.getHeight() == 0) return;
					originBadgeImageY = badgeImage.getY();
					badgeImage.setVisibility(View.VISIBLE);
					int badgeViewWidth = ((View)badgeImage.getParent()).getWidth();
					int badgeWidth = badgeViewWidth*7/18;
					int badgeHeight = badgeWidth*72/255;
					MikeUtils.setSize(badgeImage, badgeWidth, badgeHeight);
					MikeUtils.removeOnGlobalLayoutListener(badgeImage, this);
				}
			});
			MikeUtils.setClickEffect(badgeImage);
			badgeImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MyAnalyticHelper.doTrack("ดูหน้าSure Shopping : Verify", MyAnalyticAction.openLink,MyAnalyticCategory.shop, getActivity().getApplication());

					if (isGone == false){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.shopplatform.example/sure-shopping/verify"));
						startActivity(intent);
						isGone = true;
					}
				}
			});
			// renderShopInfo needs shopData, which the shop-info response has just rebuilt from
			// the same JSON.
			self.get().renderShopInfo();
			// Missing member, visit and open-date values show a zero count or a fixed text instead
			// of being left empty.
			if(r.isNull("join_num") == false){
				MikeUtils.setTextView(shopinfo_view, R.id.shop_member_text2, MikeUtils.getCurrencyString(r.getString("join_num")) + " คน");
			} else {
				MikeUtils.setTextView(shopinfo_view, R.id.shop_member_text2, "0" + " คน");						
			}
			if(r.isNull("stat_visits") == false){
				MikeUtils.setTextView(shopinfo_view, R.id.shop_visit_text2, MikeUtils.getCurrencyString(r.getString("stat_visits")) + " ครั้ง");
			} else {
				MikeUtils.setTextView(shopinfo_view, R.id.shop_visit_text2, "0 ครั้ง");						
			}
			if(r.isNull("stat_opendate") == false){
				MikeUtils.setTextView(shopinfo_view, R.id.shop_open_text2, r.getString("stat_opendate"));
			} else {
				MikeUtils.setTextView(shopinfo_view, R.id.shop_open_text2, "ไม่ระบุ");						
			}
			JSONObject cartObj = r.getJSONObject("cart");
			ViewGroup parent = (ViewGroup) getActivity().findViewById(R.id.my_shop_view);
			if(parent != null){
				// The cart button is created inside the fragment root from the reply's cart
				// object; it stays null when the root is absent.
				cartButton = CartButtonUtils.getCartButton(getActivity().getLayoutInflater(), cartObj, parent, screenSize,MikeUtils.getActionBarHeight(getActivity()));

			}
			if(cartButton != null){
				cartButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The callback given to cartClicked opens the shop's cart basket.
						BasicCall baseCall = new BasicCall() {
							@Override
							public void CallBack() {
								MikeHub.openCartBasket(self.get(),shopData);
							}
						};
						try {
							CartButtonUtils.cartClicked(self.get(), lnwapp, v, baseCall, MikeUtils.getNewApiURL(shopData));
						} catch (Exception e) {
							MikeUtils.mikeHandleError(e, "cart button shop : read cart data error");
						}
					}
				});
			}
			// Shop info can arrive before the other reads, so any that have not loaded yet are
			// started here.
			if (isRecLoad == false) {
				readRecommend();
			}
			if (isCategoryLoad == false) {
				readCategories();
			}	
		} catch (Exception e) {
			MikeUtils.mikeHandleError(e, "set shop data error");
		}
	}
	/**
	 * Reads the first article page and hides the article row when error is a string, error is the
	 * integer 1, or the articles array is empty. The flag is only ever set, so once hidden the row
	 * stays hidden; a reply that fails to parse changes nothing.
	 */
	private void checkArticleMenu(){
		String newApiURL = MikeUtils.getNewApiURL(shopData);
		String url = newApiURL +"/json/articles/0" +"?"+MikeUtils.getCookieWithTime(lnwapp);
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String resp) {
				try {
					JSONObject j = new JSONObject(resp);
					
					// hide the article menu on error or when there are no articles
					if(j.has("error") && j.get("error") instanceof String){
						shouldHideArticleMenu = true;
					} else if(j.has("error") && j.get("error") instanceof Integer && j.getInt("error") == 1){
						shouldHideArticleMenu = true;
					} else if(j.has("articles") && j.get("articles") instanceof JSONArray){
						JSONArray array = j.getJSONArray("articles");
						if(array.length() == 0){
							shouldHideArticleMenu = true;
						}
					}
					// setupFooter only reapplies the flags because the footer already exists.
					if(shouldHideArticleMenu){
						setupFooter();
					}
				} catch (Exception e) {
					return;
				}
			}
		}, (LnwApplication) getActivity().getApplication()).execute(new String[]{url});
	}
	/**
	 * Same rule for the webboard: page 0 of the path from the json_shop_board string, hidden on a
	 * string error, error 1 or an empty topics array.
	 */
	private void checkWebboardMenu(){
		String newApiURL = MikeUtils.getNewApiURL(shopData);
		String url = newApiURL + getString(R.string.json_shop_board)+"0" +"?"+MikeUtils.getCookieWithTime(lnwapp);
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String resp) {
				try {
					JSONObject j = new JSONObject(resp);
					
					// hide the webboard menu on error or when there are no topics
					if(j.has("error") && j.get("error") instanceof String){
						shouldHideWebboardMenu = true;
					} else if(j.has("error") && j.get("error") instanceof Integer && j.getInt("error") == 1){
						shouldHideWebboardMenu = true;
					} else if(j.has("topics") && j.get("topics") instanceof JSONArray){
						JSONArray array = j.getJSONArray("topics");
						if(array.length() == 0){
							shouldHideWebboardMenu = true;
						}
					}
					if(shouldHideWebboardMenu){
						setupFooter();
					}
				} catch (Exception e) {
				}
			}
		}, (LnwApplication) getActivity().getApplication()).execute(new String[]{url});
	}
	/**
	 * Counts a pending load, builds the shop-info URL with the cookie and time, and starts the
	 * request with the shared progress dialog unless shop info has already loaded.
	 */
	private void readShopInfo(){
		progressCount++;
		if(shopData == null){
			Log.e("lnw debug","shop data is null");
			getActivity().finish();
		}
	
		shopInfoURL = MikeUtils.getNewApiURL(shopData) + "/json/shopinfo?" + MikeUtils.getCookieWithTime(lnwapp);
		//Allready load skip reloading
		if(isShopLoad) return;
		
		pDialog = MikeUtils.getProgressDialog(getActivity(),"loading shop information...");
		new mikeHTTP(shopInfoResponse,(LnwApplication) (getActivity().getApplication())).execute(new String[]{shopInfoURL});
	}
	/**
	 * A non-JSON reply means the shop is not available: the title falls back to the domain and the
	 * closed-shop view is shown. An error field other than "0" also shows that view.
	 */
	MikeHTTPInterface shopInfoResponse = new MikeHTTPInterface() {
		@Override
		public void onResponse(String resp) {
			checkDismiss();
			if(self == null) return;
			if(MikeUtils.checkIsJson(resp) == false){
				if(shopData.shopDomain != null){
					getActivity().setTitle(shopData.shopDomain);
				}
				setZeroCloseShop();
				MikeUtils.mikeHandleError(null, "do main not available ["+shopData.shopDomain+"]");
				return;
			}
			removeZeroView();

			try {
				shopJson = new JSONObject(resp);
				String errorString = shopJson.getString("error");
				if(errorString.equals("0") == true){
					removeZeroView();
					// shopData is rebuilt from the reply, so later screens get the server's
					// fields, and updateShop is called on the new object.
					shopData = new ShopData(shopJson);
					shopData.updateShop();
					setShopInfoView(shopJson);
					// The article and webboard checks run only after a good shop-info reply, as
					// they use the shop's API URL.
					checkArticleMenu();
					checkWebboardMenu();
				} else {
					setZeroCloseShop();
					return;
				}
			} catch (JSONException e) {
				Log.e("JSONException","Error: " + e.toString());
				MikeUtils.mikeHandleError(e);
			}
			//trigger go to shop tab
			if(LnwApplication.comeInWith.equals("shopAbout")){
				LnwApplication.comeInWith = "";
				mainList.post(new Runnable() {
					@Override
					public void run() {
						if(mainList != null){
							selectorPos = 2;
							onClickSelector("select");
						}
					}
				});
			}
			isShopLoad = true;
		}
	};
	String shopInfoURL = "";


	boolean isSwitchingSelector = false;
	boolean isMainlistBusy = false;
	/**
	 * Counts a pending load and asks for the recommend page unless products have loaded; the same
	 * response handler also serves product-type changes.
	 */
	private void readRecommend(){
		progressCount++;
		if(isRecLoad) return;
		new mikeHTTP(firstRecRead,(LnwApplication) (getActivity().getApplication())).execute(new String[]{MikeUtils.getNewApiURL(shopData) + "/json/showroom/recommend?" + MikeUtils.getCookieWithTime(lnwapp)});
	}
	/**
	 * Handles the first product page of a type, both on first load and when onClickSelector
	 * changes the product type. An error reply returns before isRecLoad is set, so a later call
	 * can try again.
	 */
	MikeHTTPInterface firstRecRead = new MikeHTTPInterface() {
		@Override
		public void onResponse(String resp) {
			if(self == null) return;
			checkDismiss();
			if(MikeUtils.checkIsJson(resp) == false){
				//set on close shop
				setZeroCloseShop();
				MikeUtils.mikeHandleError(null, "domain not available ["+shopData.shopDomain+"]");
				return;
			}
			try{
				Log.d("trace","Download Recommend sucess ");
				if (resp != null) {
					try {
						recJson = MikeUtils.mikeReadJson(resp, getActivity(),false);
						
						if(MikeUtils.checkJsonError(recJson)){
							return;
						}
						removeZeroView();
						// recList is replaced rather than extended, because a type change starts
						// over from page 1.
						recList = recJson.getJSONArray("products");
						setRecommendView(recJson);
						
						//on top recommend
						if(shouldScrollToTop){
							// Posted so the list scrolls only after the new adapter data is laid
							// out.
							mainList.post(new Runnable() {
								@Override
								public void run() {
									mainList.getRefreshableView().smoothScrollToPositionFromTop(2, selector1.getHeight());
								}
							});
							shouldScrollToTop = false;
						}
					} catch (JSONException e) {
						Log.e("JSONException","Error: " + e.toString());
					}
				}
			} catch (Exception e) {
				MikeUtils.mikeHandleError(e,"shopview shopData");
			}
			isRecLoad = true;
		}
	};
	
	private int recPage = 1;
	/**
	 * The filler footer makes up the gap between the rows and the visible area: with a list 1600
	 * high, a selector of 120 and 3 rows of 300, 1600-120-900 = 580; with 10 rows the result is
	 * negative and is clamped to 0.
	 */
	private void setRecommendView(JSONObject r) throws JSONException{
		Log.d("lnw","recFootHeight = "+selector1.getHeight()+rowHeight*recList.length());
		int statusHeight = MikeUtils.getStatusBarHeight(getActivity());
		// When LnwApplication.yourAppURL is set the list's own height is the visible area;
		// otherwise the screen height minus the status bar is used.
		if(LnwApplication.yourAppURL != null){
			recFootHeight = mainList.getHeight() - selectorHeight - rowHeight*recList.length();
		} else {
			recFootHeight = screenSize.y - selectorHeight - statusHeight - rowHeight*recList.length();
		}
		Log.d("lnw","recFoot2 = "+recFootHeight+" ,test = "+MikeUtils.getActionBarHeight(getActivity()));
		if(recFootHeight < 0){
			recFootHeight = 0;
		}
		// An empty product list shows a toast and a zero view footer tagged "zero" and turns
		// pulling off; the findViewWithTag check keeps that footer from being added twice.
		if(recList.length() == 0){
			Toast.makeText(getActivity(), "ไม่มีสินค้า "+getProductTypeStr(), Toast.LENGTH_SHORT).show();
			if(mainList.findViewWithTag("zero") == null){
				ListView refreshableView = mainList.getRefreshableView();
				if(empty_footer != null) refreshableView.removeFooterView(empty_footer);
				empty_footer = MikeUtils.getZero(ZeroType.no_category,getActivity());
				empty_footer.setTag("zero");
				refreshableView.addFooterView(empty_footer,null,false);
				mainList.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			MikeUtils.setSizeList(empty_footer,screenSize.x,recFootHeight);
			if(recAdapter == null){
				recAdapter = new EasyAdapter(self.get().getActivity(),recList,EasyAdapter.AdapterMode.product);
				mainList.setAdapter(recAdapter);
			} else {
				mainList.setAdapter(recAdapter);
				recAdapter.setData(recList);
				recAdapter.setMode(EasyAdapter.AdapterMode.product);
				recAdapter.notifyDataSetChanged();
			}
		} else if(getActivity() != null){
			// A leftover zero view is swapped back for a plain gray spacer once products exist, and
			// pulling, which the zero view turned off, is turned back on.
			if(empty_footer != null && empty_footer.getTag() != null && empty_footer.getTag().equals("zero")){
				mainList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
				mainList.getRefreshableView().removeFooterView(empty_footer);
				empty_footer = new View(getActivity().getApplicationContext());
				empty_footer.setBackgroundColor(getResources().getColor(R.color.lowGray));
			}
			MikeUtils.setSizeList(empty_footer,ViewGroup.LayoutParams.MATCH_PARENT,recFootHeight);
			ListView refreshableView = mainList.getRefreshableView();
			// A footer view can be in the list only once, and this runs again on each type switch.
			refreshableView.removeFooterView(empty_footer);
			if(recFootHeight > 0){
				refreshableView.addFooterView(empty_footer,null,false);
			}
			// Pages hold up to 30 products, so fewer than 30 means there is no next page and the
			// pull labels switch to the no-more text.
			if(recList.length() < 30){
				moreRec = false;
				setListLabels(false);
			}
			if(recAdapter == null){
				recAdapter = new EasyAdapter(self.get().getActivity(),recList,EasyAdapter.AdapterMode.product);
			} else {
				recAdapter.setData(recList);
				recAdapter.setMode(EasyAdapter.AdapterMode.product);
				recAdapter.notifyDataSetChanged();
			}
			mainList.setAdapter(recAdapter);
			// Each product row's tag is its JSON object; its text form and the shop build the
			// ProductData2, which is then read from the same JSON before the product screen opens.
			clickRecList = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int position,
						long id) {
					if(v != null){
						if(v.getTag() == null) return;
						JSONObject tag2 = (JSONObject) v.getTag();
						String tag = v.getTag().toString();
						try {
							ProductData2 productData = new ProductData2(tag, shopData);
							productData.ReadFromJson(tag2);
							self.get().onOpenProduct(productData);
						} catch (Exception e) {
							Log.e("appdev", "shop view cannot convert json to product data");
							MikeUtils.mikeHandleError(e);
						}
					}
				}
			};
			mainList.setOnItemClickListener(clickRecList);
		}
		// product_num is the shop's total, used in the "more rows" label next to the number
		// already loaded.
		product_count = r.getInt("product_num");
		mainList.getLoadingLayoutProxy().setLastUpdatedLabel(MikeUtils.getMoreRowWord(recList.length(), product_count,"product"));
		Log.d("lnw","done set adapter");
	}
	/**
	 * Counts a pending load and reads the category list unless it has loaded; a non-JSON reply
	 * shows the closed-shop view.
	 */
	private void readCategories(){
		progressCount++;
		if(isCategoryLoad) return;
		new mikeHTTP(new MikeHTTPInterface() {
			@Override
			public void onResponse(String resp) {
				if(self == null) return;
				checkDismiss();
				if(MikeUtils.checkIsJson(resp) == false){
					//set on close shop
					setZeroCloseShop();
					MikeUtils.mikeHandleError(null, "do main not available ["+shopData.shopDomain+"]");
					return;
				}
				try {
					catJson = MikeUtils.mikeReadJson(resp, getActivity(), true);
					if(MikeUtils.checkJsonError(catJson)){
						return;
					}
					removeZeroView();
					catList = catJson.getJSONArray("categories");
					setCategoryView();
				} catch (JSONException e) {
					Log.e("JSONException","Error: " + e.toString());
				}
				//trigger go to category tab
				if(LnwApplication.comeInWith.equals("shopCategory")){
					LnwApplication.comeInWith = "";
					mainList.post(new Runnable() {
						@Override
						public void run() {
							if(mainList != null){
								selectorPos = 1;
								onClickSelector("select");
							}
						}
					});
				}
				isCategoryLoad = true;
			}
		},(LnwApplication) getActivity().getApplication()).execute(new String[]{MikeUtils.getNewApiURL(shopData) + "/json/category?" + MikeUtils.getCookieWithTime(lnwapp)});
	}
	/**
	 * Only works out the filler height for the category tab; the categories themselves are shown
	 * when onClickSelector selects tab 1.
	 */
	private void setCategoryView(){
		int statusHeight = MikeUtils.getStatusBarHeight(getActivity());
		if(LnwApplication.yourAppURL != null){
			catFootHeight = mainList.getHeight() - selector1.getHeight() - rowHeight2*catList.length();
		} else {
			catFootHeight = screenSize.y - selector1.getHeight() - statusHeight- rowHeight2*catList.length();
		}
		Log.d("lnw","set CatFootHeight = "+catFootHeight+" // "+screenSize.y+":"+statusHeight+":"+selector1.getHeight()+":"+ EasyAdapter.getRowSize(EasyAdapter.AdapterMode.category,getActivity()).y* catList.length());
		if(catFootHeight < 0){
			catFootHeight = 0;
		}
		
	}
	/**
	 * Handles a further product page: new products are appended to recList in place and the
	 * adapter is notified. An empty or short page (under 30) ends paging, and the label is updated
	 * from the new total.
	 */
	MikeHTTPInterface moreRecRead = new MikeHTTPInterface() {
		@Override
		public void onResponse(String resp) {
			if(self == null) return;
			//Done Download
			mainList.onRefreshComplete();
			try {
				JSONObject respJson = new JSONObject(resp);
				if(!MikeUtils.checkJsonArrayEmpty(respJson, "products")){
					JSONArray products = respJson.getJSONArray("products");
					for (int i = 0; i < products.length(); i++) {
						recList.put(recList.length(),products.getJSONObject(i));
					}
					recAdapter.notifyDataSetChanged();
					if(products.length() < 30){
						moreRec = false;
						setListLabels(false);
					}
				} else {
					moreRec = false;
					setListLabels(false);
				}
				product_count = respJson.getInt("product_num");
				mainList.getLoadingLayoutProxy().setLastUpdatedLabel(MikeUtils.getMoreRowWord(recList.length(), product_count,"product"));
			} catch (Exception e) {
				MikeUtils.mikeHandleError(e,"shopview rec page "+recPage+" fail");
			}
		}
	};
	int product_count = 0;
	/**
	 * While the list is scrolling, touches other than a press are consumed so a scroll cannot end
	 * as a tab switch; a release that follows a tab press switches tabs as "list".
	 */
	private void setupList(){
		mainList.setOnTouchListener(new View.OnTouchListener() {				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					
				} else if(isScrolling){
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					if(isSelectorDown){
						onClickSelector("list");
						return true;
					}
				}
				return v.onTouchEvent(event);
			}
		});
		mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					Log.d("lnw", "scrolling false");
					// Clearing isScrolling is posted so the touch events of the current gesture
					// still see it as true.
					mainList.post(new Runnable() {
						@Override
						public void run() {
							isScrolling = false;
						}
					});
				} else {
					Log.d("lnw", "scrolling true");
					isScrolling = true;
				}
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					Glide.with(getActivity()).pauseRequests();
				} 
				Glide.with(getActivity()).resumeRequests();
			}
			
			// Only near the top, while position 0 or 1 is the first visible row, does the header
			// still show: when header bottom minus the selector height is above 0 selector1 is
			// visible, otherwise the pinned selector2 is shown.
			@Override
			public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if(isSelectorPress){
					isSelectorPress = false;
					return;
				}
				if (listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() == 1 || listView.getFirstVisiblePosition() == 0)
						&& listView.getAdapter() != null) {
					int selectorBottom = testHeader.getBottom() - selector1.getHeight();
					if(selectorBottom > 0){
						switchSelector(true);
					} else {
						switchSelector(false);
					}
					// Parallax: with the header scrolled to y -500 the cover moves down by 100 and
					// the badge by 500/1.3, about 385, from its original Y.
					testHeaderImage.setY(testHeader.getY()/-5f);
					if(originBadgeImageY > 0) badgeImage.setY(originBadgeImageY + testHeader.getY()/-1.3f);
				}
			}
		});
		// Pulling at the end loads the next page of the type shown, using the same product type as
		// getProductTypeStr; with no more pages the refresh is ended on a post so the pull
		// indicator resets.
		mainList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() { 
			//get more product show in shop view
			//called when Refresh
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(moreRec){

					// Each pull asks for the next page of the product type shown; a type switch starts again at page 1.
					recPage++;
					String URL_REC = MikeUtils.getNewApiURL(shopData) + "/json/showroom/"+getProductTypeStr()+"/"+recPage+"?" + MikeUtils.getCookieWithTime(lnwapp);
					new mikeHTTP(moreRecRead, (LnwApplication) (getActivity().getApplication())).execute(new String[]{URL_REC});
				} else {
					mainList.post(new Runnable() {
						@Override
						public void run() {
							mainList.onRefreshComplete();
						}
					});
				}
			}
		});
		// Allows tab switches once the list has handled its first pass after setup.
		mainList.post(new Runnable() {
			@Override
			public void run() {
				isSwitchingSelector = false;
			}
		});

	}
	/**
	 * Shows a banner when the owner has been inactive over 15 days, with one of three colours for
	 * over 60, over 30 and over 15 days; 45 days picks the middle one. At 15 days or fewer the
	 * banner stays hidden.
	 */
	private void setInactiveDayToSelector(int inactiveDay,ViewGroup selector){
		View inactiveView = selector.findViewById(R.id.shop_inactive_frame);
		TextView inactiveText = (TextView) selector.findViewById(R.id.shop_inactive_text);
		if(inactiveDay > 15){
			if(inactiveDay > 60){
				inactiveView.setBackgroundColor(0xFFC62127);
			} else if(inactiveDay > 30){
				inactiveView.setBackgroundColor(0xFFF38831);
			} else if(inactiveDay > 15){
				inactiveView.setBackgroundColor(0xFFF4DB05);
			}
			inactiveText.setText("เจ้าของร้านนี้ ไม่ได้เข้าสู่ระบบเป็นระยะเวลา "+inactiveDay+" วัน แล้ว");
			inactiveView.setVisibility(View.VISIBLE);
			// After layout the selector grows by the banner's height; for selector1 the header,
			// selectorHeight and both filler heights are adjusted by the same amount so the rows
			// below stay in place.
			selector.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					if(inactiveView.getHeight() <= 0) return;
					MikeUtils.setSize(selector, screenSize.x, selector.getHeight() + inactiveView.getHeight());
					if(selector == selector1){
						selectorHeight += inactiveView.getHeight();
						recFootHeight -= inactiveView.getHeight();
						catFootHeight -= inactiveView.getHeight();
						MikeUtils.setSizeList(testHeader,MikeUtils.defaultValue,testHeader.getHeight() + inactiveView.getHeight());
					}
					
					MikeUtils.removeOnGlobalLayoutListener(selector, this);
				}
			});
		}
	}
	/**
	 * Initiate shopInfo
	 */
	public void renderShopInfo(){
		getActivity().setTitle(shopData.getShopName());
			String shopDes = shopData.shopDescription;
			MikeUtils.setTextView(shopinfo_view, R.id.shop_info_text, shopDes);
			
		/**
		 * show Domain
		 */
			MikeUtils.setTextView(shopinfo_view, R.id.shop_url_text2, "http://"+shopData.shopDomain);
			View urlFrame = (View) shopinfo_view.findViewById(R.id.shop_url_text2).getParent();
			MikeUtils.setClickEffect(urlFrame);
			urlFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyAnalyticHelper.doTrack("เปิดเว็บไซต์ร้าน", MyAnalyticAction.openLink,MyAnalyticCategory.shop, getActivity().getApplication());
					// The shop's website opens in a browser only when no other launch is in
					// progress.
					if (isGone == false){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+shopData.shopDomain));
						startActivity(intent);
						isGone = true;
					}
				}
			});

		/**
		 * show Header Cover
		 */
			String coverURL = shopData.shopImageURL;
			Log.d("load image",coverURL);
				// When the cover loads, its bitmap becomes the shop avatar (used by the shortcut
				// button) and the shop is saved; when LnwApplication.yourAppURL is set it also
				// becomes the application's shop data. Returning false lets Glide still put the
				// image into the view.
				MikeUtils.loadImageTo(coverURL, testHeaderImage, new RequestListener() {
					@Override
					public boolean onResourceReady(Object resource,
							Object model, Target target,
							DataSource dataSource, boolean isFirstResource) {
						if(shopData == null) return false;
						if(resource instanceof Bitmap){
							shopData.shopAvatar = new SerialBitmap((Bitmap)resource);
						} else if(resource instanceof BitmapDrawable){
							shopData.shopAvatar = new SerialBitmap(((BitmapDrawable) resource).getBitmap());
						}
						Log.d("appdev","save shop to history");
						shopData.saveShop();
						if(LnwApplication.yourAppURL != null){
							lnwapp.yourAppShopData = shopData;
						}
						return false;
					}
					@Override
					public boolean onLoadFailed(GlideException e, Object model,Target target, boolean isFirstResource) {
						return false;
					}
				});
	}
	/**
	 * call when show contact info on a header
	 * @param r shop info json
	 * @throws JSONException 
	 */
	private void setContactInfo(final JSONObject r) throws JSONException{
		//get shop info
		final ScrollTextView namevalue;
		//scroller
		if(r.isNull("shopname") == false){
			namevalue = (ScrollTextView) headerContact.findViewById(R.id.shop_contact_name);
			final String shopName = shopData.getShopName();
			// The scroll time grows with the name: 200 per character, so a 25-character name gives
			// 25*10000/50 = 5000.
			namevalue.setRndDuration(shopName.length()*10000/50);
			namevalue.setText(shopName);
			namevalue.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
				    View temp = (View) namevalue.getParent();
				    Rect bounds = new Rect();
				    Paint textPaint = namevalue.getPaint();
				    textPaint.getTextBounds(namevalue.getText().toString(),0,namevalue.getText().length(),bounds);
					// The name scrolls only when its text is wider than its parent, and
					// startScroll runs only while LnwApplication.testVals is empty.
					if (bounds.width() > temp.getWidth()){
						namevalue.setSelected(true);
						if(LnwApplication.testVals.size() == 0) namevalue.startScroll();
					} else 	{
						namevalue.setVisibility(View.VISIBLE);
					}
					MikeUtils.removeOnGlobalLayoutListener(namevalue, this);
				}
			});
		}

		TextView numberView = (TextView) headerContact.findViewById(R.id.shop_contact_calltext);
		if(r.isNull("mobile") == false){
			if(r.getString("mobile").equals("")){
				numberView.setText("(ไม่มีรายละเอียด)");
			} else {
				// The number shown and dialled is shopData.shopMobile, not the JSON value just
				// checked.
				numberView.setText(shopData.shopMobile);
				ViewGroup mobileFrame = (ViewGroup) headerContact.findViewById(R.id.shop_contact_call_frame);
				MikeUtils.setClickEffect(mobileFrame);
				mobileFrame.setOnClickListener(new View.OnClickListener() {										
					@Override
					public void onClick(View v) {
						MyAnalyticHelper.doTrack("โหรหาร้าน", MyAnalyticAction.click,MyAnalyticCategory.shop, getActivity().getApplication());
						MikeSocial.callPhone(shopData.shopMobile, getActivity());
					}
				});
			}
		} else {
			numberView.setText("(ไม่มีรายละเอียด)");
		}
		
		TextView emailView = (TextView) headerContact.findViewById(R.id.shop_contact_mailtext);
		if(r.isNull("email") == false){			
			if(r.getString("email").equals("")){
				emailView.setText("(ไม่มีรายละเอียด)");
			} else {
				emailView.setText(r.getString("email"));
				ViewGroup mailFrame = (ViewGroup) headerContact.findViewById(R.id.shop_contact_mail_frame);
				MikeUtils.setClickEffect(mailFrame);
				mailFrame.setOnClickListener(new View.OnClickListener() {										
					@Override
					public void onClick(View v) {
						MyAnalyticHelper.doTrack("อีเมล์หาร้าน", MyAnalyticAction.click,MyAnalyticCategory.shop, getActivity().getApplication());
						MikeSocial.openEmail(shopData.shopEmail,"จาก shopplatform android app","ถึงร้าน "+shopData.getShopName(), getActivity());
					}
				});
			}
		} else {
			emailView.setText("(ไม่มีรายละเอียด)");
		}
		
		TextView addressView = (TextView) headerContact.findViewById(R.id.shop_contact_maptext);
		
		if(r.isNull("addresses") == false){
				if(MikeUtils.checkJsonArrayEmpty(r, "addresses")){
					addressView.setText("(ไม่มีรายละเอียด)");
				} else	{
					JSONArray addresses = r.getJSONArray("addresses");
					if(addresses.length() > 0){
							JSONObject address = addresses.getJSONObject(0);
						if(address.isNull("tel") == false){
							// The first address's tel fills the phone row only when the mobile row
							// still shows the placeholder.
							if(address.getString("tel").equals("") == false && numberView.getText().equals("(ไม่มีรายละเอียด)")){
								numberView.setText(address.getString("tel"));
							}
						}
						try {
							// The address may hold HTML, so Jsoup reduces it to plain text; a
							// parse failure is logged and leaves the row text as it was.
							addressView.setText(Jsoup.parse(address.getString("address")).text());
						} catch (Exception e) {
							Log.e("myapp","setContactInfo: "+e.getMessage()+" ["+address.getString("address")+"]",e.getCause());
						}
						
						
					}
					// The map row is clickable whenever the addresses array is not empty, and
					// opens a map for all of shopData's addresses.
					ViewGroup mapFrame = (ViewGroup) headerContact.findViewById(R.id.shop_contact_map_frame);
					MikeUtils.setClickEffect(mapFrame);
					mapFrame.setOnClickListener(new View.OnClickListener() {										
						@Override
						public void onClick(View v) {
							MyAnalyticHelper.doTrack("เปิดแผนที่ร้าน", MyAnalyticAction.click,MyAnalyticCategory.shop, getActivity().getApplication());
								MikeSocial.openMap(shopData.shopAddresses,getActivity(),shopData.getShopName());
						}
					});
				}
		} else {
			addressView.setText("(ไม่มีรายละเอียด)");
		}
		if(addressView.getText().equals("")){
			addressView.setText("(ไม่มีรายละเอียด)");
		}

		JSONObject socialObj;
		if(r.has("social")){
			socialObj = r.getJSONObject("social");
		} else {
			socialObj = new JSONObject();
		}
		ImageView facebookView = (ImageView) headerContact.findViewById(R.id.shop_contact_facebook);
		// A social link counts as set when the key exists and its text is not the string "null";
		// unset links are disabled and faded to alpha 0.2.
		if(socialObj.has("facebook")){
			if(socialObj.getString("facebook").equals("null") == false){
				MikeUtils.setClickEffect(facebookView);
				final JSONObject social2 = socialObj;
				facebookView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyAnalyticHelper.doTrack("เปิด Facebook", MyAnalyticAction.openSocial,MyAnalyticCategory.shop, getActivity().getApplication());
						try {
							MikeSocial.openFacebookPage(social2.getString("facebook"), getActivity());
						} catch (Exception e) {
							Toast.makeText(getActivity(), "fail to read facebook result", Toast.LENGTH_SHORT).show();
							MikeUtils.mikeHandleError(e);
						}
					}
				});
			} else {
				facebookView.setEnabled(false);
				facebookView.setAlpha(0.2f);				
			}
		} else {
			facebookView.setEnabled(false);
			facebookView.setAlpha(0.2f);				
		}
		
		ImageView twitterView = (ImageView) headerContact.findViewById(R.id.shop_contact_twitter);
		if(socialObj.has("twitter")){
			if(socialObj.getString("twitter").equals("null") == false){
				MikeUtils.setClickEffect(twitterView);
				final JSONObject social2 = socialObj;
				twitterView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						MyAnalyticHelper.doTrack("เปิด twitter", MyAnalyticAction.openSocial,MyAnalyticCategory.shop, getActivity().getApplication());
						try {
							MikeSocial.openTwitterPage(social2.getString("twitter"), getActivity());
						} catch (Exception e) {
							Log.d("lnw", "open twitter page fail");
							MikeUtils.mikeHandleError(e);
						}
					}
				});
			} else {
				twitterView.setEnabled(false);
				twitterView.setAlpha(0.2f);								
			}
		} else {
			twitterView.setEnabled(false);
			twitterView.setAlpha(0.2f);								
		}
		
		ImageView instraView = (ImageView) headerContact.findViewById(R.id.shop_contact_instagram);		
		if(socialObj.has("instagram")){
			if(socialObj.getString("instagram").equals("null") == false){
				MikeUtils.setClickEffect(instraView);
				final JSONObject social2 = socialObj;
				instraView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyAnalyticHelper.doTrack("เปิด instagram", MyAnalyticAction.openSocial,MyAnalyticCategory.shop, getActivity().getApplication());
						try {
							// With the Instagram app installed the app URL template is used;
							// otherwise the mobile web URL; both are string resources filled with
							// the account name.
							if(MikeUtils.checkAppInstalled(SocialType.Instagram, getActivity()))
							{			
								if(isGone == false){
									String appUrl = getString(R.string.url_instagram_app,social2.getString("instagram"));
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
									startActivity(intent);
									isGone = true;
								}
							} else {
								if(isGone == false){
									String mobileUrl = getString(R.string.url_instagram_mobile,social2.getString("instagram"));
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mobileUrl));
									startActivity(intent);
									isGone = true;
								}
							}
						} catch (Exception e) {
							Log.d("lnw", "open instagram page fail");
							MikeUtils.mikeHandleError(e);
						}
					}
				});
			} else {
				instraView.setEnabled(false);
				instraView.setAlpha(0.2f);								
			}
		} else {
			instraView.setEnabled(false);
			instraView.setAlpha(0.2f);								
		}
		

		ImageView lineView = (ImageView) headerContact.findViewById(R.id.shop_contact_line);
		if(socialObj.has("line")){
			if(socialObj.getString("line").equals("null") == false){
				MikeUtils.setClickEffect(lineView);

				final JSONObject social2 = socialObj;
				lineView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyAnalyticHelper.doTrack("เปิด line", MyAnalyticAction.openSocial,MyAnalyticCategory.shop, getActivity().getApplication());
						try {
							
							if(MikeUtils.checkAppInstalled(SocialType.Line, getActivity()))
							{			
								if(isGone == false){
							        String lineAddId = "https://line.me/ti/p/"+social2.getString("line");
							        // An ID without "@" gets a "~" after /ti/p/; an ID with "@" is
							        // used as it is. Without the Line app the ID is only copied to
							        // the clipboard.
							        if (social2.getString("line").length() > 0
							        		&& !social2.getString("line").contains("@")) {
							          lineAddId = "https://line.me/ti/p/~" + social2.getString("line");
							        }
							        Intent intent = new Intent(Intent.ACTION_VIEW);
							        intent.setData(Uri.parse(lineAddId));
							        startActivity(intent);
									isGone = true;
								}
							} else {
								if(isGone == false){
									MikeUtils.copyToClipBoard(social2.getString("line"), getActivity());
									isGone = true;
								}
							}
						} catch (Exception e) {
							Log.d("lnw", "open instagram page fail");
							MikeUtils.mikeHandleError(e);
						}
					}
				});
			} else {
				lineView.setEnabled(false);
				lineView.setAlpha(0.2f);								
			}
		} else {
			lineView.setEnabled(false);
			lineView.setAlpha(0.2f);								
		}
	}
	/**
	 * Starts the package's launcher activity and returns true; returns false when the package has
	 * no launch intent or starting it throws.
	 */
	private boolean openApp(Context context, String packageName) {
	    PackageManager manager = context.getPackageManager();
	    try {
	        Intent i = manager.getLaunchIntentForPackage(packageName);
	        if (i == null) {
	            return false;
	        }
	        i.addCategory(Intent.CATEGORY_LAUNCHER);
	        context.startActivity(i);
	        return true;
	    } catch (Exception e) {
	        return false;
	    }
	}
	boolean isSwitchingSelectorInOut = false;
	boolean isScrolling = false;
	boolean initDone = false;
	/**
	 * Set when the header's post-layout step has run.
	 */
	boolean isSetHeaderSize = false;
	/**
	 * Switches to the tab in selectorPos; from says where the tap came from ("select", "head" or
	 * "list"). It refuses while a switch, view swap or scroll is in progress, restyles all three
	 * buttons in both selectors, and ends by scrolling the first row under the selector.
	 */
	private void onClickSelector(String from){
		if(isSwitchingSelector || isSwitchingSelectorInOut || isMainlistBusy) {
			Log.d("lnw", "shopview : loading,swapping view switching prohibited");
			return;
		}
		switch(selectorPos){
		case 0:
			MyAnalyticHelper.doTrack("กดดูสินค้าแนะนำ", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
			break;
		case 1:
			MyAnalyticHelper.doTrack("กดดูหมวดหมู่สินค้า", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
			break;
		case 2:
			MyAnalyticHelper.doTrack("กดดูข้อมูลร้านค้า", MyAnalyticAction.click, MyAnalyticCategory.shop,getActivity().getApplication());
			break;
		}
		if(isScrolling) return;
		isSwitchingSelector = true;
		Log.d("select tab",selectorPos+" ");
		for (int i = 0; i < imgBtnList.size(); i++) {
			if(selectorPos == i){
				imgBtnList.get(i).setBackgroundResource(resArr.get(i+3));
				imgBtnList2.get(i).setBackgroundResource(resArr.get(i+3));
				if(selectorPos == oldSelected && oldSelected == 0){
					Log.d("lnw","selector1 = "+selector1.getY()+" test = "+MikeUtils.convertDip2Pixels(selector1.getContext(), 2));
					// pressing the recommend tab again cycles the product type
					if((selector1.getParent() == testHeader || selector1.getY() == 0) && mainList.getRefreshableView().getFirstVisiblePosition() == 1 && from.equals("select")){
						recList = null;
						moreRec = true;
						recPage = 1;
						loadProductType = (loadProductType+1)%3;
						String productType = getProductTypeStr();
						if(empty_footer != null && empty_footer.getTag() != null && empty_footer.getTag().equals("zero")){
							delayRemoveFooter = true;
						}
						shouldScrollToTop = true;
						new mikeHTTP(firstRecRead, (LnwApplication) getActivity().getApplication()).execute( new String[]{MikeUtils.getNewApiURL(shopData) + "/json/showroom/"+productType});
					}
				} else {
					// Back to products from another tab: footers are removed, then the kept
					// product list is put back into the shared adapter, or a new adapter is made
					// when none exists.
					if(selectorPos == 0){//recommend products
						ListView refreshableView = mainList.getRefreshableView();
						refreshableView.removeFooterView(shopinfo_view);
						refreshableView.removeFooterView(empty_footer);
						boolean shouldSetAdapter = false;
						if(recAdapter != null && recList != null){
							if(oldSelected == 1){
								mainList.getRefreshableView().smoothScrollBy(0,0);								
							}
							recAdapter.setData(recList);
							recAdapter.setMode(EasyAdapter.AdapterMode.product);
							recAdapter.notifyDataSetChanged();
							mainList.getLoadingLayoutProxy().setLastUpdatedLabel(MikeUtils.getMoreRowWord(recList.length(),product_count,"product"));
						} else {
							if(recList == null || self.get().getActivity() == null){
								Log.e("lnw","shop view select 0 reclist or activity not available");
								isSwitchingSelector = false;
								return;								
							}
							if(recFootHeight > 0){
								empty_footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,recFootHeight));
								refreshableView.addFooterView(empty_footer,null,false);
							}
							recAdapter = new EasyAdapter(self.get().getActivity(),recList,EasyAdapter.AdapterMode.product);
							shouldSetAdapter = true;
							
						}
						// An empty product list swaps in the zero view footer and disables
						// pulling; otherwise pulling from the end is enabled again for paging.
						if(recList.length() == 0){//show no category
							empty_footer = MikeUtils.getZero(ZeroType.no_category,getActivity());
							empty_footer.setTag("zero");
							mainList.setMode(PullToRefreshBase.Mode.DISABLED);
						} else {
							mainList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
						}
						if(recFootHeight > 0){
							MikeUtils.setSizeList(empty_footer,ViewGroup.LayoutParams.MATCH_PARENT,recFootHeight);
							refreshableView.addFooterView(empty_footer,null,false);
						}
						
						
						mainList.setOnItemClickListener(clickRecList);
						oldSelected = selectorPos;
						if(shouldSetAdapter)mainList.setAdapter(recAdapter);
					} else if(selectorPos == 1 && oldSelected != selectorPos){//categoy list
						if(catList == null){

							isSwitchingSelector = false;
							return;
						}
						ListView refreshableView = mainList.getRefreshableView();
						refreshableView.removeFooterView(shopinfo_view);
						refreshableView.removeFooterView(empty_footer);
						if(catFootHeight > 0){
							if(catList.length() > 0 && empty_footer.getTag() != null && empty_footer.getTag().equals("zero")){
								empty_footer = new View(getActivity());
								empty_footer.setBackgroundColor(getResources().getColor(R.color.lowGray));
							}
							refreshableView.addFooterView(empty_footer,null,false);
							MikeUtils.setSizeList(empty_footer,MikeUtils.defaultValue,catFootHeight);
						}
						boolean shouldSetAdapter = false;
						if(catList == null || self.get().getActivity() == null) {
							if(catList == null) Log.d("lnw","category data not available");
						} else {
							if(recAdapter == null){
								recAdapter = new EasyAdapter(self.get().getActivity(),catList,EasyAdapter.AdapterMode.category);
								shouldSetAdapter = true;
							} else {
								if(oldSelected == 0){	
									mainList.getRefreshableView().smoothScrollBy(0,0);
								}
								recAdapter.setData(catList);
								recAdapter.setMode(EasyAdapter.AdapterMode.category);
								recAdapter.notifyDataSetChanged();
								mainList.getLoadingLayoutProxy().setLastUpdatedLabel("");
							}
						}
						if(shouldSetAdapter) mainList.setAdapter(recAdapter);
						// A category row's tag is the category name given to onOpenCategory.
						mainList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int arg2,
									long arg3) {
								if(view.getTag() != null){
									self.get().onOpenCategory(shopData, view.getTag().toString());
								}
							}
						});
						oldSelected = selectorPos;
						mainList.setMode(PullToRefreshBase.Mode.DISABLED);
					} else if(selectorPos == 2){ //shop info
						ListView refreshableView = mainList.getRefreshableView();
						refreshableView.removeFooterView(shopinfo_view);
						refreshableView.removeFooterView(empty_footer);
						shopinfo_view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
						refreshableView.addFooterView(shopinfo_view,null,true);
						setShopInfoAutoChangeHeight();
						shopinfo_view.invalidate();
						if(recAdapter != null){
							mainList.getRefreshableView().smoothScrollBy(0,0);
							recAdapter.setData(new JSONArray());
							recAdapter.notifyDataSetChanged();
						}
						Log.d("lnw","info height"+shopinfo_view.getHeight()+"::"+screenSize.y+":"+selector1.getHeight());
						oldSelected = selectorPos;
						mainList.setOnItemClickListener(null);
						mainList.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					mainList.invalidate();
				}
			} else {
				imgBtnList.get(i).setBackgroundResource(resArr.get(i));
				imgBtnList2.get(i).setBackgroundResource(resArr.get(i));
			}
		}
		// The programmatic scroll below would otherwise fire onScroll and move the selectors.
		isSelectorPress = true;//to prevent fire selector in onScroll call
		// Position 2 is the first list entry after the rows onScroll treats as header; offsetting
		// by selector1's height leaves it just below the pinned selector.
		mainList.getRefreshableView().smoothScrollToPositionFromTop(2, selector1.getHeight());

		isSwitchingSelector = false;
		isSelectorDown = false;
	}

	int loadProductType = 0;
	int oldSelected = 0;

	/**
	 * Maps loadProductType 0, 1, 2 to the path names recommend, new and hot used in the showroom
	 * URLs and toasts; any other value falls back to recommend.
	 */
	public String getProductTypeStr() {
		if(loadProductType == 0){
			return "recommend";
		} else if(loadProductType == 1){
			return "new";
		} else if(loadProductType == 2){
			return "hot";
		} else return "recommend";
	}
	
	/**
	 * Grows the shop-info footer to at least the list height minus the selector, e.g. 1600-120 =
	 * 1480. The listener is removed only after it has grown the footer, so a footer already tall
	 * enough keeps being checked on each layout.
	 */
	private void setShopInfoAutoChangeHeight(){
		// stretch the shop info footer to fill the list below the selector
		shopinfo_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(shopinfo_view.getHeight() <= 0) return;
				if(shopinfo_view.getHeight() < (mainList.getHeight() - selector1.getHeight()))
				{
					Log.d("myapp","update height of shop info view from "+shopinfo_view.getHeight()+" to "+(mainList.getHeight() - selector1.getHeight()));
					AbsListView.LayoutParams lp = (AbsListView.LayoutParams) shopinfo_view.getLayoutParams();
					lp.height = mainList.getHeight() - selector1.getHeight();
					shopinfo_view.setLayoutParams(lp);
					MikeUtils.removeOnGlobalLayoutListener(shopinfo_view, this);
				}
			}
		});
		
	}
	@Override
	public void onOpenProduct(final ProductData2 productData) { 
		// Drawables under the content are unbound before the product screen starts; the request
		// code brings a result back to onActivityResult.
		if(isGone == false){
			MikeUtils.unbindDrawables(getActivity().findViewById(android.R.id.content), false);
			Intent intent = new Intent(getActivity(), ProductView.class);
			MikeUtils.setNewResource(ProductData2.class.toString(), productData, intent);
			startActivityForResult(intent,LnwApplication.requestCodeProductView);
			isGone = true;
		}
	}

	@Override
	public void onOpenCart(ShopData data) {
	}
	@Override
	public void onOpenCategory(final ShopData data, final String name) {
		// Opens the category screen for the tapped category name, guarded by isGone like the other
		// launches.
		if(isGone == false){
			MikeUtils.unbindDrawables(getActivity().findViewById(android.R.id.content), false);
			MikeHub.openCategory(this,name, data);
			isGone = true;
		}
	}
	@Override
	public void onPhoneCall(String tel) {
	}
	@Override
	public void onEmailCall(JSONObject emailJsonObject) {
	}
	@Override
	public void onFavourite(ShopData data, LnwProfileData profile) {
	}
	@Override
	public void onMapCall(JSONObject jaddress) {
	}
	@Override
	public void onOpenAboutUs(ShopData data) {
	}
	@Override
	public void onOpenHowToBuy(ShopData data) {
		// A missing shop or a launch already in progress shows the loading toast instead of
		// opening the screen; the same guard is used for how-to-pay, articles and webboard.
		if(data == null || isGone == true){
			Toast.makeText(getActivity(), "loading shop data please wait", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), ShopHow2BuyView.class);
		MikeUtils.setNewResource(ShopData.class.toString(), data, intent);
		getActivity().startActivity(intent);
		isGone = true;
	}
	@Override
	public void onOpenHowToPay(ShopData data) {
		if(data == null || isGone == true){
			Toast.makeText(getActivity(), "loading shop data please wait", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), ShopHow2PayView.class);
		MikeUtils.setNewResource(ShopData.class.toString(), data, intent);
		getActivity().startActivity(intent);
		isGone = true;
	}
	@Override
	public void onOpenOrder(ShopData data) {
		// Orders need a logged-in user; otherwise the login screen opens, and its result comes
		// back through onActivityResult.
		if(lnwapp.loginStatus){
			MikeHub.openOrderSelectOrder(getActivity(),"order",data);
		} else {
			MikeHub.openLoginPage(this);
		}
	}
	@Override
	public void onOpenPayment(ShopData data) {
		if(lnwapp.loginStatus){
			MikeHub.openOrderSelectOrder(getActivity(),"payment",data);
		} else {
			MikeHub.openLoginPage(this);
		}
	}
	@Override
	public void onOpenArticle(ShopData data) {
		if(data == null || isGone == true){
			Toast.makeText(getActivity(), "loading shop data please wait", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), ShopArticleView.class);
		MikeUtils.setNewResource(ShopData.class.toString(), data, intent);
		getActivity().startActivity(intent);
		isGone = true;
	}
	@Override
	public void onOpenWebboard(ShopData data) {
		if(data == null || isGone == true){
			Toast.makeText(getActivity(), "loading shop data please wait", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), ForumTopicViewContainer.class);
		MikeUtils.setNewResource(ShopData.class.toString(), data, intent);
		getActivity().startActivity(intent);
		isGone = true;
		
		
	}

	@Override
	public void onShareToFriend(SocialType socialType) {
	}
	@Override
	public void onOpenSocial(SocialType socialType, String accountID) {
	}
	@Override
	public void onJoin(ShopData data, LnwProfileData profile) {
	}
	@Override
	public void onResume() {
		Log.d("lnw","back to shop view");
		// Posted so the search view is reset after the options menu has been rebuilt for the
		// resumed fragment.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(searchView != null){
					searchView.setQuery("", false);
					searchView.setIconified(true);
					searchView.clearFocus();
				}
			}
		});
		super.onResume();
		// Returning to this fragment allows the next screen launch.
		isGone = false;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	/**
	 * Returns "" rather than null when there is no shop data.
	 */
	public String getShopID(){
		if(shopData != null){
			return shopData.shopID;
		} else {
			return "";
		}
	}



	private void onOpenContact(ShopData cDat){

		// Opens the contact screen only with a shop and no launch already in progress.
		if(cDat != null && isGone == false){
			Intent intent = new Intent(getActivity(), ShopContactView.class);
			MikeUtils.setNewResource(ShopData.class.toString(), cDat, intent);
			getActivity().startActivity(intent);
			isGone = true;
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);    
    	// Any returning screen allows the next launch; after a successful login join and favourite
    	// state are read again.
    	isGone = false;
    	if(requestCode == LnwApplication.requestCodeLoginView && resultCode == Activity.RESULT_OK){
    		checkShowFavourite();
    		checkShowJoin();
    	}
    	if(lnwapp != null){
    		if(cartButton != null){
    			// The cart amount shows "..." until reloadCartData has fetched the new count.
    			MikeUtils.setTextView(cartButton, R.id.cart_button_amount, "...");
    			CartButtonUtils.reloadCartData(cartButton, MikeUtils.getNewApiURL(shopData), MikeUtils.getCookieWithTime(lnwapp));
    		}
    	}
    }
    /**
     * true sets the usual pull labels; false sets noMoreStr on all three labels once paging has
     * ended.
     */
    private void setListLabels(boolean b){
    	if(b){
    		mainList.getLoadingLayoutProxy().setPullLabel("Pull to refresh...");
    		mainList.getLoadingLayoutProxy().setRefreshingLabel("Release to refresh...");
    		mainList.getLoadingLayoutProxy().setReleaseLabel("Loading...");
    	} else{
    		mainList.getLoadingLayoutProxy().setPullLabel(noMoreStr);
    		mainList.getLoadingLayoutProxy().setRefreshingLabel(noMoreStr);
    		mainList.getLoadingLayoutProxy().setReleaseLabel(noMoreStr);
    	}
    }
	@Override
	public void onDestroy() {
		setRetainInstance(false);
		super.onDestroy();
		self.clear();
		self = null;
		resArr = null;
		imgBtnList = null;
		mainList = null;
		testHeader = null;
		headerContact = null;
		testHeaderImage = null;
		shopinfo_view  = null;
		shopSideMenu = null;
		empty_footer= null;
		selector1 = null;
		cartButton = null;
		recAdapter = null;
		screenSize = null;
		shopJson = null;
		recJson = null;
		catJson = null;
		shopData = null;
		catList = null;
		recList = null;//recommend adapter list
		clickRecList = null;
		if(pDialog != null){
			pDialog.dismiss();
		}
		pDialog = null;
		lnwapp = null;
		searchView = null;
		noMoreStr = null;
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		MikeUtils.unbindDrawables(getActivity().findViewById(android.R.id.content),true);
		System.gc();
	}
	

	/**
	 * Text shown on every pull label once the product list has no more pages.
	 */
	String noMoreStr = "no more recommend products";
}
