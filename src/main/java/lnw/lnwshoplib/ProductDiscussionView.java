/*
 * Builds the product's rating and discussion panel: a star summary, one row per review, and one
 * row per discussion with its answers indented beneath. `onCreate` takes the product JSON from the
 * hosting `ProductView` and keeps its `product` object in `pData`. `onCreateView` turns that
 * object into rows, measures the result at screen width and stores the height. The star areas and
 * two buttons call `openPost`, which opens the comment editor when the user is logged in.
 * Otherwise it remembers the chosen action in `holder` and opens the login page.
 * `onActivityResult` finishes the login path, or reloads the product after a post and rebuilds the
 * view.
 */
package lnw.lnwshoplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.DownloadImageTask;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.ProductFooterFragment;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDiscussionView extends ProductFooterFragment {

    /**
     * `pData` is the `product` object of the loaded JSON, and null when that key is absent or
     * null. `shopData` is passed on to the comment editor and to the reload URL.
     */
    JSONObject pData; ShopData shopData;
    /**
     * Pending action while the login page is open: "review", "discuss" or empty;
     * `onActivityResult` reads it after a successful login.
     */
    String holder ="";
    int countImageLoad =0;
    /**
     * Set once `openPost` launches a page, so further taps do nothing until `onResume` or a
     * successful login clears it.
     */
    boolean isGone = false;

    /**
     * The product JSON is stored as a string and the shop as a parcelable; `onCreate` reads only
     * the shop back and takes the product from the host activity.
     */
    public static final ProductDiscussionView newInstance(JSONObject pData,ShopData shopData) {
        ProductDiscussionView f = new ProductDiscussionView();
        Bundle bundle = new Bundle(2);
        bundle.putString("pData", pData.toString());
        bundle.putParcelable("sData", shopData);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init json
        try {
            Bundle args = getArguments();
            // The bundle needs the class loader that can build `ShopData` before the parcelable
            // can be read back.
            args.setClassLoader(ShopData.class.getClassLoader());
            ShopData shopData = args.getParcelable("sData");

            // The host must be a `ProductView`; any other activity makes the cast throw, and the
            // error is only reported, leaving `pData` null.
            ProductView pv = (ProductView)getActivity();
            JSONObject obj = pv.getAllProductData();
            init(obj,shopData);
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"product discussion : init fail");
        }
    }

    /**
     * Resets `pData` first, so a response without `product` leaves it null and `onCreateView`
     * falls back to the base view.
     */
    private void init(JSONObject obj, ShopData shopData){
        try {
            pData = null;
            if (!obj.isNull("product")) {
                pData = obj.getJSONObject("product");
            }
            this.shopData = shopData;
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"product discuss json err init");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the built view when the fragment is shown again. It is detached from its old
        // parent first, if it still has one, because a view can have only one parent.
        if(mainView != null){
            if(mainView.getParent() != null)
                ((ViewGroup)mainView.getParent()).removeView(mainView);
            return mainView;
        }

        // With no product data there is nothing to build, so the base fragment's view is returned
        // and `mainView` stays unset.
        if(pData == null){
            return super.onCreateView(inflater,container,savedInstanceState);
        }

        super.onCreateView(inflater,container,savedInstanceState);
        try {
            // Inflated without a parent; the real parent is decided by whoever attaches the
            // returned view.
            mainView = (ViewGroup) inflater.inflate(R.layout.product_discussion_view,null);

            // star view
            double rating = 0.0;
            // A missing or null rating shows as 0.0 stars.
            if(!pData.isNull("rating")){
                rating = pData.getDouble("rating");
            }

            // set discuss point
            LinearLayout starlayout = (LinearLayout)mainView.findViewById(R.id.product_discuss_stars);
            MikeUtils.setStarView(starlayout
                    ,rating
                    ,getActivity(),-1);
            // Tapping the summary stars starts a review, the same as the review button.
            starlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // analytic
                    MyAnalyticHelper.doTrack("ให้เรทติ้ง/รีวิวสินค้า", MyAnalyticAction.click,MyAnalyticCategory.product,getActivity().getApplication());

                    openPost(0);
                }
            });

            // set point
            int size = 0;
            if(!pData.isNull("total_review")){
                size = pData.getInt("total_review");
            }
            // Shows the rating, a label and the review count; with rating 4.5 and 12 reviews the
            // text starts with "4.5" and contains "12".
            MikeUtils.setTextView(mainView
                    ,R.id.product_discuss_point
                    ,rating+" คะแนนจาก " +size+" ความเห็น");

            // set info
            LinearLayout reviewContainer = (LinearLayout)mainView.findViewById(R.id.product_discuss_reviews);
            LinearLayout discussContainer = (LinearLayout)mainView.findViewById(R.id.product_discuss_discusses);

            if(!pData.isNull("reviews")){
                JSONArray reviews = pData.getJSONArray("reviews");
                if(reviews != null){
                    int length = reviews.length();
                    // `countImageLoad` is reset here but is not read anywhere else in this class.
                    countImageLoad = 0;

                    // no info
                    if(length == 0){
                        ImageView image = new ImageView(reviewContainer.getContext());
                        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        MikeUtils.setImageResouce(image,R.drawable.zero_no_review,image.getContext());

                        // The placeholder keeps the drawable's aspect ratio at full screen width.
                        // For a 1080 px screen and a 540×300 image, the height is 1080*300/540 =
                        // 600. The integer division rounds down.
                        Point screenPoint = MikeUtils.getDisplaySize(getActivity());
                        Point imagePoint = MikeUtils.getSizeFromResource(R.drawable.zero_no_review,getActivity().getApplicationContext().getResources());

                        int width = screenPoint.x;
                        int height = width*imagePoint.y / imagePoint.x;
                        MikeUtils.setSize(image,MikeUtils.defaultValue,height);

                        reviewContainer.addView(image);
                    }

                    // Each review gets a fresh row from the shared row layout; the review variant
                    // hides the discussion subject.
                    for(int i=0;i<reviews.length();i++){
                        JSONObject o = reviews.getJSONObject(i);

                        // The row is freshly inflated, so its tag is unset and the block below
                        // adds it to the container once.
                        ViewGroup row = (ViewGroup)inflater.inflate(R.layout.product_review_row,null);
                        if(row.getTag() == null){
                            // hide discuss subject
                            row.findViewById(R.id.discuss_subject_text).setVisibility(View.GONE);
                            reviewContainer.addView(row);
                            row.setTag("");
                        }

                        if(!o.isNull("user_name")){
                            MikeUtils.setTextView(row,R.id.review_username,o.getString("user_name"));
                        }

                        // The score arrives as a string, so it is parsed with `Double.valueOf`; a
                        // non-numeric score throws and stops the whole build in the outer catch.
                        if(!o.isNull("score")){
                            LinearLayout layout = (LinearLayout)row.findViewById(R.id.product_discuss_stars);
                            MikeUtils.setStarView(layout
                                    ,Double.valueOf(o.getString("score"))
                                    ,getActivity()
                                    ,20);
                            layout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // analytic
                                    MyAnalyticHelper.doTrack("ให้เรทติ้ง/รีวิวสินค้า", MyAnalyticAction.click,MyAnalyticCategory.product,getActivity().getApplication());

                                    openPost(0);
                                }
                            });

                            // Looks up an existing score label by tag, so the star layout never
                            // gets a second label.
                            TextView textView = (TextView)layout.findViewWithTag("score_text");
                            if(textView == null) {
                                textView = new TextView(getActivity());
                                textView.setTextColor(getResources().getColor(R.color.medHighGray));
                                textView.setTag("score_text");
                                layout.addView(textView);
                                MikeUtils.setMargin(textView, new int[]{MikeUtils.convertDip2Pixels(textView.getContext(), 8), 0, 0, 0});
                            }
                            textView.setText(o.getString("score"));

                        }

                        if(!o.isNull("text")){
                            MikeUtils.setTextView(row,R.id.review_text,o.getString("text"));
                        }

                        // Rows with an avatar URL load it asynchronously into the row's image; the
                        // others show the default profile picture at once.
                        ImageView avatarView = (ImageView)row.findViewById(R.id.review_image);
                        if(!o.isNull("user_avatar")) {
                            DownloadImageTask downloadImageTask = new DownloadImageTask(avatarView);
                            downloadImageTask.execute(o.getString("user_avatar"));
                        }else{
                            avatarView.setImageResource(R.drawable.no_profile_image);
                        }

                        // `m` is 4 dp in pixels, giving 8 dp left and right and 4 dp top and
                        // bottom. At density 2 that is {16, 8, 16, 8}.
                        int m = MikeUtils.convertDip2Pixels(row.getContext(), 4);
                        int[] margin = new int[]{m*2,m,m*2,m};
                        MikeUtils.setMargin(row,margin);
                    }
                }
            }

            // Discussions use the same row layout but hide the stars and show the subject. Their
            // answers follow directly in the same container.
            if(!pData.isNull("discusses")){
                JSONArray discusses = pData.getJSONArray("discusses");
                if(discusses != null){
                    // The empty-discussion image is sized with the same screen-width aspect
                    // calculation as the empty-review image.
                    if(discusses.length() == 0){
                        ImageView image = new ImageView(reviewContainer.getContext());
                        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
                        MikeUtils.setImageResouce(image,R.drawable.zero_product_discussion,getActivity());

                        Point screenPoint = MikeUtils.getDisplaySize(getActivity());
                        Point imagePoint = MikeUtils.getSizeFromResource(R.drawable.zero_product_discussion,getActivity().getApplicationContext().getResources());

                        int width = screenPoint.x;
                        int height = width*imagePoint.y / imagePoint.x;
                        MikeUtils.setSize(image,MikeUtils.defaultValue,height);

                        discussContainer.addView(image);
                    }

                    for(int i=0;i<discusses.length();i++){
                        JSONObject o = discusses.getJSONObject(i);

                        ViewGroup row = (ViewGroup)inflater.inflate(R.layout.product_review_row,null);
                        if(row.getTag() == null){
                            // hide stars
                            row.findViewById(R.id.product_discuss_stars).setVisibility(View.GONE);
                            row.setTag("");
                            discussContainer.addView(row);
                        }

                        if(!o.isNull("user_name")){
                            MikeUtils.setTextView(row,R.id.review_username,o.getString("user_name"));
                        }

                        if(!o.isNull("subject")){
                            MikeUtils.setTextView(row, R.id.discuss_subject_text,o.getString("subject"));
                        }
                        if(!o.isNull("message")){
                            MikeUtils.setTextView(row,R.id.review_text,o.getString("message"));
                        }

                        ImageView avatarView = (ImageView)row.findViewById(R.id.review_image);
                        if(!o.isNull("user_avatar")) {
                            DownloadImageTask downloadImageTask = new DownloadImageTask(avatarView);
                            downloadImageTask.execute(o.getString("user_avatar"));
                        }else{
                            avatarView.setImageResource(R.drawable.no_profile_image);
                        }

                        int m = MikeUtils.convertDip2Pixels(row.getContext(), 4);
                        int[] margin = new int[]{m*2,m,m*2,m};
                        MikeUtils.setMargin(row,margin);

                        // Each answer is added right after its discussion row, so the visual order
                        // is question, answers, next question.
                        if(!MikeUtils.checkJsonArrayEmpty(o,"answers")){
                            JSONArray answers = o.getJSONArray("answers");
                            for(int j=0;j<answers.length();j++) {
                                JSONObject answer = answers.getJSONObject(j);

                                // The answer row is wrapped in a full-width frame so the margins
                                // below indent it inside that frame.
                                ViewGroup answerRow = (ViewGroup) inflater.inflate(R.layout.product_review_row, null);
                                FrameLayout frame = new FrameLayout(discussContainer.getContext());
                                MikeUtils.setSize(frame,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                                frame.addView(answerRow);

                                if(!answer.isNull("user_name")){
                                    MikeUtils.setTextView(answerRow, R.id.review_username, answer.getString("user_name"));
                                }
                                // `message` is read without a null check, so an answer lacking it
                                // throws and ends the build in the outer catch.
                                MikeUtils.setTextView(answerRow, R.id.review_text, answer.getString("message"));
                                answerRow.setBackgroundColor(0xffe0e0e0);

                                TextView textView = (TextView)answerRow.findViewById(R.id.discuss_subject_text);
                                textView.setVisibility(View.GONE);

                                ImageView imageView = (ImageView)answerRow.findViewById(R.id.review_image);
                                // without an avatar the row keeps its no_profile_image
                                if(!answer.isNull("user_avatar")){
                                    MikeUtils.loadImageTo(answer.getString("user_avatar"),imageView,null);
                                }

                                // These margins are raw pixels, not dp: 32 on the left for the
                                // indent and 12 on the other sides.
                                int mm = 12;
                                margin = new int[]{32,mm,mm,mm};
                                MikeUtils.setMargin(answerRow,margin);

                                discussContainer.addView(frame);
                            }
                        }
                    }
                }
            }

            // change button color
            View breview = mainView.findViewById(R.id.product_discuss_breview);
            View bdiscuss = mainView.findViewById(R.id.product_discuss_bdiscuss);
            // button background
            if(LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.roundedBG != null) {
                breview.setBackgroundResource(LnwApplication.yourAppBarColor.roundedBG);
                bdiscuss.setBackgroundResource(LnwApplication.yourAppBarColor.roundedBG);
            }

            // set click listener
            MikeUtils.setClickEffect(breview);
            breview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // analytic
                    MyAnalyticHelper.doTrack("ให้เรทติ้ง/รีวิวสินค้า", MyAnalyticAction.click,MyAnalyticCategory.product,getActivity().getApplication());

                    openPost(0);
                }
            });

            MikeUtils.setClickEffect(bdiscuss);
            bdiscuss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // analytic
                    MyAnalyticHelper.doTrack("ให้คอมเม้นท์สินค้า", MyAnalyticAction.click,MyAnalyticCategory.product,getActivity().getApplication());

                    openPost(1);
                }
            });

            // measure view at screen width
            Point screenSize = MikeUtils.getScreenSize(getActivity());
            // Measuring at screen width gives a wrap-content height before layout. The base class
            // can then be given a fixed height.
            MikeUtils.measureView(mainView,screenSize.x,ViewGroup.LayoutParams.WRAP_CONTENT);

            // keep height
            myHeight = mainView.getMeasuredHeight();
            mainView.setTag(2);

            // disable auto height
            autoSetHeight(false);
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"product discuss json err");
        }
        return mainView;
    }

    /**
     * Appends a one-pixel full-width gray line tagged "bline" to the bottom of the given row.
     */
    private void addBottomGrayLine(ViewGroup row){
        View view = new View(row.getContext());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,1);
        view.setLayoutParams(param);
        view.setBackgroundColor(0xffd8d8d8);
        view.setTag("bline");
        row.addView(view);
    }

    /**
     * A `myHeight` of -1 means no height was stored yet. It takes the laid-out height when
     * non-zero, and measures the view when it has not been measured.
     */
    public int getHeight() {
        if(myHeight == -1){
            if(mainView.getHeight() != 0){
                myHeight = mainView.getHeight();
            }

            if(mainView.getMeasuredHeight() == 0){
                MikeUtils.measureView(mainView);
                myHeight = mainView.getMeasuredHeight();
            }
        }
        return myHeight;
    }

    /**
     * `what` 0 means review and 1 means discussion; any other value passes an empty mode to the
     * editor and leaves `holder` unchanged at login.
     */
    private void openPost(int what){
        if(isGone){
            return;
        }

        try {
            LnwApplication app = (LnwApplication) getActivity().getApplication();
            String productID = pData.getString("id");
            String title = pData.getString("name");
            String mode = what == 0 ? "review_submit" : what == 1 ? "discuss_submit" : "";


            // A logged-in user goes straight to the editor, and the pending action is cleared
            // because nothing awaits login.
            if (app.loginStatus) {
                Intent i = new Intent(getActivity(), CommentEdit.class);
                i.putExtra("mode", mode);
                i.putExtra("topicID", productID);
                i.putExtra("title", title);
                MikeUtils.setNewResource(ShopData.class.toString(), shopData, i);

                startActivityForResult(i, LnwApplication.requestCodeCommentEdit);
                // reset holder
                holder = "";
            } else {
                if (what == 0) {
                    holder = "review";
                } else if (what == 1) {
                    holder = "discuss";
                }

                MikeHub.openLoginPage(this);
            }
            // Set on both paths, so repeated taps while a page is opening launch only one page.
            isGone = true;
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"productDiscussionView open review/discuss post fail , read product json fail");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result replays the stored action; a cancelled login leaves `isGone` set until
        // `onResume` clears it.
        if(requestCode == LnwApplication.requestCodeLoginView){
            if(resultCode == Activity.RESULT_OK){
                isGone = false; // set when the login page opened; onResume has not cleared it yet
                if(holder.equals("review")){
                    openPost(0);
                }else if(holder.equals("discuss")){
                    openPost(1);
                }
            }
        }else if(requestCode == LnwApplication.requestCodeCommentEdit){
            if(resultCode == Activity.RESULT_OK){
                // reload data
                try {
                    // After a successful post the product JSON is fetched again. It replaces the
                    // activity's copy and this fragment's `pData`.
                    mikeHTTP http = new mikeHTTP(new MikeHTTPInterface() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject obj = new JSONObject(s);
                                // set data to parent
                                ((ProductView) getActivity()).setAllProductData(obj);

                                init(obj, shopData);

                                // Clearing `mainView` stops `onCreateView` from returning the old
                                // view. The rows are then rebuilt from the new data.
                                mainView = null;
                                // detach and attach rebuild the view as the fragment's own, so the pager lays it out
                                getFragmentManager().beginTransaction().detach(ProductDiscussionView.this).attach(ProductDiscussionView.this).commit();
                            } catch (Exception e) {
                                MikeUtils.mikeHandleError(e, "reload product discussion fail");
                            }
                        }
                    }, (LnwApplication) getActivity().getApplication());

                    // The reload URL is the shop's API base plus "/json/product/" and the product
                    // id from the current `pData`.
                    http.execute(MikeUtils.getNewApiURL(shopData) + "/json/product/" + pData.getString("id"));
                }catch(Exception e){}
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the references when the fragment is destroyed.
        pData = null; shopData=null; holder=null;
    }

    @Override
    public void onResume() {
        // Returning from the editor or login screen allows taps to open a page again.
        isGone = false;
        super.onResume();
    }
}
