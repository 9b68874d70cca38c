/*
 * Lists the forum boards in a ListView wrapped in a FrameLayout that is kept across view
 * recreation. onActivityCreated shows a no-internet view when offline. Otherwise it fetches the
 * board list once through loadForumData and afterwards rebinds the stored JSONArray. Tapping a
 * board opens ForumTopicViewContainer with the row's tag as the board id.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import lnw.lnwshoplib.datatype.ZeroType;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForumView extends LnwFragment {

    ListView forum_list;
    EasyAdapter forumAdapter;
    JSONArray forumData;
    FrameLayout lcontainer;
    View zeroView;
    ForumView self;
    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("lnw", "forum created");
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A kept container is detached from its old parent so it can be returned again; only the
        // first call inflates the list.
        if (lcontainer != null) {
            if (lcontainer.getParent() != null)
                ((ViewGroup) lcontainer.getParent()).removeView(lcontainer);

        } else {
            // Falls back to the activity as context when no container or container context is
            // given.
            Context context = container!=null&&container.getContext()!=null?container.getContext():getActivity();
            lcontainer = new FrameLayout(context);
            lcontainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            forum_list = (ListView) inflater.inflate(R.layout.forum_view, container, false);
            lcontainer.addView(forum_list);
        }

        return lcontainer;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        forum_list = null;
        forumAdapter = null;
        self = null;
        zeroView = null;
        lcontainer = null;
        pd= null;
    }

    public static void main(String[] args) {

    }

    @Override
    public void onActivityCreated(Bundle onSaveInstanceState) {
        super.onActivityCreated(onSaveInstanceState);
        Log.d("lnw", "enter ForumView");

        // A status of zero or below counts as offline. The empty-state view is created on the
        // first offline pass and only made visible again on later ones.
        if (MikeUtils.checkNetStatus(getActivity()) <= 0) {
            if(zeroView == null) {
                zeroView = MikeUtils.getZero(ZeroType.no_internet, getActivity());
                lcontainer.addView(zeroView);
                MikeUtils.setSize(zeroView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                forum_list.setBackgroundColor(MikeUtils.zeroBGColor);
                // Removing the adapter leaves the list blank behind the empty-state view.
                forum_list.setAdapter(null);
            }else {
                zeroView.setVisibility(View.VISIBLE);
            }

        } else {
            if(zeroView!=null)
                zeroView.setVisibility(View.GONE);

            // The board list is fetched only while forumData is null; later passes rebind the
            // stored array instead of requesting it again.
            if (forumData == null)
                loadForumData();
            else { //still exist
                //set new data for adapter
                forumAdapter.setData(forumData);
                forumAdapter.setMode(EasyAdapter.AdapterMode.forum);
                forumAdapter.notifyDataSetChanged();
                forum_list.setAdapter(forumAdapter);
            }

        }

        // listener is only set up once
        if (self != null)
            return;

        // self marks that the one-time setup has run.
        self = this;

        // Reverses the setHasOptionsMenu(true) from onCreate, so the board list shows no menu
        // items.
        setHasOptionsMenu(false);



        forum_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ForumTopicViewContainer.class);
                // The row view's tag is sent as text and becomes the board id in ForumTopicView; a
                // missing tag becomes the text "null".
                intent.putExtra("topic_id", "" + view.getTag());

                startActivity(intent);
            }
        });


    }

    /**
     * Shows a dialog, requests the board list, and builds the adapter from the response's "forums"
     * array.
     */
    private void loadForumData() {
        String url = "https://api.shopforum.example/json/webboard";
        pd = MikeUtils.getProgressDialog(getActivity(),"loading forum...");
        mikeHTTP client = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                // onDestroy nulls pd, so a response arriving after destruction is ignored;
                // otherwise the dialog is dismissed before parsing.
                if(pd!=null) {
                    pd.dismiss();
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);

                        forumData = jsonObject.getJSONArray("forums");
                        //set adapter
                        forumAdapter = new EasyAdapter(getActivity(),forumData, EasyAdapter.AdapterMode.forum);
                        forum_list.setAdapter(forumAdapter);
                    } catch (Exception e) {

                        // On a parse failure the error is logged and no adapter is set.
                        MikeUtils.mikeHandleError(e,"forumView load data");
                    }
                }

            }
        }, (LnwApplication) getActivity().getApplication());
        client.execute(new String[]{url});
    }

    @Override
    public void onResume() {
        super.onResume();

    }

}
