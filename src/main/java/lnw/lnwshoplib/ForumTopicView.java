/*
 * Shows the topic list of one web board, either a shop's own board or a forum board chosen by id,
 * in a pull-to-refresh list with paging. onCreate picks the board id, the shop data and the base
 * URL. onCreateView inflates the layout and calls loadData, which fetches page one, rebuilds the
 * shared MultipleItemList adapter with pinned rows first, and fills or hides the header. Pulling
 * from the end requests the next page and appends it to that same adapter, with topicPage tracking
 * the page; pulling from the start repeats loadData. Posting a new topic goes through the options
 * menu and activity results, passing through login first when the user is logged out.
 */
package lnw.lnwshoplib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

import tow.utils.MultipleItemList;
import tow.utils.TowUtils;

public class ForumTopicView extends BaseContainerFragment {
    private ProgressDialog pdialog;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Appended to urlToLoad for every request, so "" leaves the shop board URL unchanged and any
     * other value selects a forum board.
     */
    String id_2=""; //empty means the shop's own board
    ForumTopicView self;
    ViewGroup layout_2;
    /**
     * Last page shown by the list. loadData resets it to 1, a pull from the end raises it, and a
     * failed page load steps it back.
     */
    int topicPage = 1;
    ShopData shopData;
    /**
     * Base request URL, fixed in onCreate. loadData appends id_2, while the next-page request
     * appends id_2, a slash and topicPage.
     */
    String urlToLoad;
    /**
     * Shared by three users: loadData clears and refills it, the next-page callback appends to it,
     * and the item click handler reads rows back by position.
     */
    MultipleItemList mAdapter;  //data
    /**
     * Packs the board id and shop data into the arguments that onCreate reads back. Pass "" or
     * null as the id for the shop's own board.
     */
    public static final ForumTopicView newInstance(String id,ShopData shopData) {
        ForumTopicView f = new ForumTopicView();
        Bundle bundle = new Bundle(2);
        bundle.putString("id", id);
        bundle.putParcelable("shop",shopData);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;

        setHasOptionsMenu(true);

        mAdapter = new MultipleItemList(this.getActivity());
        // Without arguments there is no id, so id_2 stays "" and the application's own shop data
        // is used, which selects the shop board URL below.
        if(getArguments()==null){
            shopData = ((LnwApplication) getActivity().getApplication()).yourAppShopData;
        }else {
            id_2 = getArguments().getString("id", ""); // a null id is the shop board's "" too
            Bundle args = getArguments();
            args.setClassLoader(ShopData.class.getClassLoader()); //ensure that the shopData object in bundle will be a ShopData object
            shopData = args.getParcelable("shop");
        }

        if(id_2==null || id_2.equals("")){
            urlToLoad = MikeUtils.getNewApiURL(shopData)+getString(R.string.json_shop_board);
        }else {
            urlToLoad = "https://api.shopforum.example/json/forum/";
        }
        // Created once and reused by every loadData call; each response path of loadData dismisses
        // it.
        if(getActivity()!=null)
            pdialog = MikeUtils.getProgressDialog(getActivity(), "loading topics...");
    }

    /**
     * Requests the first page of the board and rebuilds the list from it. It is called from
     * onCreateView, on a pull from the start and after a new topic is posted. The callback uses
     * layout_2 and mPullRefreshListView, so both must be assigned before the call.
     */
    private void loadData() {
        LnwApplication app = (LnwApplication) getActivity().getApplication();
        mikeHTTP client = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                if(ForumTopicView.this==null)
                    return;
                // A null response means the request failed. The dialog is dismissed, and the
                // refresh is ended with an error toast, but only while the list still exists.
                if (response == null) {
                    MikeUtils.dismissProgressDialog(pdialog);
                    if (mPullRefreshListView != null) { // not after the board was left
                        mPullRefreshListView.onRefreshComplete();
                        Toast.makeText(layout_2.getContext(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
                    }
                    return; //cannot track problem
                }
                try {
                    JSONObject result = new JSONObject(response);
                    // Only the hidden-board error key is handled here; a response with any other
                    // error key goes on to the parsing below.
                    if (result.getInt("error") == 1) {
                        final String THIS_ERROR = "WEBBOARD-IS_HIDE";
                        if (result.getString("error_key").equals(THIS_ERROR)) {
                            Toast.makeText(layout_2.getContext(), "\u0E21\u0E35\u0E01\u0E32\u0E23\u0E1B\u0E34\u0E14\u0E1B\u0E23\u0E31\u0E1A\u0E1B\u0E23\u0E38\u0E07\u0E40\u0E27\u0E47\u0E1A\u0E1A\u0E2D\u0E23\u0E4C\u0E14\u0E0A\u0E31\u0E48\u0E27\u0E04\u0E23\u0E32\u0E27", Toast.LENGTH_SHORT).show();
                            mPullRefreshListView.setVisibility(View.GONE);
                            // The empty-state view is inserted at child index 1 of layout_2, while
                            // the list, the board header and the lower bar are all hidden.
                            layout_2.addView(MikeUtils.getZero(ZeroType.no_shop_board, getActivity()), 1);

                            FrameLayout forum_topic_header = (FrameLayout) layout_2.findViewById(R.id.forum_topic_header);
                            RelativeLayout rLayoutUnder = (RelativeLayout) layout_2.findViewById(R.id.rLayoutUnder);

                            //set the forum_header and forum_under invisible
                            forum_topic_header.setVisibility(View.GONE);
                            rLayoutUnder.setVisibility(View.GONE);

                            pdialog.dismiss();
                            mPullRefreshListView.onRefreshComplete(); //refreshComplete
                            return;
                        }
                    }
                    JSONArray pin_topics = result.getJSONArray("pin_topics");
                    JSONArray topics = result.getJSONArray("topics");
                    if (pin_topics == null)
                        pin_topics = new JSONArray();
                    if (topics == null)
                        topics = new JSONArray();
                    // With no pinned and no normal topics, the empty-state view is appended and
                    // both header areas are hidden. The pull indicator is still released after the
                    // try block.
                    if (pin_topics.length() + topics.length() == 0) { //show zero view
                        layout_2.addView(MikeUtils.getZero(ZeroType.no_shop_board, getActivity()));
                        FrameLayout topic_header = (FrameLayout) layout_2.findViewById(R.id.forum_topic_header);
                        RelativeLayout underHeader = (RelativeLayout) layout_2.findViewById(R.id.rLayoutUnder);
                        topic_header.setVisibility(View.GONE);
                        underHeader.setVisibility(View.GONE);
                        pdialog.dismiss();
                    } else { //showing data

                        // The forum header is filled only when there is no shop data, which is how
                        // ForumView opens a board. With shop data the header is hidden instead.
                        if(shopData == null) {
                            JSONObject forum = result.getJSONObject("forum");


                            //header
                            TextView forum_title = (TextView) layout_2.findViewById(R.id.forum_title);
                            TextView forum_des = (TextView) layout_2.findViewById(R.id.forum_des);

                            ImageView forum_image = (ImageView) layout_2.findViewById(R.id.forum_image);

                            if (id_2 == null) {
                                id_2 = "0";
                            }

                            // Each listed board id picks its own header drawable; any other id
                            // keeps whatever image the layout supplies.
                            if (id_2.equals("11")) {
                                forum_image.setImageResource(R.drawable.board_qa);

                            } else if (id_2.equals("28")) {
                                forum_image.setImageResource(R.drawable.board_talk);
                            } else if (id_2.equals("31")) {
                                forum_image.setImageResource(R.drawable.board_merchant);
                            } else if (id_2.equals("29")) {
                                forum_image.setImageResource(R.drawable.board_ads);
                            } else if (id_2.equals("30")) {
                                forum_image.setImageResource(R.drawable.board_want);
                            } else if (id_2.equals("32")) {
                                forum_image.setImageResource(R.drawable.board_prof);
                            } else if (id_2.equals("21")) {
                                forum_image.setImageResource(R.drawable.board_update);
                            }


                            //set header
                            String forumTitle = MikeUtils.unescapeSpecialChar(forum.getString("title"));
                            forum_title.setText(forumTitle);

                            //set action bar title
                            getActivity().setTitle(forumTitle);
                            forum_des.setText(forum.getString("desc"));
                        }
                        else {
                            //hide the title header
                            View titleHeader = layout_2.findViewById(R.id.forum_topic_header);
                            titleHeader.setVisibility(View.GONE);
                        }
                        // The adapter is cleared first so that a pull-from-start reload does not
                        // duplicate rows, and the next bottom pull asks for page 2 again.
                        mAdapter.clearAllItems();
                        topicPage = 1;
                        // Pinned topics go in as separator rows before any normal rows. Each row
                        // gets a title, a posting-time label, a poster label, the topic id, the
                        // pin flag and the reply count; the last three are read back by the click
                        // handler.
                        for (int i = 0; i < pin_topics.length(); i++) {
                            JSONObject pin_topic = pin_topics.getJSONObject(i);
                            //fetch data for each row
                            String last_post_date = TowUtils.getConvertDate(pin_topic.getString("last_post_time"));
                            String postingDate = "\u0E42\u0E1E\u0E2A\u0E40\u0E21\u0E37\u0E48\u0E2D"; //"โพสเมื่อ "
                            String postingByUser = "\u0E42\u0E14\u0E22"; //"โดย"
                            mAdapter.addSeparatorItem(MikeUtils.unescapeSpecialChar(pin_topic.getString("title")), postingDate + " " + last_post_date, postingByUser + " " + MikeUtils.fixTopicUserName(pin_topic.getJSONObject("first_poster").getString("name")), pin_topic.getString("id"), pin_topic.getString("is_pin"), pin_topic.getString("replies"));
                        }
                        // Normal topics follow as plain rows built from the same six values.
                        for (int i = 0; i < topics.length(); i++) {
                            JSONObject pin_topic = topics.getJSONObject(i);
                            //fetch data for each row
                            String last_post_date = TowUtils.getConvertDate(pin_topic.getString("last_post_time"));
                            String postingDate = "\u0E42\u0E1E\u0E2A\u0E40\u0E21\u0E37\u0E48\u0E2D"; //"โพสเมื่อ "
                            String postingByUser = "\u0E42\u0E14\u0E22"; //"โดย"
                            mAdapter.addItem(MikeUtils.unescapeSpecialChar(pin_topic.getString("title")), postingDate + " " + last_post_date, postingByUser + " " + MikeUtils.fixTopicUserName(pin_topic.getJSONObject("first_poster").getString("name")), pin_topic.getString("id"), pin_topic.getString("is_pin"), pin_topic.getString("replies"));
                        }
                        // The same adapter object is set on every load and then notified, so the
                        // rebuilt rows are drawn.
                        mPullRefreshListView.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                        pdialog.dismiss();
                    }
                } catch (Exception e) {
                    // Any parsing failure, including a missing key, lands here: the error is
                    // logged and the dialog dismissed.
                    MikeUtils.mikeHandleError(e,"fotumTopicView error read forum");
                    MikeUtils.dismissProgressDialog(pdialog);
                    if (mPullRefreshListView != null) // onDestroy nulls it, and a late answer then ends here
                        Toast.makeText(layout_2.getContext(), "การโหลดข้อมูลผิดพลาด", Toast.LENGTH_SHORT).show();
                }

                // Reached after the success, empty and error paths alike, so the pull indicator is
                // released in each; the hidden-board path returned early after releasing it
                // itself.
                if (mPullRefreshListView != null)
                    mPullRefreshListView.onRefreshComplete();



            }
        }, (LnwApplication) getActivity().getApplication());
        // Example: for the shop board id_2 is "", so the request is the shop board URL plus "?"
        // and the cookie string. A forum board with id 5 requests the forum base plus "5?" and the
        // cookie string.
        client.execute(new String[]{urlToLoad+id_2+"?" + MikeUtils.getCookieWithTime(app)});


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is matched by its lowercased title text rather than by its id. Only the
        // new-topic item opens the editor, and the super call runs for every item.
        if (item.getTitle().toString().toLowerCase().equals("forum_topic")) {
            openCommentEdit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the topic editor for this board when logged in, using request code 1 so that
     * onActivityResult reloads the list after a post. When logged out it opens the login page
     * instead, and a successful login comes back through onActivityResult to call this method
     * again.
     */
    public void openCommentEdit() {
        if (((LnwApplication) getActivity().getApplication()).loginStatus) {
            Intent intent = new Intent(getActivity(), CommentEdit.class);
            if(shopData!=null)
                MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
            // The editor receives the same board id that is used in the request URL.
            intent.putExtra("topicID", id_2);
            intent.putExtra("mode", "topic_new");
            startActivityForResult(intent, 1);

        } else {
            MikeHub.openLoginPage(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK triggers a reload or a retry; cancelling leaves the list as it is.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                loadData();
            }
        } else if (requestCode == LnwApplication.requestCodeLoginView) {
            if (resultCode == Activity.RESULT_OK) { // if user login successful
                openCommentEdit(); //open the comment
            }
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so the fragment framework attaches the returned view. The check
        // below detaches it if it already has a parent.
        layout_2 = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_forum_topic_view, null);
        mPullRefreshListView = (PullToRefreshListView) layout_2.findViewById(R.id.pull_refresh_list);
        // Configure the pull to refresh listview
        loadData();
        // BOTH enables pulling from the start to reload the board and pulling from the end to
        // fetch the next page.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
                    String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Raised before the request so that the URL asks for the next page. After a
                    // fresh load topicPage is 1, so the first pull from the end requests page 2.
                    topicPage++;
                    if (id_2 == null) {
                        id_2 = "0";
                    }

                    LnwApplication app=(LnwApplication)getActivity().getApplication();

                    mikeHTTP client = new mikeHTTP(new MikeHTTPInterface() {
                        @Override
                        public void onResponse(String response) {
                            if(ForumTopicView.this==null)
                                return;
                            try {
                                JSONObject result = new JSONObject(response);
                                // Only the normal topic array is read for later pages, and its
                                // rows are appended after those already in the adapter; pinned
                                // topics came from loadData.
                                JSONArray topics = result.getJSONArray("topics");
                                //response topic loading
                                for (int i = 0; i < topics.length(); i++) {
                                    JSONObject pin_topic = topics.getJSONObject(i);
                                    //fetch data for each row
                                    String last_post_date = TowUtils.getConvertDate(pin_topic.getString("last_post_time"));
                                    String postingDate = "\u0E42\u0E1E\u0E2A\u0E40\u0E21\u0E37\u0E48\u0E2D"; //"โพสเมื่อ "
                                    String postingByUser = "\u0E42\u0E14\u0E22"; //"โดย"
                                    mAdapter.addItem(MikeUtils.unescapeSpecialChar(pin_topic.getString("title")), postingDate + " " + last_post_date, postingByUser + " " + MikeUtils.fixTopicUserName(pin_topic.getJSONObject("first_poster").getString("name")), pin_topic.getString("id"), pin_topic.getString("is_pin"), pin_topic.getString("replies"));
                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                                topicPage--; // not loaded, so the next pull asks for this page again
                            }

                            if (mPullRefreshListView != null) {
                                mPullRefreshListView.onRefreshComplete();
                            }

                        }
                    }, (LnwApplication) getActivity().getApplication());
                    // Example: forum board 5 on page 3 requests the forum base plus "5/3?" and the
                    // cookie string. For the shop board the id part is dropped, giving the shop
                    // board URL plus "3?".
                    client.execute(new String[]{urlToLoad + (!id_2.equals("")?id_2+"/":"") + topicPage + "?" + MikeUtils.getCookieWithTime(app)});
                } else if (refreshView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
                    loadData(); //reload all of item again
                }
            }
        });
        mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent(getActivity().getApplicationContext(), TopicAndComment.class);
                if(shopData!=null)
                    MikeUtils.setNewResource(ShopData.class.toString(),shopData,intent);
                // Any screens above an existing topic screen in the task are closed before it is
                // shown.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("topic_title", "" + mAdapter.getItem(position-1)); //-1 because the header of listview
                intent.putExtra("isPin", mAdapter.getPin(position-1)); //-1 because the header of listview
                intent.putExtra("topic_id", mAdapter.getTopicId(position-1)); //-1 because the header of listview
                intent.putExtra("topic_replies", mAdapter.getReplyID(position - 1));//-1 because the header of listview
                startActivity(intent);
            }
        });

        // A view that already has a parent is detached so that the framework can attach it; both
        // branches return the same view.
        if (layout_2.getParent() != null) { //prevent parent view
            ((ViewGroup) layout_2.getParent()).removeView(layout_2);
            return layout_2;
        }
        return layout_2;
    }
    /**
     * Clears the references that the HTTP callbacks check. A response arriving after destruction
     * therefore skips the list updates that are guarded by mPullRefreshListView != null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        id_2 = null;
        mAdapter = null;
        mPullRefreshListView = null;
        pdialog = null;
        self = null;
        shopData = null;
        urlToLoad = null;

    }

}
