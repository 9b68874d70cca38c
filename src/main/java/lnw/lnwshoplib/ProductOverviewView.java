/*
 * Shows the overview page for one product inside a ProductView: the price, rating stars, a details
 * text, share buttons, a row of related products and a link to the shop. Product JSON comes from
 * the hosting ProductView and shop data from the fragment arguments; onCreateView builds the
 * layout once and caches it in mainView. The isGone flag is shared by the star tap, openPost and
 * onResume. After a review is saved, onActivityResult fetches the product again and forces a
 * rebuild by clearing mainView and reattaching the fragment.
 */
package lnw.lnwshoplib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import java.net.URLEncoder;
import java.util.Iterator;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.EasyAdapter;
import mike.utils.MikeHub;
import mike.utils.MikeSocial;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.ProductFooterFragment;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductOverviewView extends ProductFooterFragment {

    /**
     * Whole product response from the host activity: its "product" object feeds the page and share
     * links, and its "relateds" array feeds the related row; replaced with fresh JSON after a
     * review is saved.
     */
    JSONObject productData;
    ShopData shopData;
    /**
     * Screen size from MikeUtils; only x is read, as the width from which the share icon and
     * related tile sizes are scaled.
     */
    Point screenSize;
    /**
     * Built in onCreate against the host activity and handed to MikeSocial for the Facebook share
     * button.
     */
    ShareDialog shareDialog;
    /**
     * Set once the review editor is opened from the star row and cleared in onResume; while set,
     * openPost returns at once and a star tap goes to the login page instead of the editor.
     */
    boolean isGone = false;
    /**
     * Packs the product JSON as a string and the shop as a Parcelable into the arguments Bundle,
     * sized for exactly these two entries, so the fragment can be recreated from them.
     */
    public static final ProductOverviewView newInstance(JSONObject jobj , ShopData data){
        ProductOverviewView productOverviewView = new ProductOverviewView();
        Bundle bd = new Bundle(2);
        bd.putString("jobj",jobj.toString());
        bd.putParcelable("shopData",data);

        productOverviewView.setArguments(bd);
        return productOverviewView;
    }


    /**
     * Reads the shop from the arguments and the product data from the host, which must be a
     * ProductView or the cast throws; any failure is only logged, leaving the fields null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareDialog = new ShareDialog(getActivity());
        try{
            Bundle bd = getArguments();
            // The Bundle must know ShopData's class loader before getParcelable, or unmarshalling
            // the custom Parcelable can fail with a ClassNotFoundException.
            bd.setClassLoader(ShopData.class.getClassLoader());
            shopData = (ShopData) bd.getParcelable("shopData");
            ProductView tmpA = (ProductView) getActivity();
            productData = tmpA.getAllProductData();
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"create product overview fail"+getArguments().getString("jobj"));
        }

    }
    /**
     * Builds the whole page on the first call and returns the cached view afterwards; any
     * exception is logged and mainView is returned as it stands, which is null if the failure came
     * before inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is cached across onCreateView calls; it must be detached from its old parent,
        // if it still has one, before being returned, or adding it to a new container throws
        // because a view can have only one parent.
        if(mainView != null){
            if(mainView.getParent() != null)
                ((ViewGroup)mainView.getParent()).removeView(mainView);
            return mainView;
        }
        try {
            JSONObject productItem = productData.getJSONObject("product");

            // Inflating with no parent gives the root no layout params; its height is later
            // measured and handled by the footer base class.
            mainView = (LinearLayout)inflater.inflate(R.layout.product_overview,null);
            ViewGroup product_price_layout = (ViewGroup)mainView.findViewById(R.id.product_price);
            EasyAdapter.setPriceImage(productItem,product_price_layout);
            TextView priceOption = (TextView)product_price_layout.findViewById(R.id.priceOption);
            // An INVISIBLE price option would still take space in the layout, so it is switched to
            // GONE.
            if(priceOption.getVisibility() == View.INVISIBLE)
                priceOption.setVisibility(View.GONE);
            LinearLayout product_stars = (LinearLayout)mainView.findViewById(R.id.product_stars);
            // A null rating is shown as zero stars rather than failing getDouble.
            double rating = productItem.isNull("rating")?0.0:productItem.getDouble("rating");
            MikeUtils.setStarView(product_stars, rating, getActivity(), -1);

            MikeUtils.setClickEffect(product_stars);
            product_stars.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    MyAnalyticHelper.doTrack("ให้เรทติ้ง/รีวิวสินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
                    try {
                        LnwApplication lnwApp = (LnwApplication)getActivity().getApplication();
                        // Users who are not logged in go to the login page; onActivityResult then
                        // calls openPost when the login ends with RESULT_OK.
                        if(!lnwApp.loginStatus || isGone){
                            MikeHub.openLoginPage(ProductOverviewView.this);
                            return;
                        }
                        MikeHub.openCommentEdit (ProductOverviewView.this, shopData, "review_submit", productItem.getString("id"), productItem.getString("name"));
                        // Set only after the editor opened without throwing, so a failed open does
                        // not block the next tap.
                        isGone = true;
                    } catch (Exception e) {
                        MikeUtils.mikeHandleError(e, "product overview : open comment edit fail");
                    }
                }

            });
            // Collects the details lines: weight first, then product code, then one line per
            // attribute.
            String otherT = "";
            ProductData2 item = new ProductData2(productItem, shopData);
            if(item.product_code!=null){
                otherT+="รหัสสินค้า : "+item.product_code;
            }
            if(item.product_weight!=null){
                // The weight line goes in front of any code line, joined by a newline only if a
                // code line exists; with code "A1" and weight "2" the text becomes the weight
                // line, a newline, then the code line.
                otherT="น้ำหนัก : "+item.product_weight+(otherT.length() == 0 ? "" : "\n")+otherT;
            }

            if(item.product_attr != null){
                // Separates the attributes from the lines above; each attribute line ends with its
                // own newline, in the key order of the attribute map.
                if(!otherT.equals("")) otherT+="\n";
                Iterator<String> keys = item.product_attr.keySet().iterator();
                while(keys.hasNext()){
                    String key = keys.next();
                    otherT+= key+" : "+item.product_attr.get(key)+"\n";
                }
            }

            if(item.is_preorder){
                String start = "<b>สถานะสินค้า : Pre-Order</b>\n";
                otherT = start+otherT;
                // Html.fromHtml treats plain newlines as spaces, so they become <br> tags to keep
                // one detail per line under the bold pre-order header.
                otherT = otherT.replaceAll("\n", "<br>");
                TextView textview = (TextView)mainView.findViewById(R.id.product_other_text);
                textview.setText(Html.fromHtml(otherT));
            }else{
                MikeUtils.setTextView(mainView, R.id.product_other_text, otherT);
            }

            // Must run before setShareOnSize and setRelateSize, which both read screenSize.x.
            screenSize = MikeUtils.getScreenSize(getActivity());
            setShareOnSize();
            Boolean no_product_relate = false;
            // A missing or empty "relateds" array sets no_product_relate, and the whole related
            // container is removed further down.
            if(productData.isNull("relateds")){
                no_product_relate = true;
            }else{
                LinearLayout product_relates = (LinearLayout)mainView.findViewById(R.id.product_relates);
                JSONArray relateds = productData.getJSONArray("relateds");
                if(relateds.length() == 0) no_product_relate = true;
                for(int i =0;i<relateds.length();i++){
                    JSONObject relate = relateds.getJSONObject(i);
                    FrameLayout relateView = (FrameLayout)inflater.inflate(R.layout.product_related_view, null);
                    // Only the first image of each related product is used; with none, the tile
                    // keeps its layout's default image.
                    String link_image = MikeUtils.checkJsonArrayEmpty(relate, "images")?null:relate.getJSONArray("images").getString(0);
                    ImageView product_relate_image = (ImageView)relateView.findViewById(R.id.product_relate_image);
                    product_relate_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if(link_image != null){
                        MikeUtils.loadImageTo(link_image, product_relate_image,null);
                    }
                    // The view was inflated with no parent, so its LinearLayout params only exist
                    // after addView; the cast and setMargins below depend on this order.
                    product_relates.addView(relateView);
                    LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) relateView.getLayoutParams();
                    layout.setMargins(2, 2,2, 2);
                    relateView.setLayoutParams(layout);
                    setRelateSize(relateView);
                    // The tag carries the related product to the click handler, which passes it to
                    // a new ProductView through MikeUtils.setNewResource.
                    relateView.setTag(new ProductData2(relate, shopData));
                    MikeUtils.setClickEffect(relateView);
                    relateView.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            MyAnalyticHelper.doTrack("เปิดสินค้าที่เกี่ยวข้อง", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
                            ProductData2 product_item = (ProductData2)v.getTag();
                            Intent i = new Intent(getActivity(),ProductView.class);
                            MikeUtils.setNewResource(ProductData2.class.toString(), product_item, i);
                            getActivity().startActivity(i);
                        }

                    });
                }
            }
            // Applies the 13/64 width size once more to every tile in the related row.
            setRelatesSize();
            if(no_product_relate){
                removeView(mainView, R.id.product_relate_container);
            }

            String shopName = shopData.getShopName();
            // A null or "-" shop name falls back to the shop domain.
            if(shopName == null||shopName.equals("-")){
                shopName = shopData.shopDomain;
            }

            MikeUtils.setTextView(mainView, R.id.product_shop_name, shopName);
            RelativeLayout product_shop_container = (RelativeLayout)mainView.findViewById(R.id.product_shop_container);
            ImageView product_shop_icon = (ImageView)product_shop_container.findViewById(R.id.product_shop_icon);
            // Icon sources in order: an already loaded avatar bitmap, the shop image URL, the
            // avatar field fetched from the shop info API by domain, and finally the no_image
            // drawable.
            if(shopData.shopAvatar!= null &&shopData.shopAvatar.bmap != null){
                product_shop_icon.setImageBitmap(shopData.shopAvatar.bmap);
            }else if(shopData.shopImageURL != null){
                MikeUtils.loadImageTo(shopData.shopImageURL, product_shop_icon, null);
            }else if(shopData.shopDomain != null){
                mikeHTTP shopInfoReader = new mikeHTTP(new MikeHTTPInterface(){
                    @Override
                    public void onResponse(String data) {
                        try {
                            JSONObject shopData = new JSONObject(data);
                            // The icon is looked up again from mainView because the response
                            // arrives asynchronously, after onCreateView has returned.
                            ImageView product_shop_icon = (ImageView)mainView.findViewById(R.id.product_shop_icon);
                            MikeUtils.loadImageTo(shopData.getString("avatar"), product_shop_icon, null);
                        } catch (Exception e) {
                            MikeUtils.mikeHandleError(e, "product overview - read shop icon fail");
                        }

                    }
                },(LnwApplication)getActivity().getApplication());
                shopInfoReader.execute(MikeUtils.getNewApiURL(shopData)+"/json/shopinfo");
            }else{
                product_shop_icon.setImageResource(R.drawable.no_image);
            }
            MikeUtils.setClickEffect(product_shop_container);
            product_shop_container.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Go back to a shop or main screen already on the stack, otherwise open the shop
                    int lastKilled = -1;
                    LnwApplication lnwApp = (LnwApplication)getActivity().getApplication();
                    // Scans from the newest stack entry down and stops at the first
                    // ShopViewContainer or MainActivity.
                    for(int i = lnwApp.shopProductStack.size()-1;i>=0;i--){
                        if(lnwApp.shopProductStack.get(i) instanceof ShopViewContainer){
                            lastKilled = i;
                            break;
                        }else if(lnwApp.shopProductStack.get(i) instanceof MainActivity){
                            lastKilled = i;
                            break;
                        }
                    }

                    // When such a screen is found, the base activity's callKill is given the shop
                    // ID instead of a new shop screen being started.
                    if(lastKilled != -1){
                        ((LnwFragmentActivity)getActivity()).baseAct.callKill(shopData.shopID);
                    }else{
                        Intent i = new Intent(getActivity(),ShopViewContainer.class);
                        MikeUtils.setNewResource(ShopData.class.toString(), shopData, i);
                        getActivity().startActivity(i);
                    }
                }

            });

            // The measured height is stored in myHeight before autoSetHeight(false) runs, so the
            // footer base class works with this page's measured size.
            mainView.setTag(0);
            MikeUtils.measureView(mainView);
            myHeight = mainView.getMeasuredHeight();
            autoSetHeight(false);
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "product overview");
        }
        return mainView;
    }
    /**
     * Only refreshes the width used for sizing; views that were already sized keep their sizes
     * until one of the sizing helpers runs again.
     */
    public void setOrientationReset(){
        screenSize = MikeUtils.getScreenSize(getActivity());
    }
    private void setShareOnSize(){
        ImageView product_overview_facebook = (ImageView)mainView.findViewById(R.id.product_overview_facebook);
        ImageView product_overview_twitter = (ImageView)mainView.findViewById(R.id.product_overview_twitter);
        ImageView product_overview_email = (ImageView)mainView.findViewById(R.id.product_overview_email);
        ImageView product_overview_link = (ImageView)mainView.findViewById(R.id.product_overview_link);
        ImageView product_overview_line = (ImageView) mainView.findViewById(R.id.product_overview_line);

        // Integer maths at 5/32 of the width: a 1080 pixel wide screen gives 5400 / 32 = 168
        // pixels per icon.
        int image_size = screenSize.x*5/32;
        MikeUtils.setSize(product_overview_facebook, image_size, image_size);
        MikeUtils.setSize(product_overview_twitter, image_size, image_size);
        MikeUtils.setSize(product_overview_email, image_size, image_size);
        MikeUtils.setSize(product_overview_link, image_size, image_size);
        MikeUtils.setSize(product_overview_line, image_size, image_size);

        MikeUtils.setClickEffect(product_overview_facebook);
        product_overview_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("แชร์ผ่าน Facebook", MyAnalyticAction.share, MyAnalyticCategory.product, getActivity().getApplication());
                // The ProductData2 is rebuilt from productData on each tap, so a link built after
                // a review reload uses the fresh JSON.
                ProductData2 productItem = null;
                try{
                    productItem = new ProductData2(productData.getJSONObject("product"),shopData);
                }catch(Exception e){
                    MikeUtils.mikeHandleError(e, "productoverview - sharing facebook convert json fail");
                }
                String sharingUrl = "http://"+shopData.shopDomain+"/product/"+productItem.productId;
                MikeSocial.shareToFacebook2019(shareDialog, sharingUrl);
            }

        });

        MikeUtils.setClickEffect(product_overview_twitter);
        product_overview_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("แชร์ผ่าน twitter", MyAnalyticAction.share, MyAnalyticCategory.product, getActivity().getApplication());
                ProductData2 productItem = null;
                try{
                    productItem = new ProductData2(productData.getJSONObject("product"),shopData);
                }catch(Exception e){
                    MikeUtils.mikeHandleError(e, "productoverview - sharing facebook convert json fail");
                }
                MikeSocial.shareToSocial(productItem.productName, "http://"+shopData.shopDomain+"/product/"+productItem.productId, v.getContext(), "twitter");
            }

        });
        MikeUtils.setClickEffect(product_overview_email);
        product_overview_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("แชร์ผ่าน Email", MyAnalyticAction.share, MyAnalyticCategory.product, getActivity().getApplication());
                ProductData2 productItem = null;
                try{
                    productItem = new ProductData2(productData.getJSONObject("product"),shopData);
                }catch(Exception e){
                    MikeUtils.mikeHandleError(e, "productoverview - sharing facebook convert json fail");
                }
                MikeSocial.openEmail("", productItem.productName,"http://"+shopData.shopDomain+"/product/"+productItem.productId,getActivity());

            }

        });
        MikeUtils.setClickEffect(product_overview_link);
        product_overview_link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("copy ลิงค์สินค้า", MyAnalyticAction.share, MyAnalyticCategory.product, getActivity().getApplication());
                try {
                    ProductData2 productItem = new ProductData2(productData.getJSONObject("product"),shopData);
                    MikeUtils.copyToClipBoard("http://"+shopData.shopDomain+"/product/"+productItem.productId, getActivity());
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "productoverview - sharing with link fail.");
                }

            }

        });
        MikeUtils.setClickEffect(product_overview_line);
        product_overview_line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("แชร์ผ่าน line", MyAnalyticAction.share, MyAnalyticCategory.product, getActivity().getApplication());
                try {
                    ProductData2 productItem = new ProductData2(productData.getJSONObject("product"),shopData);
                    // The product link is URL-encoded as UTF-8 and put into the query of LINE's
                    // message URL, which an ACTION_VIEW intent opens.
                    String urlEncoded = URLEncoder.encode("http://"+shopData.shopDomain+"/product/"+productItem.productId, "UTF-8");
                    String url_final = "http://line.me/R/msg/text/?" + urlEncoded;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url_final));
                    startActivity(intent);
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "productoverview - sharing with line fail.");
                }

            }

        });

    }
    /**
     * Walks every child of the related row and applies setRelateSize to each.
     */
    private void setRelatesSize(){
        LinearLayout product_relates = (LinearLayout)mainView.findViewById(R.id.product_relates);
        for(int i =0;i<product_relates.getChildCount();i++) {
            setRelateSize(product_relates.getChildAt(i));
        }
    }
    /**
     * Makes a related tile square at 13/64 of the width: a 1080 pixel screen gives 14040 / 64 =
     * 219 pixels.
     */
    private void setRelateSize(View relate_view){
        int image_size = screenSize.x*13/64;
        MikeUtils.setSize(relate_view, image_size, image_size);
    }
    /**
     * Looks the view up anywhere under the group, but ViewGroup.removeView only removes a direct
     * child of that group.
     */
    private void removeView(ViewGroup mainView,int id){
        View v = mainView.findViewById(id);
        mainView.removeView(v);
    }
    /**
     * Computes myHeight only while it is still -1: it takes the laid-out height if that is
     * nonzero, and measures the view when no measured height exists yet; once set, the stored
     * value is returned without checking again.
     */
    public int getHeight() {
        if(myHeight == -1){
            if(mainView.getHeight() != 0){
                myHeight = mainView.getHeight();
            }
            if(mainView.getMeasuredHeight() == 0){
                MikeUtils.measureView(mainView);
                myHeight= mainView.getMeasuredHeight();
            }
        }
        return myHeight;
    }

    /**
     * Drops the product, shop and screen references when the fragment is destroyed, so any use of
     * them after this point must allow for null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        productData = null;
        shopData = null;
        screenSize = null;
    }

    /**
     * Returning to this fragment, for example from the review editor, clears isGone so the star
     * row and openPost work again.
     */
    @Override
    public void onResume() {
        isGone = false;
        super.onResume();
    }
    public void onActivityResult(int requestCode,int resultCode ,Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A login that ends with RESULT_OK goes on to the post; one left without logging in does
        // not, since openPost itself does not check login status.
        if(requestCode ==LnwApplication.requestCodeLoginView){
            if(resultCode ==Activity.RESULT_OK) openPost();
        }else if(requestCode == LnwApplication.requestCodeCommentEdit){
            // A saved review changes the product JSON, so the product is fetched again from the
            // shop API by its ID before the page is rebuilt.
            if(resultCode ==Activity.RESULT_OK){
                try {
                    mikeHTTP getProductSeller = new mikeHTTP(new MikeHTTPInterface(){
                        @Override
                        public void onResponse(String data) {
                            try{
                                JSONObject jobj = new JSONObject(data);
                                ProductView parentView = (ProductView)getActivity();
                                // The host ProductView gets the new JSON as well, so a later
                                // onCreate reading getAllProductData sees the updated product.
                                parentView.setAllProductData(jobj);
                                productData = jobj;
                                mainView = null;
                                // mainView is nulled first so onCreateView skips the cached branch
                                // and rebuilds the whole layout from the fresh productData; detach
                                // and attach make it the fragment's own view, which the pager lays out.
                                getFragmentManager().beginTransaction().detach(ProductOverviewView.this).attach(ProductOverviewView.this).commit();
                            }catch(Exception e){
                                MikeUtils.mikeHandleError(e, "reload product discussion fail");
                            }
                        }
                    },(LnwApplication)getActivity().getApplication());
                    getProductSeller.execute(MikeUtils.getNewApiURL(shopData)+"/json/product/"+productData.getJSONObject("product").getString("id"));
                } catch (Exception e) {
                    MikeUtils.mikeHandleError(e, "productOverview parse json after comment fail");
                }
            }
        }
    }
    /**
     * Opens the review editor for the current product unless isGone is set; it does not set isGone
     * itself.
     */
    private void openPost(){
        if(isGone) return;
        MyAnalyticHelper.doTrack("ให้เรทติ้ง/รีวิวสินค้า", MyAnalyticAction.click, MyAnalyticCategory.product, getActivity().getApplication());
        try {
            JSONObject productItem = productData.getJSONObject("product");
            MikeHub.openCommentEdit(this, shopData,"review_submit",productItem.getString("id"),productItem.getString("name"));
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e, "productOverview parse json before comment fail");
        }
    }

    /**
     * Returns the product ID from the current product JSON, or an empty string when productData is
     * null, as after onDestroy, or when the JSON cannot be parsed.
     */
    public String getProductID(){
        if(productData != null){
            try{
                ProductData2 item = new ProductData2(productData.getJSONObject("product"),shopData);
                return item.productId;
            }catch(Exception e){
                MikeUtils.mikeHandleError(e, "productoverview - sharing facebook convert json fail");

            }
        }
        return "";
    }

}
