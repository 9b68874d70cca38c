/*
 * Application object that holds the process-wide state of the shop app: static settings for the
 * branded-app mode (yourAppID, yourAppURL and related fields), the login cookie and status, user
 * data, the current shop and a derived device ID. onCreate sets up crash and analytics reporting
 * and restores the cookie and login status from SharedPreferences; onTerminate writes them back.
 * getDeviceID and handlePermissionResult work as a pair: the first asks for permissions, and the
 * second runs after the grant and calls getDeviceID again so that readDeviceID can build the ID.
 * setUserData and clearUserData keep the crash reporter's user identity in step with userData.
 */
package lnw.lnwshoplib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.SugarApp;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;
import io.sentry.event.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.UserData;
import lnw.lnwshoplib.interfaces.BasicCall;

import mike.utils.LnwNewNotificationService;
import mike.utils.SentryUtil;
import mike.utils.YourAppColors;

import org.json.JSONArray;

public class LnwApplication extends SugarApp {

	// LnwShop condition
    public static final String regisKillCart = "cart";
    public static final String NOTI_KEY = "lnw_noti";

	// for test
	public static Map<String,Object> testVals	= new HashMap<>();

	//for yourapp
	public static String yourAppID	= null;
	/**
	 * A non-null value selects Sentry in onCreate, setUserData and clearUserData, and makes
	 * onCreate build yourAppShopData. Null selects Firebase and Google Analytics. It is read in
	 * onCreate, so it must be set before that runs.
	 */
	public static String yourAppURL	= null;
	public static int yourAppLogo	= -1;
	public static YourAppColors yourAppBarColor = null;

    //result code
    public static int requestCodeLoginView = 2;
    public static int requestCodeFavoriteView = 3;
    public static int requestCodeProductSubView = 4;
    public static int requestCodeProductView = 5;
    public static int requestCodeCategoryView = 6;
    public static int requestCodeProductFullView = 7;
    public static int requestCodeCartBasketView = 11;
    public static int requestCodeOrderSelectShopView = 17;
    public static int requestCodeOrderDetailView = 19;
    public static int requestCodeInformBankView = 21;
    public static int requestCodeInformPayView = 22;
	public static int requestCodeCommentEdit = 31;
	public static int requestCodeCouponView = 32;

	//common
	public static String comeInWith = "";
	public static String AppName = "LnwShopAndroid";
	public static String AppPureName = "LnwShop";

	public static int notiMinute = 5;
	public static View riskView = null;

	/**
	 * Single-thread scheduler shared by the process; onTerminate shuts it down.
	 */
	static final ScheduledExecutorService cookieRefresher = Executors.newSingleThreadScheduledExecutor();

	public ShopData yourAppShopData	= null;

	//state variable
	public int activeActivity				= 0;
	/**
	 * Restored from the "cookie" preference in onCreate and saved back under the same key in
	 * onTerminate.
	 */
	public String lnwCookie					= null;
	/**
	 * Restored from the "status" preference in onCreate (default false) and saved back in
	 * onTerminate.
	 */
	public Boolean loginStatus				= false;
	public UserData userData				= null;
	public int currentTab					= 2;
	public JSONArray msgs					= null;
	/**
	 * Stays null or empty until readDeviceID succeeds; getDeviceID returns at once when this holds
	 * a non-empty value.
	 */
	public String deviceID					= null;
	
	//resource stack (change by activity)
	public ArrayList<Activity> shopProductStack				= new ArrayList<>();
	
	public HashMap<Integer,HashMap<String,Object>> activityResource	= new HashMap<>();
	public HashMap<String,Object> tempVar	= new HashMap<>();

	final LnwApplication self	= this;
	public Boolean isSearchProduct			= false;
	public ShopData currentShop	= null;

	// Start For GA
	private Tracker mTracker;
	/**
	 * Builds the tracker lazily on first use and returns the same instance afterwards;
	 * synchronized so two threads calling at the same time cannot create two trackers.
	 */
	synchronized public Tracker getDefaultTracker(){
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setLocalDispatchPeriod(1800);
			analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			// Dry-run mode is on while a debugger is attached, so hits are built but not sent.
			analytics.setDryRun(Debug.isDebuggerConnected());
			String prop = getString(R.string.analytic_id);
			mTracker = analytics.newTracker(prop);
		}
		return mTracker;
	}

	// End For GA
	
	public void setCurrentShop(ShopData data){
		// Stores what ShopData.getNewShopData returns for data, not the passed object itself.
		currentShop = ShopData.getNewShopData(data);
	}

	/**
	 * Removes only the first favourite whose shopID matches. The break stops the loop right after
	 * the removal, so the indices never shift mid-scan, and any later duplicates stay in the list.
	 * userData must be non-null.
	 */
	public void removeFavShopByID(String shopID){
		for(int i = 0;i < userData.favShops.size();i++){
			if (userData.favShops.get(i).shopID.equals(shopID)){
				userData.favShops.remove(i);
				break;
			}
		}
	}

	public void loopLnwCookie(){
	}

	/**
	 * Cancels the task held in future and interrupts it if it is running; does nothing while
	 * future is null.
	 */
	public void stopLnwCookie(){
		if (future != null){
			future.cancel(true);
		}
	}

	@Override
	public void onCreate(){

		// Exactly one reporting backend is set up: Firebase plus the GA tracker for the plain app,
		// or Sentry tagged with the branded app's name, URL and ID.
		if (yourAppURL == null){
			FirebaseApp.initializeApp(this.getApplicationContext());
			getDefaultTracker();
		}else{
			Sentry.init("https://PUBLIC_KEY@sentry.example/7", new AndroidSentryClientFactory(this));
			Sentry.getContext().setUser(SentryUtil.getGuestUser());
			Sentry.getContext().addTag("yourapp_name", self.AppPureName);
			Sentry.getContext().addTag("yourapp_url", self.yourAppURL);
			Sentry.getContext().addTag("yourapp_id", self.yourAppID);
		}

		// The preference file name is LoginPreferenceType's class string. onTerminate uses the
		// same name, so both places must change together.
		SharedPreferences sp = this.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
		lnwCookie = sp.getString("cookie", null);
        loginStatus = sp.getBoolean("status", false);
		
		super.onCreate();

		// Glide stores its request under this resource ID instead of the view's plain tag, which
		// leaves setTag free for other code.
		ViewTarget.setTagId(R.id.glide_tag);

		// In branded mode, the fixed shop comes from the static URL and ID.
		if (yourAppURL != null){
			yourAppShopData = new ShopData(yourAppURL);
			yourAppShopData.shopID = yourAppID;
		}
		
	}
	
	//for test
	public void testFireBaseDispatcher(){
		LnwNewNotificationService.reScheduleWithJob(null, this.getApplicationContext());
	}

	Future<?> future;

	/**
	 * Throws SecurityException by declaration. When any of the four permissions is missing, it
	 * requests all four together under REQUEST_READ_PHONE_STATE and returns without an ID. The
	 * answer arrives later through the activity's permission callback, and handlePermissionResult
	 * then calls this method again.
	 */
	public void getDeviceID(Activity activity) throws SecurityException{

		if (deviceID != null && !deviceID.equals("")){
			return;
		}

		int permissionCheck = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
				Manifest.permission.READ_PHONE_STATE);

		int permissionCheck2 = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
				Manifest.permission.CAMERA);

		int permissionCheck3 = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
				Manifest.permission.READ_EXTERNAL_STORAGE);

		int permissionCheck4 = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
				Manifest.permission.WRITE_EXTERNAL_STORAGE);


		if ( permissionCheck != PackageManager.PERMISSION_GRANTED ||
				permissionCheck2 != PackageManager.PERMISSION_GRANTED ||
				permissionCheck3 != PackageManager.PERMISSION_GRANTED ||
				permissionCheck4 != PackageManager.PERMISSION_GRANTED
				) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
					LnwApplication.REQUEST_READ_PHONE_STATE);

			return;
		}

		// If reading fails, a dialog asks the user to allow device ID access and deviceID keeps
		// its old value.
		try{
			readDeviceID(activity);
		}catch(Exception e){
            (new AlertDialog.Builder(activity))
                    .setMessage("ไม่สามารถอ่านไอดีเครื่องได้ " + "กรุณาอณุญาติสิทธิ์การอ่านไอดีเครื่อง ")
                    .setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
		}

	}
	
	/**
	 * Request code that getDeviceID uses for its four-permission request.
	 */
	public static final int REQUEST_READ_PHONE_STATE = 110;

	/**
	 * On Android O and later, it prefers getUniqueID and falls back to the IMEI; older versions
	 * use getDeviceId. Prefixing with "" turns a null into the text "null". The two hashCodes are
	 * widened to the UUID's two 64-bit halves, so the same inputs give the same ID on every
	 * launch. For example, an input hashing to 96354 (0x17862) becomes the high half
	 * 0x0000000000017862, printed as 00000000-0001-7862-…; a negative hash is sign-extended to
	 * ffffffff….
	 */
	private void readDeviceID(Context act) throws SecurityException{

		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		TelephonyManager telephonyManager = ((TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE));
		String tmDevice = "";

		if (sdkVersion >= Build.VERSION_CODES.O) {
			tmDevice = getUniqueID();
			if (tmDevice == null){
				tmDevice = "" + telephonyManager.getImei();
			}

		} else {
			tmDevice = "" + telephonyManager.getDeviceId();
		}

		String androidId = "" + Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode());

		deviceID = deviceUuid.toString();
	}

	/**
	 *
	 * @return unique Id
	 */
	private static String getUniqueID() {
		// Returns the DRM device-unique-ID bytes in Arrays.toString form, such as "[12, -3, 40]",
		// or null if creating MediaDrm or reading the property throws.
		String ret = null;
		UUID wUUID = new UUID(-1301668207276963122L, -6645017420763422227L);

		try {
			MediaDrm wDrm = new MediaDrm(wUUID);
			byte[] wUniqueID = wDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);

			ret = Arrays.toString(wUniqueID);

			return ret;
		} catch(Exception e) {
			return ret;
		}
	}

	public void stopAlertManager()	{
		// Stops the notification schedule kept by LnwNewNotificationService.
		LnwNewNotificationService.stopSchedule(this);
	}

	@Override
	public void onTerminate()	{
        // Stops background work first, then saves the login state; commit writes synchronously
        // before super.onTerminate.
        cookieRefresher.shutdown();
        stopLnwCookie();

		SharedPreferences preference = getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("status", loginStatus)
                .putString("cookie", lnwCookie)
                .commit();

		super.onTerminate();
	}

	/**
	 * grantResults follows the order that getDeviceID requests: index 0 is phone state, 1 is
	 * camera, 2 is read storage, and only these three are checked. An empty array, as when the
	 * request is cancelled, does nothing. When all three are granted, it reads the device ID and
	 * runs call. Otherwise it builds the title by joining the denied labels with a separator and
	 * appends one explanation line per denied permission. For example, with camera and files
	 * denied, the title gets two labels and the message two lines.
	 */
	public static void handlePermissionResult(Activity act, int[] grantResults,BasicCall call,boolean isStrict) {

		LnwApplication gApp = ((LnwApplication)act.getApplication());

		String title = "";
		String message = "";

		if (grantResults.length > 0){
			ArrayList<String> strL = new ArrayList<>();
			ArrayList<String> msgL = new ArrayList<>();

			boolean status = false;

			if (grantResults[0] != PackageManager.PERMISSION_GRANTED){
				status = true;
				strL.add("ไอดีเครื่อง");
				msgL.add("\nไอดีเครื่องจะถูกใช้ในการอ้างอิงผู้ใช้งาน");
			}

			if (grantResults[1] != PackageManager.PERMISSION_GRANTED){
				status = true;
				strL.add("กล้องภ่ายภาพ");
				msgL.add("\nกล้องถ่ายภาพจะถูกใช้เพื่ออัพโหลดเอกสารชำระเงิน");
			}

			if (grantResults[2] != PackageManager.PERMISSION_GRANTED){
				status = true;
				strL.add("ไฟล์");
				msgL.add("\nระบบจดจำร้านค้าและสินค้าล่าสุดจำเป็นต้องเข้าถึงไฟล์");
			}

			if (!status){
				gApp.getDeviceID(act);
				call.CallBack();
			}else{

				title = "กรุณาอนุญาตการเข้าถึง";

				for (int i = 0; i < strL.size();i++){
					if (i != 0){
						title += "และ";
					}

					title += strL.get(i);
					message += msgL.get(i);
				}

				(new AlertDialog.Builder(act,R.style.Theme_AppCompat_Dialog))
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(act.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// In strict mode, pressing OK calls getDeviceID again, which asks
								// for the permissions once more.
								if (isStrict && act != null){
									((LnwApplication)act.getApplication()).getDeviceID(act);
								}
								dialog.dismiss();
							}
						}).show();

			}


		}

	}

	public static void setTestVals(String str,Object o){
		testVals.put(str,o);
	}
	
	/**
	 * Sends the user identity to whichever reporter onCreate chose, then stores the data; userData
	 * must be non-null.
	 */
	public void setUserData(UserData userData){
        if (yourAppURL != null){
			Sentry.getContext().setUser(new User(userData.user_id,userData.name,null,userData.email));
        }else {

			FirebaseCrashlytics.getInstance().setUserId(userData.user_id);
			FirebaseCrashlytics.getInstance().setCustomKey("userName",userData.name);
			FirebaseCrashlytics.getInstance().setCustomKey("userEmail",userData.email);
		}
		this.userData = userData;
	}

	/**
	 * Resets the reporter identity to a guest (ID "0" on Firebase) and drops the stored user.
	 */
	public void clearUserData(){
		if (yourAppURL != null){
			Sentry.getContext().setUser(SentryUtil.getGuestUser());
		}else{
			FirebaseCrashlytics.getInstance().setUserId("0");
			FirebaseCrashlytics.getInstance().setCustomKey("userName","GUEST");
			FirebaseCrashlytics.getInstance().setCustomKey("userEmail","");
		}
		this.userData = null;
	}

}
