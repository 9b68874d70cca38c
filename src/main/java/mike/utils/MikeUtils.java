package mike.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orm.SugarApp;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.SocialType;
import lnw.lnwshoplib.datatype.UserData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.IntCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Static helpers shared by every screen: API urls and the login session, JSON checks, view sizing,
 * text and date formatting, images, dialogs, notifications, files and error reporting.
 */
public class MikeUtils {

    /** Debug-logging switch, off in release. */
    public static final boolean mikeDebugBot = false;
    /** "Leave unchanged" for a size, margin or icon argument; not a real size (MATCH_PARENT is -1, WRAP_CONTENT -2). */
    public static final int defaultValue = -100;
    /** Currency suffix put after amounts: a space and the baht sign. */
    public static final String bahtStr = " \u0e3f";
    public static final String downloadFailStr = "ดาวน์โหลดข้อมูลไม่สำเร็จ กรุณาลองใหม่อีกครั้ง";
    /** Background of empty-state lists. */
    public static final int zeroBGColor = 0xFFF2F2F2;
    /** Up to maxCatStart categories are all shown; more are cut down to minCatStart. */
    public static final int minCatStart = 4;
    public static final int maxCatStart = 6;

    private static final String[] thaiMonths = {"มกราคม", "กุมภาพันธ์", "มีนาคม", "เมษายน", "พฤษภาคม", "มิถุนายน",
            "กรกฎาคม", "สิงหาคม", "กันยายน", "ตุลาคม", "พฤศจิกายน", "ธันวาคม"};
    private static final String[] thaiShortMonths = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};

    // ---------------------------------------------------------------- urls and session

    /**
     * Per-shop API base with scheme and no trailing slash: the shop's domain when known, otherwise
     * the host built from its id; the platform API without a shop.
     */
    public static String getNewApiURL(ShopData shop) {
        if (shop == null) {
            return "https://api.lnwshop.com";
        }
        if (shop.shopDomain != null && !shop.shopDomain.isEmpty()) {
            String domain = shop.shopDomain.replaceFirst("^https?://", "");
            while (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            return "https://" + domain;
        }
        return getNewApiURL(shop.shopID);
    }

    /**
     * API base for a shop id. The branded app's own id is served from its own domain, because that
     * id is not a legal host name.
     */
    public static String getNewApiURL(String shopId) {
        if (LnwApplication.yourAppURL != null && shopId != null && shopId.equals(LnwApplication.yourAppID)) {
            return getNewApiURL(new ShopData(LnwApplication.yourAppURL));
        }
        return "https://api" + shopId + ".lnwshop.com";
    }

    /** Query-string fragment (put after "?") with the session cookie and a cache-busting time. */
    public static String getCookieWithTime(LnwApplication app) {
        return "_lnwaccs=" + (app.lnwCookie == null ? "" : app.lnwCookie) + "&time=" + System.currentTimeMillis();
    }

    /** Whether a link goes to the shop platform or to this app's own shop: the only hosts given the session. */
    public static boolean isShopLink(String url) {
        String host = Uri.parse(url).getHost();
        return host != null && (host.equals("lnwshop.com") || host.endsWith(".lnwshop.com") || host.equals(LnwApplication.yourAppURL));
    }

    public static String getPrivacyPolicyLink() {
        return "https://www.shopplatform.example/privacy";
    }

    /**
     * Stores the login state on the application and in the login preferences. A login schedules the
     * new-message job; a logout drops the profile and stops that job.
     */
    public static void setLoginStatus(LnwApplication app, Activity act, boolean status, String cookie) {
        app.loginStatus = status;
        app.lnwCookie = cookie;
        SharedPreferences sp = app.getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
        sp.edit().putBoolean(LoginPreferenceType.status, status).putString(LoginPreferenceType.cookie, cookie).commit();
        if (status) {
            app.testFireBaseDispatcher();
        } else {
            app.clearUserData();
            app.stopAlertManager();
        }
    }

    /** Loads the signed-in user's profile into app.userData; calls back true on success. */
    public static void loadUserProfile(final Activity act, final BooleanCall done) {
        final LnwApplication app = (LnwApplication) act.getApplication();
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String body) {
                boolean ok = false;
                JSONObject json = mikeReadJson(body, act, false);
                try {
                    if (json != null && json.optInt("error", 1) == 0) {
                        app.setUserData(new UserData(json));
                        ok = true;
                    }
                } catch (Exception e) {
                    mikeHandleError(e, "load user profile fail");
                }
                if (done != null) done.CallBack(ok);
            }
        }, app).execute("https://accounts.example/2/ios/profile?" + getCookieWithTime(app));
    }

    /** Loads the user's notifications into app.msgs; calls back with 1 when they loaded, 0 on failure. */
    public static void loadUserMessage(final Activity act, final IntCall done) {
        final LnwApplication app = (LnwApplication) act.getApplication();
        String url = "https://msg.example/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs=" + app.lnwCookie;
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String body) {
                int loaded = 0;
                try {
                    if (body != null) {
                        // strip the JSONP callback wrapper "( ... );"
                        JSONObject json = new JSONObject(body.substring(2, body.length() - 2));
                        app.msgs = json.getJSONArray("notifications");
                        loaded = 1;
                    }
                } catch (Exception e) {
                    mikeHandleError(e, "load user message fail");
                }
                if (done != null) done.CallBack(loaded);
            }
        }, app).execute(url);
    }

    /** 0 when offline; 1 on a mobile and 2 on a wifi connection. */
    public static int checkNetStatus(Activity a) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    public static boolean checkAppInstalled(SocialType type, Context c) {
        String pkg;
        switch (type) {
            case Facebook: pkg = "com.facebook.katana"; break;
            case Twitter: pkg = "com.twitter.android"; break;
            case GooglePlus: pkg = "com.google.android.apps.plus"; break;
            case Instagram: pkg = "com.instagram.android"; break;
            default: pkg = "jp.naver.line.android"; break;
        }
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens this app's store page, in the browser when no store app is installed. */
    public static void openGooglePlay(Activity a) {
        String pkg = a.getPackageName();
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    // ---------------------------------------------------------------- objects passed between screens

    /**
     * Hands an object (ShopData, ProductData2, BlogEntry) to the screen the intent starts. It is kept
     * in LnwApplication.activityResource under an id carried by the intent, so fields that a parcel
     * would drop (transient ones) arrive too; removeResource frees it when that screen ends.
     */
    public static void setNewResource(String key, Object data, Intent i) {
        HashMap<Integer, HashMap<String, Object>> resources = ((LnwApplication) SugarApp.getSugarContext()).activityResource;
        int id = i.getIntExtra(resourceIdKey, 0);
        if (!resources.containsKey(id)) {
            id = ++lastResourceId;
            i.putExtra(resourceIdKey, id);
            resources.put(id, new HashMap<String, Object>());
        }
        resources.get(id).put(key, data);
    }

    /** The object setNewResource put under key, or null when none was passed. */
    public static Object getNewResource(Intent i, String key) {
        HashMap<String, Object> r = i == null ? null
                : ((LnwApplication) SugarApp.getSugarContext()).activityResource.get(i.getIntExtra(resourceIdKey, 0));
        return r == null ? null : r.get(key);
    }

    /** Frees what setNewResource handed to the screen once it finishes; a rotated screen keeps it. */
    public static void removeResource(Activity a) {
        if (a.isFinishing()) ((LnwApplication) a.getApplication()).activityResource.remove(a.getIntent().getIntExtra(resourceIdKey, 0));
    }

    private static final String resourceIdKey = "resource_id";
    private static int lastResourceId = 0;

    // ---------------------------------------------------------------- JSON

    public static boolean checkIsJson(String s) {
        if (s == null) return false;
        try {
            new JSONObject(s);
            return true;
        } catch (Exception e) {
            try {
                new JSONArray(s);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /** True when key is missing or null, or holds no array or object, or an empty one. */
    public static boolean checkJsonArrayEmpty(JSONObject o, String key) {
        if (o == null || o.isNull(key)) return true;
        Object v = o.opt(key);
        if (v instanceof JSONArray) return ((JSONArray) v).length() == 0;
        if (v instanceof JSONObject) return ((JSONObject) v).length() == 0;
        return true;
    }

    /**
     * True when the caller must stop: no JSON at all, or a reply saying the login is gone
     * ("login":0). Other errors are left to the caller.
     */
    public static boolean checkJsonError(JSONObject o) {
        return o == null || isLoginGone(o);
    }

    private static boolean isLoginGone(JSONObject o) {
        return !o.isNull("login") && o.optInt("login", 1) == 0;
    }

    public static JSONObject mikeReadJson(String body, Activity act, boolean showError) {
        return mikeReadJson(body, act, showError, true);
    }

    /**
     * Parses body, or returns null. showError toasts a failure or a lost login on act; report sends
     * an unparseable body to the error reporter (callers that report it themselves pass false).
     */
    public static JSONObject mikeReadJson(String body, Activity act, boolean showError, boolean report) {
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            if (report && body != null) mikeHandleError(e, "read json fail : " + body);
        }
        if (showError && act != null && !act.isFinishing()) {
            if (json == null) {
                Toast.makeText(act, "การโหลดข้อมูลผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
            } else if (isLoginGone(json)) {
                Toast.makeText(act, "กรุณาเข้าสู่ระบบ", Toast.LENGTH_SHORT).show();
            }
        }
        return json;
    }

    // ---------------------------------------------------------------- view sizing

    /** Sets width and height in px; defaultValue keeps that dimension. */
    public static void setSize(View v, int w, int h) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p == null) {
            // list params, as a list's header or footer needs them; any other parent converts them
            p = new AbsListView.LayoutParams(w == defaultValue ? ViewGroup.LayoutParams.MATCH_PARENT : w,
                    h == defaultValue ? ViewGroup.LayoutParams.WRAP_CONTENT : h);
        } else {
            if (w != defaultValue) p.width = w;
            if (h != defaultValue) p.height = h;
        }
        v.setLayoutParams(p);
    }

    /** setSize for list rows, headers and footers (AbsListView params). */
    public static void setSizeList(View v, int w, int h) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        if (p != null && !(p instanceof AbsListView.LayoutParams)) {
            // already placed in another kind of parent
            setSize(v, w, h);
            return;
        }
        int width = w != defaultValue ? w : (p != null ? p.width : ViewGroup.LayoutParams.MATCH_PARENT);
        int height = h != defaultValue ? h : (p != null ? p.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(new AbsListView.LayoutParams(width, height));
    }

    /** Margins left, top, right, bottom in px; defaultValue keeps that side. */
    public static void setMargin(View v, int[] ltrb) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        ViewGroup.MarginLayoutParams m;
        if (p == null) {
            m = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            m = (ViewGroup.MarginLayoutParams) p;
        } else {
            m = new ViewGroup.MarginLayoutParams(p);
        }
        m.setMargins(ltrb[0] != defaultValue ? ltrb[0] : m.leftMargin,
                ltrb[1] != defaultValue ? ltrb[1] : m.topMargin,
                ltrb[2] != defaultValue ? ltrb[2] : m.rightMargin,
                ltrb[3] != defaultValue ? ltrb[3] : m.bottomMargin);
        v.setLayoutParams(m);
    }

    public static void setMargin(View v, int all) {
        setMargin(v, new int[]{all, all, all, all});
    }

    public static int convertDip2Pixels(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static int dpToPx(int dp, Context c) {
        return convertDip2Pixels(c, dp);
    }

    /** Whole screen in px. */
    public static Point getScreenSize(Activity a) {
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /** Area the app's window may use in px. */
    public static Point getDisplaySize(Activity a) {
        Point p = new Point();
        a.getWindowManager().getDefaultDisplay().getSize(p);
        return p;
    }

    public static int getActionBarHeight(Activity a) {
        TypedValue tv = new TypedValue();
        if (a.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, a.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Activity a) {
        int id = a.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? a.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Size in px of a bitmap drawable, read without decoding its pixels. */
    public static Point getSizeFromResource(int drawableRes, Resources r) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(r, drawableRes, o);
        return new Point(o.outWidth, o.outHeight);
    }

    /** Measures v unconstrained so getMeasuredWidth/Height can be read before layout. */
    public static void measureView(View v) {
        v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /** Measures v at an exact width; a WRAP_CONTENT height leaves the height free. */
    public static void measureView(View v, int width, int height) {
        int hSpec = height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        v.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), hSpec);
    }

    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener l) {
        v.getViewTreeObserver().removeOnGlobalLayoutListener(l);
    }

    /** Dims the view while it is pressed; the touch still reaches its click listener. */
    public static void setClickEffect(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
        });
    }

    /** Detaches background and image drawables from the view (and its children when recursive) so they can be freed. */
    public static void unbindDrawables(View v, boolean recursive) {
        if (v == null) return;
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            ((ImageView) v).getDrawable().setCallback(null);
        }
        if (recursive && v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                unbindDrawables(g.getChildAt(i), true);
            }
        }
    }

    public static void setShadowToViewWithPadding(RelativeLayout v, int dp) {
        int px = convertDip2Pixels(v.getContext(), dp);
        if (v.getBackground() == null) {
            v.setBackgroundColor(Color.WHITE);
        }
        v.setElevation(px);
        v.setPadding(px, px, px, px);
    }

    /** Uses d as background, repeated along x. */
    public static void setTileBackgroundX(View v, BitmapDrawable d) {
        d.setTileModeX(Shader.TileMode.REPEAT);
        v.setBackground(d);
    }

    public static void setID(ImageView v) {
        v.setId(View.generateViewId());
    }

    /** The shared price block (priceMain, priceOption, priceTagImage), under a row's list_title. */
    public static ViewGroup getPriceView(LayoutInflater inf) {
        ViewGroup v = (ViewGroup) inf.inflate(R.layout.price_view, null);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.BELOW, R.id.list_title);
        v.setLayoutParams(p);
        return v;
    }

    /** Empty-state view for t: a picture above a line of text, filling its parent, tagged "zero". */
    public static ViewGroup getZero(ZeroType t, Activity a) {
        int img;
        String text;
        switch (t) {
            case no_myshop: img = R.drawable.shops; text = "คุณยังไม่มีร้านค้า"; break;
            case no_favourite: img = R.drawable.shops; text = "ยังไม่มีร้านค้าที่ชื่นชอบ"; break;
            case no_history_shop: img = R.drawable.shops; text = "ยังไม่มีร้านค้าที่เคยเยี่ยมชม"; break;
            case no_history_product: img = R.drawable.no_image; text = "ยังไม่มีสินค้าที่เคยเยี่ยมชม"; break;
            case no_shop_board: img = R.drawable.board_talk; text = "ยังไม่มีกระทู้ในเว็บบอร์ด"; break;
            case no_internet: img = R.drawable.no_image; text = "ไม่สามารถเชื่อมต่ออินเทอร์เน็ตได้"; break;
            case shop_close: img = R.drawable.shops; text = "ร้านค้านี้ยังไม่พร้อมให้บริการ"; break;
            case no_search_shop: img = R.drawable.shops; text = "ไม่พบร้านค้าที่ตรงกับการค้นหา"; break;
            case no_category: img = R.drawable.cat_point; text = "ไม่มีสินค้าในหมวดหมู่นี้"; break;
            case no_order: img = R.drawable.basket_cart; text = "ยังไม่มีรายการสั่งซื้อ"; break;
            case no_cart: img = R.drawable.cart; text = "ไม่มีสินค้าในตะกร้า"; break;
            case no_payment: img = R.drawable.payment_wait_check; text = "ยังไม่มีการแจ้งชำระเงิน"; break;
            case no_address: img = R.drawable.contact_map; text = "ไม่พบที่อยู่จัดส่ง"; break;
            case no_article: img = R.drawable.board_talk; text = "ไม่พบบทความ"; break;
            case no_message: img = R.drawable.msg_message; text = "ยังไม่มีข้อความ"; break;
            default: img = R.drawable.no_image; text = "ไม่พบรายละเอียดสินค้า"; break;
        }
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(zeroBGColor);
        box.setTag("zero");
        box.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView image = new ImageView(a);
        image.setImageResource(img);
        int size = convertDip2Pixels(a, 96);
        box.addView(image, new LinearLayout.LayoutParams(size, size));
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.DKGRAY);
        tv.setTextSize(16);
        int pad = convertDip2Pixels(a, 16);
        tv.setPadding(pad, pad, pad, pad);
        box.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    /** Fills box with count page dots, dot selected marked; color -1 is the default (white). */
    public static void initDots(LinearLayout box, Point display, int count, int color, int selected) {
        box.removeAllViews();
        int dotWidth = (int) Math.ceil(display.y * 0.0109375);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(box.getContext());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dotWidth, dotWidth);
            p.setMargins(dotWidth / 2, 0, dotWidth / 2, 0);
            box.addView(dot, p);
        }
        changeDots(box, selected, color);
    }

    /** Marks dot selected in the given colour and shows the others gray. */
    public static void changeDots(LinearLayout box, int selected, int color) {
        for (int i = 0; i < box.getChildCount(); i++) {
            ImageView dot = (ImageView) box.getChildAt(i);
            if (i == selected) {
                dot.setImageResource(R.drawable.product_dot_black);
                dot.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } else {
                dot.setImageResource(R.drawable.product_dot_gray);
                dot.clearColorFilter();
            }
        }
    }

    /** Five stars for a 0-5 rating, rounded to whole stars; size in dp, -1 for the default. */
    public static void setStarView(LinearLayout box, double rating, Activity a, int size) {
        box.removeAllViews();
        int px = convertDip2Pixels(a, size == -1 ? 16 : size);
        long full = Math.round(rating);
        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(a);
            star.setImageResource(i < full ? R.drawable.post_star_selected : R.drawable.post_star);
            box.addView(star, new LinearLayout.LayoutParams(px, px));
        }
    }

    /**
     * The verification badge "shop_badge_<level>" for a verified shop (level above 0); an unverified
     * shop gets no badge.
     */
    public static void setShopBadge(ImageView v, Context c, int level, int badge) {
        int resId = 0;
        if (level > 0) {
            resId = c.getResources().getIdentifier("shop_badge_" + level, "drawable", c.getPackageName());
        }
        if (resId != 0) {
            v.setImageResource(resId);
        } else {
            v.setImageDrawable(null);
        }
    }

    /** Fills the profile header in root: avatar (imageView1) and display name (post_name). */
    public static void setProfileData(Point screen, View root, UserData u) {
        if (root == null || u == null) return;
        TextView name = (TextView) root.findViewById(R.id.post_name);
        if (name != null) name.setText(u.name);
        ImageView avatar = (ImageView) root.findViewById(R.id.imageView1);
        if (avatar != null) {
            setSize(avatar, screen.x / 5, screen.x / 5);
            u.setAvatarTo(avatar);
        }
    }

    public static void webViewGenocided(WebView w) {
        if (w == null) return;
        w.stopLoading();
        if (w.getParent() instanceof ViewGroup) {
            ((ViewGroup) w.getParent()).removeView(w);
        }
        w.removeAllViews();
        w.destroy();
    }

    // ---------------------------------------------------------------- text views and images

    public static void setTextView(View parent, int viewId, String text) {
        TextView tv = (TextView) parent.findViewById(viewId);
        if (tv != null) tv.setText(text);
    }

    public static void setTextView(Activity parent, int viewId, String text) {
        TextView tv = (TextView) parent.findViewById(viewId);
        if (tv != null) tv.setText(text);
    }

    /** Sets text, or emptyText when text is null or empty; html renders the text as HTML. */
    public static void setTextView(View parent, int viewId, String text, String emptyText, boolean html) {
        TextView tv = (TextView) parent.findViewById(viewId);
        if (tv == null) return;
        String s = (text == null || text.isEmpty()) ? emptyText : text;
        if (html && s != null) {
            tv.setText(Html.fromHtml(s));
        } else {
            tv.setText(s);
        }
    }

    public static void setImageView(View parent, int viewId, Bitmap bmp) {
        ImageView iv = (ImageView) parent.findViewById(viewId);
        if (iv != null) iv.setImageBitmap(bmp);
    }

    public static void setImageView(Activity parent, int viewId, Bitmap bmp) {
        ImageView iv = (ImageView) parent.findViewById(viewId);
        if (iv != null) iv.setImageBitmap(bmp);
    }

    public static void setImageView(View parent, int viewId, int drawableRes) {
        ImageView iv = (ImageView) parent.findViewById(viewId);
        if (iv != null) iv.setImageResource(drawableRes);
    }

    /** Sets the image on an ImageView; any other view (e.g. a TextView) gets it as its background. */
    public static void setImageView(View parent, int viewId, int drawableRes, Context c) {
        View v = parent.findViewById(viewId);
        if (v == null) return;
        Bitmap bmp = BitmapFactory.decodeResource(c.getResources(), drawableRes);
        if (v instanceof ImageView) {
            ((ImageView) v).setImageBitmap(bmp);
        } else {
            if (v instanceof TextView) ((TextView) v).setText("");
            v.setBackground(new BitmapDrawable(c.getResources(), bmp));
        }
    }

    public static void setImageResouce(ImageView v, int drawableRes, Context c) {
        v.setImageBitmap(BitmapFactory.decodeResource(c.getResources(), drawableRes));
    }

    /** Loads url into target with Glide; listener may be null. Nothing loads for a destroyed screen. */
    @SuppressWarnings("unchecked")
    public static void loadImageTo(String url, ImageView target, RequestListener listener) {
        try {
            Glide.with(target).load(url).listener(listener).into(target);
        } catch (IllegalArgumentException e) {
            Log.d("lnw", "image load skipped: " + e.getMessage());
        }
    }

    /** Bundled logo "bank_<key>" of a bank, or the no-image placeholder. */
    public static Bitmap getBankIcon(String bankKey, Context c) {
        int resId = 0;
        if (bankKey != null) {
            resId = c.getResources().getIdentifier("bank_" + bankKey.toLowerCase(Locale.US), "drawable", c.getPackageName());
        }
        return BitmapFactory.decodeResource(c.getResources(), resId != 0 ? resId : R.drawable.no_image);
    }

    // ---------------------------------------------------------------- dialogs and notifications

    /** Creates and shows a progress dialog. */
    public static ProgressDialog getProgressDialog(Context c, String msg) {
        ProgressDialog pd = new ProgressDialog(c);
        pd.setMessage(msg);
        try {
            pd.show();
        } catch (Exception e) {
            // a context that is no activity window cannot show it
            Log.d("lnw", "progress dialog not shown: " + e.getMessage());
        }
        return pd;
    }

    public static void dismissProgressDialog(ProgressDialog pd) {
        if (pd == null) return;
        try {
            if (pd.isShowing()) pd.dismiss();
        } catch (Exception e) {
            Log.d("lnw", "progress dialog dismiss fail: " + e.getMessage());
        }
    }

    /** Shows d unless its activity is finishing or gone. */
    public static void showAlert(AlertDialog d) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed())) {
            return;
        }
        d.show();
    }

    public static void showAlert(AlertDialog d, DialogInterface.OnDismissListener l) {
        d.setOnDismissListener(l);
        showAlert(d);
    }

    /**
     * Posts a notification with one line per message: a tap opens the activity of open, clearing it
     * sends the broadcast cancel. icon is a small-icon drawable, defaultValue for the app icon.
     */
    public static void showNotification(Context c, int id, int icon, String title, String[] lines, Intent open, Intent cancel) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(LnwApplication.NOTI_KEY, "ข้อความ", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle().setBigContentTitle(title);
        for (String line : lines) {
            style.addLine(line);
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, LnwApplication.NOTI_KEY)
                .setSmallIcon(icon == defaultValue ? c.getApplicationInfo().icon : icon)
                .setContentTitle(title)
                .setContentText(lines.length > 0 ? lines[0] : "")
                .setNumber(lines.length)
                .setStyle(style)
                .setAutoCancel(true);
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            b.setContentIntent(PendingIntent.getActivity(c, id, open, flags));
        }
        if (cancel != null) {
            b.setDeleteIntent(PendingIntent.getBroadcast(c, id, cancel, flags));
        }
        nm.notify(id, b.build());
    }

    public static void copyToClipBoard(String text, Activity a) {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(a, "คัดลอกแล้ว", Toast.LENGTH_SHORT).show();
    }

    // ---------------------------------------------------------------- formatting

    /** "1234.5" gives "1,234.5"; text that is no number comes back as it is. */
    public static String getCurrencyString(String number) {
        return formatNumber(number, "#,##0.##");
    }

    /** Like getCurrencyString with exactly decimals decimal places. */
    public static String getCurrencyString(String number, int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        if (decimals > 0) pattern.append('.');
        for (int i = 0; i < decimals; i++) pattern.append('0');
        return formatNumber(number, pattern.toString());
    }

    private static String formatNumber(String number, String pattern) {
        try {
            double d = Double.parseDouble(number.replace(",", "").trim());
            return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(d);
        } catch (Exception e) {
            return number;
        }
    }

    public static boolean isNumeric(String s) {
        if (s == null) return false;
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Label of the cart's discount row, naming the discounts (strings, or objects with a name). */
    public static String getDiscountTextFromArray(JSONArray discounts) {
        ArrayList<String> names = new ArrayList<>();
        if (discounts != null) {
            for (int i = 0; i < discounts.length(); i++) {
                Object o = discounts.opt(i);
                String n = o instanceof JSONObject ? ((JSONObject) o).optString("name", "") : (o == null ? "" : o.toString());
                if (!n.isEmpty()) names.add(n);
            }
        }
        return names.isEmpty() ? "ส่วนลด" : "ส่วนลด (" + TextUtils.join(", ", names) + ")";
    }

    /** Display name of a shipping type key. */
    public static String getShippingTypeString(String type) {
        if (type == null) return "";
        switch (type) {
            case "ems": return "EMS";
            case "register": return "ไปรษณีย์ลงทะเบียน";
            case "normal": return "ไปรษณีย์ธรรมดา";
            case "kerry": return "Kerry Express";
            case "pickup": return "รับสินค้าด้วยตนเอง";
            default: return type;
        }
    }

    /** How a shipping price is charged, by its format key (fixed, piece, weight, free). */
    public static String getShippingNameFormat(String format) {
        if (format == null) return "";
        switch (format) {
            case "fixed": return "ค่าส่งคงที่ต่อการสั่งซื้อ";
            case "piece": return "ค่าส่งคิดตามจำนวนชิ้น";
            case "weight": return "ค่าส่งคิดตามน้ำหนัก";
            case "free": return "ส่งฟรี";
            default: return "";
        }
    }

    /** What the shipping price is multiplied by for the format. */
    public static String getShippingValueFormat(String format, String quantity) {
        if ("piece".equals(format)) return "x " + quantity + " ชิ้น";
        if ("fixed".equals(format)) return "x 1";
        return "";
    }

    /** Groups a 10-digit account number as xxx-x-xxxxx-x; other numbers are returned as they are. */
    public static String getBankStyle(String accountNo) {
        if (accountNo == null) return null;
        String d = accountNo.replaceAll("[\\s-]", "");
        if (!d.matches("\\d{10}")) return accountNo;
        return d.substring(0, 3) + "-" + d.substring(3, 4) + "-" + d.substring(4, 9) + "-" + d.substring(9);
    }

    /** Decodes HTML entities such as &amp;amp; and &amp;#3585; in names and descriptions. */
    public static String unescapeSpecialChar(String s) {
        if (s == null) return null;
        return Parser.unescapeEntities(s, false);
    }

    /** A poster's name as plain text, or a placeholder when there is none. */
    public static String fixTopicUserName(String name) {
        String s = name == null ? "" : Jsoup.parse(name).text().trim();
        return s.isEmpty() ? "ไม่ระบุชื่อ" : s;
    }

    /**
     * Body HTML for a WebView: images and iframes fit the screen width, protocol-less sources get
     * https; extra is CSS for the whole block.
     */
    public static String modifyHTML(String html, Activity a, String extra) {
        Document doc = Jsoup.parseBodyFragment(html == null ? "" : html);
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        int cssWidth = (int) (dm.widthPixels / dm.density);
        for (Element e : doc.select("img, iframe")) {
            String src = e.attr("src");
            if (src.startsWith("//")) {
                e.attr("src", "https:" + src);
            }
            e.removeAttr("width");
            e.removeAttr("height");
            if (e.tagName().equals("img")) {
                e.attr("style", "max-width:100%;height:auto;");
            } else {
                e.attr("style", "width:100%;height:" + (cssWidth * 9 / 16) + "px;");
            }
        }
        String body = doc.body().html();
        if (extra == null || extra.isEmpty()) return body;
        return "<div style=\"" + extra + "\">" + body + "</div>";
    }

    /** Pull-to-load label, e.g. "แสดง 20 จาก 135 สินค้า". */
    public static String getMoreRowWord(int shown, int total, String kind) {
        return "แสดง " + shown + " จาก " + total + " " + ("shop".equals(kind) ? "ร้านค้า" : "สินค้า");
    }

    /** Parses date with inFormat and writes it with outFormat. */
    public static String changeDateString(String date, String inFormat, String outFormat) throws ParseException {
        SimpleDateFormat in = new SimpleDateFormat(inFormat, Locale.US);
        SimpleDateFormat out = new SimpleDateFormat(outFormat, Locale.US);
        return out.format(in.parse(date));
    }

    /** Full Thai name of month 1-12. */
    public static String getThaiMonth(int month) {
        return month >= 1 && month <= 12 ? thaiMonths[month - 1] : "";
    }

    /** 1-12 for a full Thai month name, 0 when unknown. */
    public static int getMonthNum(String thaiMonth) {
        for (int i = 0; i < thaiMonths.length; i++) {
            if (thaiMonths[i].equals(thaiMonth)) return i + 1;
        }
        return 0;
    }

    /** Short Thai name of month 1-12, e.g. "ม.ค.". */
    public static String getMonthInThai(int month) {
        return month >= 1 && month <= 12 ? thaiShortMonths[month - 1] : "";
    }

    /** Buddhist-era year. */
    public static int getThaiYear(int year) {
        return year + 543;
    }

    /** "2020-05-07" gives "7 พ.ค. 2563". */
    public static String timeTellerOrder(String date) {
        try {
            String[] p = date.trim().split(" ")[0].split("-");
            return Integer.parseInt(p[2]) + " " + getMonthInThai(Integer.parseInt(p[1])) + " " + getThaiYear(Integer.parseInt(p[0]));
        } catch (Exception e) {
            return date;
        }
    }

    /** Group 1 (or the whole match when the regex has no group) of every match; empty when none. */
    public static String[] stringsFromReg(String text, String regex) {
        ArrayList<String> found = new ArrayList<>();
        if (text != null) {
            Matcher m = Pattern.compile(regex).matcher(text);
            while (m.find()) {
                found.add(m.groupCount() >= 1 ? m.group(1) : m.group());
            }
        }
        return found.toArray(new String[0]);
    }

    /** Cuts a query, fragment or "&..." tail and trailing slashes off the url's last path part. */
    public static String fixLastPathComponent(String url) {
        if (url == null) return null;
        String s = url;
        int cut = s.length();
        for (char ch : new char[]{'?', '#', '&'}) {
            int i = s.indexOf(ch);
            if (i >= 0 && i < cut) cut = i;
        }
        s = s.substring(0, cut);
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    // ---------------------------------------------------------------- files

    /** Directory of the serial mode under the app's files dir, created when missing. */
    public static String getPaths(Context c, SaveSerialToFile.SerialMode mode) {
        File dir = new File(c.getFilesDir(), mode.toString());
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static void DeleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    DeleteRecursive(child);
                }
            }
        }
        f.delete();
    }

    /** Deletes everything inside the directory, keeping the directory itself. */
    public static void removeFilesInDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) return;
        for (File child : children) {
            DeleteRecursive(child);
        }
    }

    // ---------------------------------------------------------------- errors

    public static void mikeHandleError(Exception e) {
        mikeHandleError(e, null);
    }

    /**
     * Logs a handled error and sends it to the reporter LnwApplication set up: Sentry for a branded
     * app, Crashlytics otherwise. e may be null; this never throws.
     */
    public static void mikeHandleError(Exception e, String where) {
        try {
            Log.e("lnw", where == null ? "handled error" : where, e);
            if (LnwApplication.yourAppURL != null) {
                EventBuilder eb = new EventBuilder()
                        .withMessage(where != null ? where : String.valueOf(e))
                        .withLevel(Event.Level.ERROR);
                if (e != null) {
                    eb.withSentryInterface(new ExceptionInterface(e));
                }
                Sentry.capture(eb);
            } else {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                if (where != null) crashlytics.log(where);
                crashlytics.recordException(e != null ? e : new Exception(where));
            }
        } catch (Throwable t) {
            Log.w("lnw", "error report fail", t);
        }
    }
}
