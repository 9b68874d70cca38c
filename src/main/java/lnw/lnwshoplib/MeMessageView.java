/*
 * Shows the signed-in user's notifications in a pull-to-refresh list. On create it either uses
 * messages already held on the application object, storing the first message's id as
 * "last_msg_time" in the login preferences, or restores the saved cookie and loads the profile and
 * then the messages before filling the list. Failure paths show an error toast and an empty-state
 * header instead. Pulling down fetches the JSONP notification feed again and replaces the adapter.
 * getView tags each cell with its JSON item so the click handler can open that item's link, either
 * as a webboard topic or through the generic link opener.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.LoginPreferenceType;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.EasyAdapterInterface;
import lnw.lnwshoplib.interfaces.IntCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeMessageView extends LnwListActivity implements EasyAdapterInterface {

    /**
     * The one loading dialog shared by the refresh and login callbacks; each loading step replaces
     * it, and onDestroy dismisses whatever is left.
     */
    ProgressDialog pd;
    EasyAdapter myAdapter;
    /**
     * Set in onCreate and nulled in onDestroy; the login callbacks return early when it is null so
     * they stop touching a destroyed activity.
     */
    MeMessageView self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        final LnwApplication lnwapp = (LnwApplication) getApplication();

        setContentView(R.layout.me_message);
        final PullToRefreshListView lview = (PullToRefreshListView) findViewById(R.id.msg_list);
        lview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        lview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Any dialog still open from an earlier load is closed first, so only one is ever
                // shown.
                MikeUtils.dismissProgressDialog(pd);
                pd = MikeUtils.getProgressDialog(self, "loading");

                // The session cookie goes in the _lnwaccs parameter, and the answer comes back
                // wrapped in the JSONP callback.
                String url = "https://msg.example/jsonp/notifications?lnwmsg_jsonp=?&_lnwaccs=" + lnwapp.lnwCookie;
                new mikeHTTP(new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog and the refresh indicator are ended before the null check, so
                        // a failed request still stops the spinner.
                        MikeUtils.dismissProgressDialog(pd);
                        lview.onRefreshComplete();
                        if (response != null) {
                            try {
                                // strip the JSONP callback wrapper
                                String rJson = response.substring(2, response.length() - 2);
                                // The cut removes exactly two characters from each end; a response
                                // shorter than four characters throws, and the catch below reports
                                // it.
                                JSONObject obj = new JSONObject(rJson);
                                JSONArray notifications = obj.getJSONArray("notifications");
                                // Each refresh builds a fresh adapter, so the new feed replaces
                                // the list instead of adding to it.
                                myAdapter = new EasyAdapter(self, notifications, EasyAdapter.AdapterMode.me_message, self);
                                lview.setAdapter(myAdapter);

                            } catch (Exception ex) {
                                MikeUtils.mikeHandleError(ex, "refresh message view fail");
                            }
                        }
                    }
                }, (LnwApplication) getApplication()).execute(url);
            }
        });

        // Null means messages were never loaded in this process; an empty array means they were
        // loaded and there are none.
        if (lnwapp.msgs != null) {
            if (lnwapp.msgs.length() > 0) {
                try {
                    SharedPreferences sp = getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
                    // The newest item's notification_id is stored as a long; a non-numeric id
                    // throws, is reported, and the list is still shown below.
                    sp.edit().putLong("last_msg_time", Long.valueOf(lnwapp.msgs.getJSONObject(0).getString("notification_id"))).commit();
                } catch (Exception ex) {
                    MikeUtils.mikeHandleError(ex, "memessage : set value to share pref fail");
                }
                myAdapter = new EasyAdapter(this, lnwapp.msgs, EasyAdapter.AdapterMode.me_message, this);
                lview.setAdapter(myAdapter);
            } else {
                setZeroToPage();
            }
        } else {
            // With nothing held in memory, the cookie saved at login is the only way to load
            // messages here.
            SharedPreferences sp = getSharedPreferences(LoginPreferenceType.class.toString(), Context.MODE_PRIVATE);
            String cookie = sp.getString("cookie", null);
            Log.d("lnw", "t1 read lnw cookie " + cookie);
            if (cookie != null) {
                // The saved cookie is put back on the application object before the profile
                // request starts.
                lnwapp.lnwCookie = cookie;
                pd = MikeUtils.getProgressDialog(this, "loading user data...");
                MikeUtils.loadUserProfile(this, new BooleanCall() {
                    @Override
                    public void CallBack(boolean result) {
                        if (lnwapp.loginStatus) {
                            if (MeMessageView.this.pd != null) {
                                MeMessageView.this.pd.dismiss();
                            }
                            if (MeMessageView.this.self == null) {
                                return;
                            }
                            // Messages are requested only after a successful profile load; a false
                            // result with loginStatus still true falls through to the error block
                            // below.
                            if (result) {
                                MeMessageView.this.pd = MikeUtils.getProgressDialog(MeMessageView.this.self, "loading messages");
                                MikeUtils.loadUserMessage(MeMessageView.this.self, new IntCall() {

                                    @Override
                                    public void CallBack(int value) {
                                        if (MeMessageView.this.pd != null) {
                                            MeMessageView.this.pd.dismiss();
                                        }
                                        if (MeMessageView.this.self == null) {
                                            return;
                                        }
                                        // A zero result leaves the list empty, with no toast and
                                        // no empty-state header.
                                        if (value != 0) {
                                            Log.d("lnw", "load user message done!!!");
                                            if (MeMessageView.this.self != null) {
                                                Log.d("lnw", "t2 msgs = " + lnwapp.msgs);
                                                // The list is built from lnwapp.msgs as it stands
                                                // when this callback runs.
                                                MeMessageView.this.myAdapter = new EasyAdapter(MeMessageView.this.self, lnwapp.msgs, EasyAdapter.AdapterMode.me_message, MeMessageView.this.self);
                                                lview.setAdapter(MeMessageView.this.myAdapter);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // a kept login that the server no longer knows ends the loading with no messages
                        if (!lnwapp.loginStatus || !result) {
                            if (MeMessageView.this.pd != null) {
                                MeMessageView.this.pd.dismiss();
                            }
                            if (MeMessageView.this.self == null) {
                                return;
                            }
                            Toast.makeText(MeMessageView.this.self, "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
                            setZeroToPage();
                        }
                    }
                });
            } else {
                // Without a saved cookie no request is made; the user gets the same error toast
                // and empty state.
                Toast.makeText(this, "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
                setZeroToPage();
            }
        }
        lview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int pos,
                    long id) {
                MyAnalyticHelper.doTrack("เปิดข้อความ", MyAnalyticAction.openLink, MyAnalyticCategory.profile, getApplication());
                try {
                    // The tag is the JSON item set in getView; an item lacking "extra" or
                    // "extra.url" throws and is reported below.
                    JSONObject item = (JSONObject) v.getTag();
                    JSONObject extra = item.getJSONObject("extra");
                    String url = extra.getString("url");
                    if (url.contains("webboard/viewtopic")) {
                        String[] spliturl = url.split("/");
                        if (spliturl.length > 0) {
                            String topicID = spliturl[spliturl.length - 1];
                            String shopDomain;
                            if (spliturl[0].startsWith("http")) {
                                shopDomain = spliturl[2];
                            } else {
                                shopDomain = spliturl[0];
                            }
                            MikeHub.openTopicAndComment(self, null, "unpin", topicID, "0", new ShopData(shopDomain));
                        } else {
                            MikeHub.openSpecialLink(url, "http://shop.example", self);
                        }
                    } else {
                        MikeHub.openSpecialLink(url, "http://shop.example", self);
                    }
                } catch (Exception ex) {
                    // The error report carries the cell's shown text so the failing message can be
                    // identified.
                    String messageText = "";
                    TextView tvtx = (TextView) v.findViewById(R.id.message_text);
                    if (tvtx != null) {
                        messageText = tvtx.getText().toString();
                    }
                    MikeUtils.mikeHandleError(ex, "messageView parse url failed []" + messageText);
                }
            }
        });
    }

    /**
     * Swaps the list for the no-message view, added as a header. Once layout gives the list a real
     * height, the header is resized to fill it and the listener removes itself, so the resize
     * happens once.
     */
    private void setZeroToPage() {
        final ListView lview = getListView();
        final View zeroView = MikeUtils.getZero(ZeroType.no_message, this);
        lview.addHeaderView(zeroView);
        lview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (lview.getHeight() > 0) {
                    MikeUtils.setSize(zeroView, MikeUtils.defaultValue, lview.getHeight());
                    MikeUtils.removeOnGlobalLayoutListener(lview, this);
                }
            }
        });
        // The header is added before the adapter is set, which older ListView versions require.
        lview.setAdapter(null);
    }

    /**
     * Reuses the recycled cell when given one and inflates a new one otherwise, then sets the icon
     * from "type". It turns [b]...[/b] markers into HTML bold before rendering; for example
     * "[b]Order 12[/b] paid" becomes "<b>Order 12</b> paid". A missing "type" or "message" throws
     * JSONException to the adapter.
     */
    @Override
    public View getView(int position,
            View convertView, Object getObj, LayoutInflater mInflater,
            ViewGroup parent) throws JSONException {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.me_message_cell, null);
        }
        JSONObject obj = (JSONObject) getObj;
        setMessageIcon(obj.getString("type"), v);

        String message = obj.getString("message");
        // replaceAll takes a regex, so the square brackets are escaped to match literally.
        message = message.replaceAll("\\[b\\]", "<b>").replaceAll("\\[/b\\]", "</b>");
        TextView tx1 = (TextView) v.findViewById(R.id.message_text);
        tx1.setText(Html.fromHtml(message));

        // keep the item on the cell for the click handler
        v.setTag(obj);
        return v;
    }

    /**
     * The first matching substring wins, so a type containing both "topic" and "order" gets the
     * chat icon. "product/review" gets the review icon, and a type matching none of the checks
     * gets msg_else, which overwrites the initial default.
     */
    private void setMessageIcon(String type, View v) {
        ImageView imv = (ImageView) v.findViewById(R.id.message_image);
        int iconID = R.drawable.msg_chat;
        if (type.contains("topic")) {
            iconID = R.drawable.msg_chat;
        } else if (type.contains("contact_us")) {
            iconID = R.drawable.msg_message;
        } else if (type.contains("product/discuss") || type.contains("product/review")) {
            iconID = R.drawable.msg_review;
        } else if (type.contains("payment")) {
            iconID = R.drawable.msg_payment;
        } else if (type.contains("order")) {
            iconID = R.drawable.msg_order;
        } else if (type.contains("broadcast")) {
            iconID = R.drawable.msg_broadcast;
        } else {
            iconID = R.drawable.msg_else;
        }
        imv.setImageResource(iconID);
    }

    /**
     * Clearing self makes pending login callbacks return early, and dismissing the dialog keeps it
     * from outliving the activity window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        myAdapter = null;
        self = null;
        if (pd != null) {
            pd.dismiss();
        }
        pd = null;

    }
}
