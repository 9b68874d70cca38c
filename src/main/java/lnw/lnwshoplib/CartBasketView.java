/*
 * Shows one shop's cart as an activity: loadCartView fetches the cart JSON, builds a row per
 * product, a row per shipping type, the coupon panel and the price summary, then wires the submit
 * button. The edit button switches rows between display and quantity editing. Typed quantities,
 * removals and coupon actions are posted to the shop's JSON endpoints, and each reply either
 * updates the price views in place through updatePriceAfterCommit or reloads the whole cart. The
 * chosen shipping type lives in selectedShip and selectedShipData, which updateShippingView fills
 * and both price methods read, while tempPriceData keeps the last price object so a shipping tap
 * can redraw totals without a request. Submitting posts the shipping type to the checkout endpoint
 * and opens the address page on success, and onDestroy nulls shared fields that several callbacks
 * test to drop replies arriving afterwards.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;
import lnw.lnwshoplib.interfaces.ObjectCall;
import lnw.lnwshoplib.views.CartSumPriceRowView;
import lnw.lnwshoplib.views.CouponRowView;

import mike.utils.CartUtils;
import mike.utils.MikeHub;
import mike.utils.MikeMapView;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartBasketView extends LnwActivity
{
    LnwApplication lnwapp;
    /**
     * Progress dialog shared by the load, quantity and checkout requests; each of those replies
     * dismisses it, and a null value (set by onDestroy) makes them return without touching the
     * views.
     */
    ProgressDialog pd;
    /**
     * Screen size in pixels; its x drives row heights as fractions of width over 577, such as
     * product rows at 114/577 and shipping rows at 80/577 of the width.
     */
    Point scrSize;
    /**
     * Mirrors this for use inside the many anonymous listeners; onDestroy sets it null so late
     * coupon replies can tell the screen is gone.
     */
    CartBasketView self;
    /**
     * totalPriceProducts holds price.product, totalPriceDiscount holds price.beforeshipping, and
     * totalPriceShips is the latter plus the selected shipping price; with beforeshipping 500 and
     * shipping 50 it is 550.
     */
    float totalPriceProducts = 0, totalPriceDiscount = 0, totalPriceShips = 0;
    /**
     * Last price object from a load or a committed change, reused by a shipping-row tap to redraw
     * the summary without contacting the server.
     */
    JSONObject tempPriceData = null;
    /**
     * Discount entries used for the discount row's label; replaced only when a loaded cart carries
     * a discounts key.
     */
    JSONArray discountsData = null;
    ShopData shopData;
    /**
     * Right-hand text of the grand-total row, assigned when insertSummaryPriceData first builds
     * that row; a shipping tap writes the new total to it directly.
     */
    TextView sumShipView = null;
    /**
     * Id of the chosen shipping type, posted as shipping_type on submit. Null means nothing
     * chosen: the edit-done path resets it, and updateShippingView then fills it from the cart's
     * shipping_type_id.
     */
    String selectedShip = null;
    /**
     * JSON of the chosen shipping type; its price is added to beforeshipping in both price methods
     * and counts as 0 when the key is absent.
     */
    JSONObject selectedShipData = null;
    /**
     * Product id of the row whose minus button was tapped last; the confirm dialog and the removal
     * reply both read it, so a newer tap replaces it for both.
     */
    String tmpProductID = null;
    /**
     * Reset to zero by updatePriceAfterCommit after each committed change.
     */
    float changePrice = 0, changeShipPrice = 0;
    /**
     * Set just before the checkout request and cleared when its reply arrives, so submit taps in
     * between send nothing.
     */
    boolean isGoing = false;
    String shipAmountSurname = " \u0e0a\u0e34\u0e49\u0e19 \u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32";
    @Override
    protected void onDestroy() {
        lnwapp = null;
        super.onDestroy();
        self = null;
        scrSize = null;
        shopData = null;
        tmpProductID = null;
        selectedShip = null;
        selectedShipData = null;
        sumShipView = null;
        shipAmountSurname = null;
        pd = null;
        onclickEdit = null;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The result is set to OK up front, so whatever started this screen gets RESULT_OK however
        // it closes.
        setResult(RESULT_OK);

        setContentView(R.layout.cart_basket_view);
        this.lnwapp = (LnwApplication) getApplication();
        self = this;
        this.scrSize = MikeUtils.getScreenSize(self);
        setTitle("\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32");
        changeSubmitButtonColor();
        baseAct.registerKill("cart");
        // Touching empty space moves focus off any quantity editor, which fires its focus-loss
        // submit, and hides the keyboard; the main view then takes focus and handles the event
        // itself.
        self.findViewById(R.id.cart_check_main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearFocuses();
                v.requestFocusFromTouch();
                return v.onTouchEvent(event);
            }
        });
        // The intent must carry ShopData under its class-name key: the name line below calls
        // getShopName without a null test, and every request URL is built from this object.
        shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        if (shopData != null && shopData.shopImageURL != null) {
            ImageView shopImage = self.findViewById(R.id.cart_shop_icon);
            MikeUtils.loadImageTo(shopData.shopImageURL, shopImage, null);
        }
        MikeUtils.setTextView(this, R.id.cart_shop_name, shopData.getShopName());
        loadCartView();
        // The header edit button gets the same listener that loadCartView also gives each product
        // row's gray area.
        View editButton = self.findViewById(R.id.cart_check_edit_button);
        MikeUtils.setClickEffect(editButton);
        editButton.setOnClickListener(onclickEdit);
    }
    /**
     * Toggles edit mode. The edit button's tag picks the branch: "edit" means rows are in display
     * mode and this tap turns editing on; any other tag ends editing and commits typed quantities.
     */
    View.OnClickListener onclickEdit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyAnalyticHelper.doTrack("\u0e41\u0e01\u0e49\u0e44\u0e02\u0e23\u0e32\u0e22\u0e25\u0e30\u0e40\u0e2d\u0e35\u0e22\u0e14\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32", MyAnalyticAction.click,
                    MyAnalyticCategory.cart, getApplication()
            );
            clearFocuses();
            TextView tv = (TextView) self.findViewById(R.id.cart_check_edit_button);
            ViewGroup container = self.findViewById(R.id.cart_check_product_container);
            if (tv.getTag().toString().equals("edit")) {
                // Submit is blocked while editing, so checkout cannot run with uncommitted
                // quantities; it stays blocked until a shipping row is marked again.
                setSubmitButton("black");
                CartUtils.swapEditOrDone(tv, "done");
                for (int x = 0; x < container.getChildCount(); x++) {
                    // Child 0 of each product row is the relative layout holding the image frame,
                    // the texts and both quantity views.
                    ViewGroup con2 = (ViewGroup) container.getChildAt(x);
                    ViewGroup img_rl = (ViewGroup) con2.getChildAt(0);
                    ImageView minusV = img_rl.findViewWithTag("minus");
                    // The minus button is created on the first edit and found by its "minus" tag
                    // afterwards; it needs a view id so the image frame can be placed to its
                    // right.
                    if (minusV == null) {
                        minusV = getMinusView(img_rl.getContext(), img_rl);
                        MikeUtils.setID(minusV);
                    }
                    View imgFrame = img_rl.findViewById(R.id.cart_check_product_image_frame);
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) imgFrame.getLayoutParams();
                    rp.addRule(RelativeLayout.RIGHT_OF, minusV.getId());
                    imgFrame.setLayoutParams(rp);
                    minusV.setVisibility(View.VISIBLE);
                    img_rl.findViewById(R.id.cart_check_product_texts);
                    TextView t1 = (TextView) img_rl.findViewById(R.id.cart_check_product_quantity);
                    EditText t2 = (EditText) img_rl.findViewById(R.id.cart_check_product_quantity2);
                    // The editor starts empty with the current count as hint, so "x 3" gives hint
                    // "3"; only a typed value leads to a request.
                    t2.setHint(t1.getText().toString().replace("x ", ""));
                    t2.setText("");
                    t2.setVisibility(View.VISIBLE);
                    t1.setVisibility(View.GONE);
                    // On focus gain the editor records a baseline quantity as its tag; on focus
                    // loss it submits only when the text is non-empty and differs from that tag,
                    // so retyping 3 over a baseline of 3 sends nothing while 5 does.
                    t2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            // Drops focus events that arrive after onDestroy cleared lnwapp.
                            if (lnwapp == null) return;
                            // Three parents up is expected to be the product row, whose tag is the
                            // product id and which holds the image carrying the row's JSON.
                            ViewGroup con = (ViewGroup) v.getParent().getParent().getParent();
                            if (!hasFocus) {
                                EditText qt = (EditText) v;
                                ImageView img = (ImageView) con.findViewById(R.id.cart_check_product_image);
                                if (img.getTag() != null && !qt.getText().toString().equals("") &&
                                        !qt.getText().toString().equals(qt.getTag())) {
                                    submitProductChangeAmount(con);
                                }
                            } else {
                                // Marks that an editor has had focus so clearFocuses acts on later
                                // taps.
                                isFocused = true;
                                ((EditText) v).setCursorVisible(true);
                                // A tag already present is kept, so the baseline is the quantity
                                // recorded at the first focus or reset by the no-stock alert.
                                if (v.getTag() == null)
                                    setTagForEditAmount(con, v);
                            }
                        }
                    });
                }
            } else {
                // Leaving edit mode hides the minus buttons, swaps the editors back for the
                // quantity labels and submits any value still typed, which covers an editor that
                // never lost focus.
                CartUtils.swapEditOrDone(tv, "edit");
                for (int x = 0; x < container.getChildCount(); x++) {
                    View con2 = container.getChildAt(x);
                    RelativeLayout rl = (RelativeLayout) ((ViewGroup) con2).getChildAt(0);
                    ImageView minusV = (ImageView) rl.findViewWithTag("minus");
                    if (minusV != null)
                        minusV.setVisibility(View.GONE);
                    TextView tv2 = (TextView) rl.findViewById(R.id.cart_check_product_quantity);
                    EditText et = (EditText) rl.findViewById(R.id.cart_check_product_quantity2);
                    et.setVisibility(View.INVISIBLE);
                    tv2.setVisibility(View.VISIBLE);
                    if (!et.getText().toString().equals("")) {
                        submitProductChangeAmount((ViewGroup) rl.getParent());
                    }
                }
                // The shipping choice is dropped and the list hidden; the fresh cart reply below
                // rebuilds the list.
                if (selectedShip != null) {
                    selectedShip = null;
                    selectedShipData = null;
                }
                ViewGroup con = self.findViewById(R.id.cart_check_shipping_container);
                for (int i = 0; i < con.getChildCount(); i++) {
                    con.setVisibility(View.GONE);
                }
                // Submit stays blocked after editing: the refresh calls updateShippingView with
                // isLoading false, which refills selectedShip from the server but marks no row, so
                // the user must tap a shipping type to unblock it.
                setSubmitButton("black");
                // Every request URL here is the shop's API base, an endpoint path and the query
                // from MikeUtils.getCookieWithTime.
                new mikeHTTP(new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String body) {
                        if (body != null) {
                            try {
                                JSONObject jsonObject = MikeUtils.mikeReadJson(body, self, true);
                                // An error reply stops here and leaves the shipping list hidden.
                                if (MikeUtils.checkJsonError(jsonObject))
                                    return;

                                updateShippingView(jsonObject, false);
                            } catch (Exception ign) {
                                MikeUtils.mikeHandleError(ign, "cart basket refresh shipping view fail");
                            }
                        }
                    }
                }, (LnwApplication) getApplication()).execute(MikeUtils.getNewApiURL(shopData) +
                        "/json/cart?" + MikeUtils.getCookieWithTime(lnwapp));
            }
        }
    };
    /**
     * Posts one row's typed quantity to cart_set_product with the row tag as product_id. A value
     * parsed as 0 or less shows an alert, clears the editor and sends nothing, so "0" or "-2"
     * never reaches the server. On success the reply's cart updates the header count, the row's
     * quantity label, hint and line amount, and the summary through updatePriceAfterCommit.
     */
    private void submitProductChangeAmount(ViewGroup itemView)
    {
        EditText qtE = (EditText) itemView.findViewById(R.id.cart_check_product_quantity2);
        if (Double.valueOf(qtE.getText().toString()) <= 0) {
            AlertDialog dialog = new AlertDialog.Builder(self)
                    .setTitle("\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e44\u0e21\u0e48\u0e16\u0e39\u0e01\u0e15\u0e49\u0e2d\u0e07 (0)")
                    .setMessage("\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e15\u0e49\u0e2d\u0e07\u0e21\u0e32\u0e01\u0e01\u0e27\u0e48\u0e32 0 \u0e0a\u0e34\u0e49\u0e19")
                    .setPositiveButton("\u0e15\u0e01\u0e25\u0e07", null)
                    .create();
            MikeUtils.showAlert(dialog);
            qtE.setText("");
            return;
        }
        // pd is expected to exist already from loadCartView; any dialog still showing is dismissed
        // before this request's own is shown.
        if (pd.isShowing()) pd.dismiss();
        pd = MikeUtils.getProgressDialog(self, "refreshing price");
        List<Pair<String, String>> postParams = new ArrayList<>();
        postParams.add(new Pair<String, String>("product_id", itemView.getTag().toString()));
        postParams.add(new Pair<String, String>("quantity", qtE.getText().toString()));
        // The editor is emptied before the request so a later focus loss or leaving edit mode does
        // not post the same value again, since both only submit non-empty text.
        qtE.setText("");
        new mikeHTTP(postParams, new MikeHTTPInterface() {
            @Override
            public void onResponse(String body) {
                // A null pd means onDestroy ran, so the reply is ignored.
                if (pd != null) {
                    pd.dismiss();
                    if (body != null) {
                        try {
                            JSONObject jsonObject = MikeUtils.mikeReadJson(body, self, false);
                            int e = jsonObject.getInt("error");
                            // A non-zero error shows an alert: the NOSTOCK key gets its own
                            // message and any other key is shown as received.
                            if (e != 0) {
                                String ek = jsonObject.getString("error_key");
                                if (ek == null)
                                    ek = "null";
                                else if (ek.equals("NOSTOCK"))
                                    ek = "\u0e40\u0e2b\u0e25\u0e37\u0e2d\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e44\u0e21\u0e48\u0e40\u0e1e\u0e35\u0e22\u0e07\u0e1e\u0e2d\n\u0e01\u0e23\u0e38\u0e13\u0e32\u0e23\u0e30\u0e1a\u0e38\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e43\u0e2b\u0e21\u0e48\u0e2d\u0e35\u0e01\u0e04\u0e23\u0e49\u0e07\u0e04\u0e48\u0e30";
                                AlertDialog dialog = new AlertDialog.Builder(self)
                                        .setTitle("\u0e1b\u0e23\u0e34\u0e21\u0e32\u0e13\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e1c\u0e34\u0e14\u0e1e\u0e25\u0e32\u0e14 :")
                                        .setMessage(ek)
                                        .setPositiveButton("OK",  new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // After the alert the editor's baseline is re-read
                                                // from the JSON stored on the row image at load time
                                                // and the editor is emptied, so the user can type a
                                                // new amount.
                                                EditText qtET = (EditText) itemView.findViewById(R.id.cart_check_product_quantity2);
                                                setTagForEditAmount(itemView, qtET);
                                                qtET.setText("");
                                            }
                                        })
                                        .create();
                                MikeUtils.showAlert(dialog);
                                return;
                            }
                            JSONObject cart = jsonObject.getJSONObject("cart");
                            // The header becomes the shop name followed by the cart's total
                            // quantity in parentheses, such as a name followed by (4).
                            MikeUtils.setTextView(self, R.id.cart_shop_name, shopData.getShopName() + " (" + cart.getString("quantity") + ")");
                            TextView tv1 = (TextView) itemView.findViewById(R.id.cart_check_product_quantity);
                            TextView tv2 = (TextView) itemView.findViewById(R.id.cart_check_product_quantity2);
                            // The reply's products object is keyed by product id, the same value
                            // held as the row tag.
                            JSONObject product = jsonObject.getJSONObject("cart").getJSONObject("products")
                                    .getJSONObject(itemView.getTag().toString());
                            tv1.setText("x " + product.getString("quantity"));
                            tv2.setHint(tv1.getText());
                            double amount = product.getDouble("amount");
                            MikeUtils.setTextView(itemView, R.id.cart_check_product_amount, MikeUtils.getCurrencyString("" + amount) + MikeUtils.bahtStr);
                            updatePriceAfterCommit(jsonObject);
                        } catch (Exception mjEx) {
                            MikeUtils.mikeHandleError(mjEx, "cart basket : set new product quantity fail");
                        }
                    }
                }
            }
        }).execute(MikeUtils.getNewApiURL(shopData) +
                "/json/cart_set_product?" + MikeUtils.getCookieWithTime(lnwapp));
    }

    /**
     * Turned on when a quantity editor gains focus or the coupon code button is tapped;
     * clearFocuses does nothing while it is false.
     */
    boolean isFocused = false;
    /**
     * Asks the main view for focus, which takes focus from an editor and so fires that editor's
     * focus-loss submit; then clears whatever view holds focus, hides its cursor if it is an
     * editor, and closes the keyboard for its window.
     */
    private void clearFocuses()
    {
        View con = self.findViewById(R.id.cart_check_main);
        if (con != null && isFocused) {
            con.requestFocus();
            View c_f = getCurrentFocus();
            c_f.clearFocus();
            if (c_f instanceof EditText) ((EditText) c_f).setCursorVisible(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(c_f.getWindowToken(), 0);
        }
    }
    /**
     * Copies the quantity from the product JSON stored on the row image into the editor's tag,
     * which the focus listener compares against typed text. Without image JSON the tag is left
     * unchanged; a missing quantity key is reported through mikeHandleError.
     */
    private void setTagForEditAmount(final View itemView, View editView)
    {
        ImageView img = (ImageView) itemView.findViewById(R.id.cart_check_product_image);
        if (img.getTag() != null) {
            JSONObject imgData = (JSONObject) img.getTag();
            try {
                editView.setTag(imgData.getString("quantity"));
            } catch (Exception pe) {
                MikeUtils.mikeHandleError(pe, "cart basket : set edittext tag");
            }
        }
    }
    /**
     * Applies LnwApplication.yourAppBarColor to the submit button only when that colour is set.
     */
    private void changeSubmitButtonColor()
    {
        View submitButton = self.findViewById(R.id.cart_check_submit);
        if (LnwApplication.yourAppBarColor != null)
            submitButton.setBackgroundColor(LnwApplication.yourAppBarColor.barColor);
    }
    /**
     * Blocks or unblocks submit: "blue" makes it clickable and "black" not, and each writes that
     * word as the background view's tag, which the submit handler checks before checking out. Any
     * other word changes nothing.
     */
    private void setSubmitButton(String color) {
        View submitButton = self.findViewById(R.id.cart_check_submit);
        ImageView submitView = submitButton.findViewById(R.id.cart_check_submit_bg);
        TextView submitTextView = submitButton.findViewById(R.id.cart_check_submit_text);
        if (color.equals("blue")) {
            submitButton.setClickable(true);
            submitView.setTag("blue");
        } else if (color.equals("black")) {
            submitButton.setClickable(false);
            submitView.setTag("black");
        }
    }
    /**
     * Rebuilds the screen from a fresh GET of the cart: clears product rows, shows a progress
     * dialog, and on reply builds product rows, the shipping list, the submit handler, the coupon
     * panel and the price summary, in that order. An error reply shows a toast and closes the
     * screen. It runs again after an OK login result and after coupon requests that
     * handleFailCoupon does not reject.
     */
    private void loadCartView() {
        ViewGroup productContainer = self.findViewById(R.id.cart_check_product_container);
        productContainer.removeAllViews();
        pd = MikeUtils.getProgressDialog(this, "loading basket...");
        final String url = MikeUtils.getNewApiURL(shopData) + "/json/cart?" + MikeUtils.getCookieWithTime(lnwapp);
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String body) {
                // pd is null only after onDestroy, so late replies are dropped.
                if (pd != null) {
                    pd.dismiss();
                    try {
                        JSONObject jsonObject = MikeUtils.mikeReadJson(body, self, true);
                        if (MikeUtils.checkJsonError(jsonObject)) {
                            Toast.makeText(lnwapp, "Some error occur please try again later", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        JSONObject cart = jsonObject.getJSONObject("cart");
                        // An empty cart shows an alert that closes the screen on dismiss; building
                        // still continues below while it shows.
                        if (cart.getInt("quantity") == 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(self)
                                    .setTitle("\u0e44\u0e21\u0e48\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e08\u0e31\u0e14\u0e01\u0e32\u0e23\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32\u0e44\u0e14\u0e49")
                                    .setMessage("\u0e44\u0e21\u0e48\u0e21\u0e35\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e43\u0e19\u0e15\u0e30\u0e01\u0e23\u0e49\u0e32")
                                    .create();
                            MikeUtils.showAlert(alertDialog, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                        MikeUtils.setTextView(self, R.id.cart_shop_name,
                                shopData.getShopName() + " (" + cart.getString("quantity") + ")");
                        ViewGroup cartProductContainer = (ViewGroup) self.findViewById(R.id.cart_check_product_container);
                        // Only a products object is walked; any other type leaves the list empty,
                        // and entries that are not objects are skipped.
                        if (cart.get("products") instanceof JSONObject) {
                            JSONObject products = cart.getJSONObject("products");
                            Iterator<String> pKeys = products.keys();
                            while (pKeys.hasNext()) {
                                String pId = pKeys.next();
                                if (products.get(pId) instanceof JSONObject) {
                                    final JSONObject productData = products.getJSONObject(pId);
                                    final View productView = getLayoutInflater().inflate(R.layout.cart_check_product_row, null);
                                    cartProductContainer.addView(productView);
                                    // Row height scales with screen width: on a 1080 px wide
                                    // screen it is 1080*114/577 = 213 px.
                                    MikeUtils.setSize(productView, MikeUtils.defaultValue, scrSize.x*114/577);
                                    final ImageView productImageView = productView.findViewById(R.id.cart_check_product_image);
                                    String imageURL = productData.getString("image");
                                    // The image waits for the frame's first layout with a non-zero
                                    // width, then loads once and removes its listener; a missing
                                    // URL, including the text "null", shows the no_image drawable.
                                    if (imageURL != null && !imageURL.equals("null")) {
                                        final ViewGroup piFrame = (ViewGroup) productView.findViewById(R.id.cart_check_product_image_frame);
                                        piFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                int w0 = piFrame.getWidth();
                                                if (w0 > 0) {
                                                    try {
                                                        ImageView productImageView = productView.findViewById(R.id.cart_check_product_image);
                                                        MikeUtils.loadImageTo(productData.getString("image"), productImageView, new RequestListener() {
                                                            // Both callbacks return false, so Glide still
                                                            // applies its default handling of the failure or the
                                                            // loaded image.
                                                            @Override
                                                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                                                return false;
                                                            }

                                                            @Override
                                                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                                                View rowView = getLayoutInflater().inflate(R.layout.cart_check_product_row, null);
                                                                View imgFrame = rowView.findViewById(R.id.cart_check_product_image_frame);
                                                                imgFrame.postInvalidate();
                                                                return false;
                                                            }
                                                        });
                                                    } catch (JSONException e0) {
                                                        e0.printStackTrace();
                                                    }
                                                    MikeUtils.removeOnGlobalLayoutListener(piFrame, this);
                                                }
                                            }
                                        });
                                    } else {
                                        productImageView.setImageResource(R.drawable.no_image);
                                    }
                                    MikeUtils.setTextView(productView, R.id.cart_check_product_name, productData.getString("name"));
                                    MikeUtils.setTextView(productView, R.id.cart_check_product_price,
                                            MikeUtils.getCurrencyString(productData.getString("price")) + " " + MikeUtils.bahtStr + "/\u0e0a\u0e34\u0e49\u0e19");
                                    MikeUtils.setTextView(productView, R.id.cart_check_product_quantity, "x " + productData.getString("quantity"));
                                    MikeUtils.setTextView(productView, R.id.cart_check_product_amount,
                                            MikeUtils.getCurrencyString(productData.getString("amount")) + MikeUtils.bahtStr);
                                    // The row tag is the product id, used as product_id in
                                    // quantity requests and to find the row on removal; the image
                                    // tag keeps the whole product JSON for opening the product and
                                    // for quantity baselines.
                                    productView.setTag(productData.getString("id"));
                                    productImageView.setTag(productData);
                                    // Opens the product page from the JSON held as the tapped
                                    // view's tag; any failure is reported through mikeHandleError.
                                    View.OnClickListener click = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                JSONObject pd = (JSONObject) v.getTag();
                                                ProductData2 product = new ProductData2(pd, shopData);
                                                MikeHub.openProduct(self, product);
                                            } catch (Exception jEx) {
                                                MikeUtils.mikeHandleError(jEx, "cart basket : open product fail");
                                            }
                                        }
                                    };
                                    productImageView.setOnClickListener(click);
                                    TextView nameV = productView.findViewById(R.id.cart_check_product_name);
                                    nameV.setOnClickListener(click);
                                    View grayV = productView.findViewById(R.id.cart_check_gray);
                                    // The row's gray area toggles edit mode like the header
                                    // button.
                                    grayV.setOnClickListener(onclickEdit);
                                }
                            }
                        }
                        // isLoading true lets the server's current shipping type be marked
                        // selected and unblock submit.
                        updateShippingView(jsonObject, true);
                        View submitButton = self.findViewById(R.id.cart_check_submit);
                        MikeUtils.setClickEffect(submitButton);
                        submitButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clearFocuses();
                                View itemView = v.findViewById(R.id.cart_check_submit_bg);
                                // A black tag means no shipping type is marked or editing is on,
                                // so a toast is shown instead of a checkout.
                                if (itemView != null && itemView.getTag() != null &&
                                        itemView.getTag().toString().equals("black")) {
                                    Toast.makeText(self,
                                            "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e40\u0e25\u0e37\u0e2d\u0e01\u0e27\u0e34\u0e18\u0e35\u0e01\u0e32\u0e23\u0e08\u0e31\u0e14\u0e2a\u0e48\u0e07 \u0e2b\u0e23\u0e37\u0e2d \u0e22\u0e37\u0e19\u0e22\u0e31\u0e19\u0e01\u0e32\u0e23\u0e41\u0e01\u0e49\u0e44\u0e02\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // isGoing stops a second checkout while one is in flight; a
                                // logged-out user goes to the login page instead, and
                                // onActivityResult reloads the cart on an OK login result.
                                if (!isGoing) {
                                    if (lnwapp.loginStatus) {
                                        pd = MikeUtils.getProgressDialog(self, "submiting shipping type...");
                                        List<Pair<String, String>> postParams = new ArrayList<>();
                                        postParams.add(new Pair<String, String>("shipping_type", selectedShip));
                                        isGoing = true;
                                        new mikeHTTP(postParams, new MikeHTTPInterface() {
                                            @Override
                                            public void onResponse(String body) {
                                                isGoing = false;
                                                if (pd != null) {
                                                    pd.dismiss();
                                                    if (body != null) {
                                                        try {
                                                            JSONObject jsonObject = MikeUtils.mikeReadJson(body, self, true);
                                                            int e = jsonObject.getInt("error");
                                                            // Only error 0 opens the address page; other errors
                                                            // go to checkJsonError and, if it does not handle
                                                            // them, are reported with the reply body.
                                                            if (e == 0) {
                                                                openCartAddressPage();
                                                            } else {
                                                                if (MikeUtils.checkJsonError(jsonObject))
                                                                    return;

                                                                MikeUtils.mikeHandleError(null, "submit cart basket error " + body);
                                                            }
                                                        } catch (Exception mjEx) {
                                                            MikeUtils.mikeHandleError(mjEx, "submit cart basket error " + body);
                                                        }
                                                    }
                                                }
                                            }
                                        }).execute(MikeUtils.getNewApiURL(shopData) +
                                                "/json/cart_checkout?" + MikeUtils.getCookieWithTime(lnwapp));
                                    } else {
                                        MikeHub.openLoginPage(self);
                                    }
                                }
                            }
                        });
                        View couponView = findViewById(R.id.cart_coupon);
                        // The coupon panel shows only when the reply's coupon_enabled is 1.
                        if (jsonObject.getInt("coupon_enabled") == 1) {
                            couponView.setVisibility(View.VISIBLE);
                            setCouponView(couponView, cart);
                        } else {
                            couponView.setVisibility(View.GONE);
                        }
                        // The price object is kept in tempPriceData before updatePriceView draws
                        // the summary, since shipping taps reuse it later.
                        JSONObject priceData = cart.getJSONObject("price");
                        tempPriceData = priceData;
                        if (cart.has("discounts")) {
                            discountsData = cart.getJSONArray("discounts");
                        }
                        updatePriceView(priceData);
                    } catch (Exception ex) {
                        MikeUtils.mikeHandleError(ex, "check basket view : read cart view fail " + body);
                    }
                }
            }
        }, lnwapp).execute(url);
    }

    /**
     * Fills the coupon panel from the cart. With a coupons object, its first entry is shown in the
     * coupon row with remove visible and select hidden; otherwise the default state hides the
     * remove button and row and shows select. It also wires the code, select and remove buttons,
     * whose requests all reply into reloadAfterLoad.
     */
    private void setCouponView(View couponView, final JSONObject cart) throws JSONException {
        final Button couponRemove = couponView.findViewById(R.id.coupon_remove);
        final Button couponUseCode = couponView.findViewById(R.id.coupon_use_code);
        final Button couponSelect = couponView.findViewById(R.id.coupon_select);
        final EditText couponCode = couponView.findViewById(R.id.coupon_code);
        final CouponRowView couponRow = couponView.findViewById(R.id.coupon_view);
        if (cart.get("coupons") instanceof JSONObject) {
            couponRemove.setVisibility(View.VISIBLE);
            couponRow.setVisibility(View.VISIBLE);
            couponSelect.setVisibility(View.GONE);
            JSONObject couponsObj = cart.getJSONObject("coupons");
            Iterator<String> couponsKeysItr = couponsObj.keys();
            JSONObject couponData = null;
            // Only the first key of coupons is shown, and only when its value is an object.
            if (couponsKeysItr.hasNext()) {
                String couponsKey = couponsKeysItr.next();
                if (couponsObj.get(couponsKey) instanceof JSONObject) {
                    couponData = couponsObj.getJSONObject(couponsKey);
                }
            }
            if (couponData != null) {
                // The row's first callback, given a JSON object, opens the coupon picker with the
                // cart's mycoupons; the second, given a string, opens it as a URI in a viewing
                // activity.
                couponRow.readData(couponData, new ObjectCall() {
                    @Override
                    public void CallBack(Object o) {
                        if(o instanceof JSONObject) {
                            try {
                                Intent intent = new Intent(CartBasketView.this, CartSelectCouponView.class);
                                intent.putExtra("mycoupons", cart.get("mycoupons").toString());
                                startActivityForResult(intent, LnwApplication.requestCodeCouponView);
                            } catch (Exception e) {
                                Log.d("myapp", "parse json fail on open select coupon");
                            }
                        }
                    }
                }, new ObjectCall() {
                    @Override
                    public void CallBack(Object o) {
                        if(o instanceof String){
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse((String) o));
                            startActivity(i);
                        }
                    }
                });
            } else {
                showDefaultCouponView(couponRemove, couponSelect, couponRow);
            }
        } else {
            showDefaultCouponView(couponRemove, couponSelect, couponRow);
        }
        couponUseCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isFocused is forced on so clearFocuses always runs here, taking focus away and
                // closing the keyboard before the code is read.
                isFocused = true;
                clearFocuses();

                // The code is read and posted one second after the tap; an empty field shows a
                // toast and sends nothing.
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (couponCode.getText() == null || couponCode.getText().length() == 0) {
                            Toast.makeText(CartBasketView.this, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e01\u0e23\u0e2d\u0e01\u0e23\u0e2b\u0e31\u0e2a\u0e04\u0e39\u0e1b\u0e2d\u0e07", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        List <Pair <String, String>> params = new ArrayList <>();
                        params.add(new Pair <>("code", couponCode.getText().toString()));
                        new mikeHTTP(params, reloadAfterLoad).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_set_coupon_code?" + MikeUtils.getCookieWithTime(lnwapp));

                    }
                }, 1000);
            }
        });
        // Opens the coupon picker with the cart's mycoupons JSON; its choice comes back through
        // onActivityResult under requestCodeCouponView.
        couponSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(CartBasketView.this, CartSelectCouponView.class);
                    intent.putExtra("mycoupons", cart.get("mycoupons").toString());
                    startActivityForResult(intent, LnwApplication.requestCodeCouponView);
                } catch (Exception e) {
                    Log.d("myapp", "unable to read cart-mycoupons");
                }
            }
        });
        couponRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (couponRow.getTag() == null) return; //ignore action if json null
                // Removes the coupon held in the row's tag and clears the typed code; coupon JSON
                // that cannot be read is only logged.
                JSONObject coupon = (JSONObject) couponRow.getTag();
                try {
                    doRemoveCoupon(coupon);
                    couponCode.setText("");
                } catch (JSONException e) {
                    Log.d("myapp", "remove coupon fail coupon data not correct");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes a coupon by code when its code is a real value and by id otherwise. For
     * {"code":null,"id":"7"} the code is JSON null, so id 7 goes to cart_remove_coupon_id. A
     * coupon without a code key throws from getString, which the remove button's handler catches
     * and logs.
     */
    private void doRemoveCoupon(JSONObject coupon) throws JSONException {
        if(coupon == null) return;
        if(coupon.getString("code") != null && !coupon.isNull("code")) {
            List<Pair<String, String>> postParams = new ArrayList<>();
            try {
                postParams.add(new Pair<>("code", coupon.getString("code")));
                new mikeHTTP(postParams, reloadAfterLoad).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_remove_coupon_code?" + MikeUtils.getCookieWithTime(lnwapp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            List<Pair<String, String>> postParams = new ArrayList<>();
            try {
                postParams.add(new Pair<>("id", coupon.getString("id")));
                new mikeHTTP(postParams, reloadAfterLoad).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_remove_coupon_id?" + MikeUtils.getCookieWithTime(lnwapp));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shared by every coupon request. It shows a retry alert on error 1 and otherwise reloads the
     * cart. A body that is not JSON is only logged; a failed request (null body), or a reply after
     * onDestroy cleared self, is dropped.
     */
    final MikeHTTPInterface reloadAfterLoad = new MikeHTTPInterface() {
        @Override
        public void onResponse(String body) {
            if (body == null || self == null) return;
            try {
                JSONObject response = new JSONObject(body);
                if(!handleFailCoupon(response))
                    loadCartView();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true, after showing a try-again alert, only when the reply's error is 1; callers
     * then skip the reload. Any other error value returns false so the cart reloads, and a reply
     * without an error key throws JSONException to the caller.
     */
    private boolean handleFailCoupon(JSONObject response) throws JSONException {
        if(response !=null && response instanceof JSONObject && response.getInt("error") == 1){

            new AlertDialog.Builder(this)
                    .setMessage(R.string.try_again)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();

            return true;
        }
        return false;
    }

    /**
     * Default coupon state: no coupon row or remove button, only the select button.
     */
    private void showDefaultCouponView(Button couponRemove, Button couponSelect, CouponRowView couponRow) {
        couponRemove.setVisibility(View.GONE);
        couponRow.setVisibility(View.GONE);
        couponSelect.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the minus button inside a row's relative layout: a square of 25 dp converted to
     * pixels, centred vertically, with top, right and bottom margins of 8/25 of that size, so a 50
     * px square gets 16 px margins.
     */
    private ImageView getMinusView(Context context, ViewGroup container) {
        int h = MikeUtils.convertDip2Pixels(context,25);
        ImageView imgV0 = new ImageView(context);
        imgV0.setImageResource(R.drawable.cart_minus);
        container.addView(imgV0);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.width = h; rp.height = h;
        rp.addRule(RelativeLayout.CENTER_VERTICAL);
        int lm = h*8/25;
        rp.setMargins(0, lm, lm, lm);
        imgV0.setLayoutParams(rp);
        imgV0.setTag("minus");
        imgV0.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        MikeUtils.setClickEffect(imgV0);
        imgV0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFocuses();
                final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The minus button sits in the row's relative layout, so two parents up is the row
                // carrying the product id tag.
                View iv_rl_lv = (View) view.getParent().getParent();
                if (iv_rl_lv.getTag() != null) tmpProductID = iv_rl_lv.getTag().toString();
                // Both dialog buttons share this listener; only the positive one posts the
                // removal.
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            List<Pair<String, String>> postParams = new ArrayList<>();
                            postParams.add(new Pair<String, String>("product_id", tmpProductID));
                            new mikeHTTP(postParams, new MikeHTTPInterface() {
                                @Override
                                public void onResponse(String body) {
                                    if (body != null) {
                                        try {
                                            JSONObject jsonObject = MikeUtils.mikeReadJson(body, self, false);
                                            int r = jsonObject.getInt("error");
                                            // On error 0 the row found by the stored id is removed
                                            // and prices are redrawn from the reply; removing the
                                            // last row closes the screen.
                                            if (r == 0) {
                                                ViewGroup cartProductContainer = (ViewGroup) self.findViewById(R.id.cart_check_product_container);
                                                View rl_view = cartProductContainer.findViewWithTag(tmpProductID);
                                                cartProductContainer.removeView(rl_view);
                                                updatePriceAfterCommit(jsonObject);
                                                int pCount = cartProductContainer.getChildCount();
                                                if (pCount <= 0) finish();
                                            } else {
                                                // Other error values show a toast and report the
                                                // reply body.
                                                Toast.makeText(self, "remove product fail", Toast.LENGTH_SHORT).show();
                                                MikeUtils.mikeHandleError(null, "cart basket : remove product fail " + body);
                                            }
                                        } catch (Exception mjEx) {
                                            MikeUtils.mikeHandleError(mjEx, "cart basket : remove product fail");
                                        }
                                    }
                                }
                            }).execute(MikeUtils.getNewApiURL(shopData) +
                                    "/json/cart_remove_product?" + MikeUtils.getCookieWithTime(lnwapp));
                        }
                    }
                };
                builder.setMessage("\u0e04\u0e38\u0e13\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e25\u0e1a\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e43\u0e0a\u0e48\u0e2b\u0e23\u0e37\u0e2d\u0e44\u0e21\u0e48")
                .setPositiveButton("\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", click)
                .setNegativeButton("\u0e44\u0e21\u0e48\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23", click)
                .show();
            }
        });
        return imgV0;
    }

    /**
     * Applies a mutation reply's cart: stores its price object, resets the change fields, updates
     * the header count and redraws the prices.
     */
    private void updatePriceAfterCommit(JSONObject jsonObject) throws JSONException
    {
        JSONObject cart = jsonObject.getJSONObject("cart");
        JSONObject priceData = cart.getJSONObject("price");
        tempPriceData = priceData;
        changePrice = 0;
        changeShipPrice = 0;
        MikeUtils.setTextView(self, R.id.cart_shop_name, shopData.getShopName() + " (" + cart.getString("quantity") + ")");
        updatePriceView(priceData);
    }
    /**
     * Parses product and beforeshipping as floats, so both must be numeric strings, then adds the
     * selected shipping price: with beforeshipping 1100 and shipping 60, totalPriceShips is 1160.
     * The product row in the first container is built once and found by tag afterwards;
     * insertSummaryPriceData then redraws the second container.
     */
    private void updatePriceView(JSONObject priceData) throws JSONException
    {
        totalPriceProducts = Float.valueOf(priceData.getString("product"));
        totalPriceDiscount = Float.valueOf(priceData.getString("beforeshipping"));
        double shPrice = 0;
        if (selectedShipData != null && selectedShipData.has("price"))
            shPrice = selectedShipData.getDouble("price");
        totalPriceShips = (float) (totalPriceDiscount + shPrice);
        ViewGroup sum_price_con1 = self.findViewById(R.id.cart_check_sum_container1);
        if (!priceData.isNull("product")) {
            View price_product_con = sum_price_con1.findViewWithTag("price_product");
            if (price_product_con == null) {
                MikeMapView.setCartPriceView(sum_price_con1, false, 0, "\u0e23\u0e32\u0e04\u0e32\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14",
                        MikeUtils.getCurrencyString(priceData.getString("product")), getLayoutInflater())
                        .setTag("price_product");
            } else {
                TextView tv = price_product_con.findViewById(R.id.cart_check_price_right);
                tv.setText(MikeUtils.getCurrencyString(priceData.getString("product")) + MikeUtils.bahtStr);
            }
        }
        insertSummaryPriceData(priceData, discountsData);
    }
    /**
     * Builds each summary row once and finds it by tag on later calls, so the rows keep the order
     * title, products, shipping, discount, total, and each call only changes their text and
     * visibility.
     */
    private void insertSummaryPriceData(JSONObject priceData, JSONArray discountData) throws JSONException
    {
        if (!priceData.isNull("shipping"))
            MikeUtils.getCurrencyString("" + totalPriceShips);
        LinearLayout sum_price_con2 = self.findViewById(R.id.cart_check_sum_container2);
        View sum_title = sum_price_con2.findViewWithTag("sum_title");
        if (sum_title == null) {
            sum_title = new TextView(this);
            ((TextView) sum_title).setText("\u0e2a\u0e23\u0e38\u0e1b\u0e23\u0e32\u0e22\u0e01\u0e32\u0e23\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d");
            sum_price_con2.addView(sum_title);
            LinearLayout.LayoutParams tvlp = (LinearLayout.LayoutParams) sum_title.getLayoutParams();
            tvlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            tvlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            int p = MikeUtils.dpToPx(8, sum_title.getContext());
            sum_title.setLayoutParams(tvlp);
            ((TextView) sum_title).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) sum_title).setPadding(p * 2, p * 3, p, p);
            sum_title.setTag("sum_title");
            sum_title.setBackgroundColor(getResources().getColor(R.color.white));
            ((TextView) sum_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        }
        View sum_price_product = sum_price_con2.findViewWithTag("sum_product");
        if (sum_price_product == null) {
            sum_price_product = new CartSumPriceRowView(this);
            sum_price_con2.addView(sum_price_product);
            sum_price_product.setTag("sum_product");
        }
        if (priceData.has("product")) {
            sum_price_product.setVisibility(View.VISIBLE);
            ((CartSumPriceRowView) sum_price_product).readData("\u0e23\u0e32\u0e04\u0e32\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14",
                    MikeUtils.getCurrencyString(priceData.getString("product")) + MikeUtils.bahtStr,false);
        } else {
            sum_price_product.setVisibility(View.GONE);
        }
        // shPrice stays 0 when no shipping type is selected, so the total is then beforeshipping
        // alone.
        double shPrice = 0;
        View sum_price_shipping = sum_price_con2.findViewWithTag("sum_shipping");
        if (sum_price_shipping == null) {
            sum_price_shipping = new CartSumPriceRowView(this);
            sum_price_con2.addView(sum_price_shipping);
            sum_price_shipping.setTag("sum_shipping");
        }
        // The shipping row shows only once a type is selected, priced from selectedShipData, or 0
        // when that has no price.
        if (selectedShip != null) {
            if (selectedShipData != null && selectedShipData.has("price"))
                shPrice = selectedShipData.getDouble("price");
            sum_price_shipping.setVisibility(View.VISIBLE);
            ((CartSumPriceRowView) sum_price_shipping).readData("\u0e04\u0e48\u0e32\u0e08\u0e31\u0e14\u0e2a\u0e48\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32",
                    MikeUtils.getCurrencyString("" + shPrice) + MikeUtils.bahtStr, false);
        } else {
            sum_price_shipping.setVisibility(View.GONE);
        }
        View sum_price_discount = sum_price_con2.findViewWithTag("sum_discount");
        if (sum_price_discount == null) {
            sum_price_discount = new CartSumPriceRowView(this);
            sum_price_con2.addView(sum_price_discount);
            sum_price_discount.setTag("sum_discount");
        }
        // The discount row shows when discount is present and non-zero, labelled from
        // discountsData and prefixed with a minus sign.
        if (priceData.has("discount") && priceData.getDouble("discount") != 0) {
            sum_price_discount.setVisibility(View.VISIBLE);
            String txt = MikeUtils.getDiscountTextFromArray(discountsData);
            ((CartSumPriceRowView) sum_price_discount).readData(txt,
                    "-" + MikeUtils.getCurrencyString(priceData.getString("discount")) + MikeUtils.bahtStr, true);
        } else {
            sum_price_discount.setVisibility(View.GONE);
        }
        ViewGroup pSV = (ViewGroup) sum_price_con2.findViewWithTag("price_ship");
        // Grand total is beforeshipping plus shPrice, such as 1100 + 60 = 1160.
        float totalPriceG = (float) (Float.valueOf(priceData.getString("beforeshipping")) + shPrice);
        // The total row is created once and its right-hand text kept in sumShipView; later calls
        // find it by tag from the content view and rewrite it.
        if (pSV == null) {
            pSV = (ViewGroup) MikeMapView.setCartPriceView(sum_price_con2, false, Color.BLACK,
                    "\u0e23\u0e32\u0e04\u0e32\u0e23\u0e27\u0e21\u0e17\u0e31\u0e49\u0e07\u0e2b\u0e21\u0e14", MikeUtils.getCurrencyString("" + totalPriceG), getLayoutInflater());
            pSV.setTag("price_ship");
            sumShipView = pSV.findViewById(R.id.cart_check_price_right);
        } else {
            TextView priceShipTV = self.findViewById(android.R.id.content).findViewWithTag("price_ship")
                    .findViewById(R.id.cart_check_price_right);
            priceShipTV.setText(MikeUtils.getCurrencyString("" + totalPriceG) + MikeUtils.bahtStr);
        }
    }
    /**
     * Appends a 1 dp line in the darkgray_line colour with the given tag, only when the container
     * has no view with that tag yet, so repeated calls add a single line.
     */
    private void addGrayLineToContainer(ViewGroup con, String tag) {
        View grayLine = con.findViewWithTag(tag);
        if (grayLine == null) {
            View v = new View(this);
            v.setBackgroundColor(ContextCompat.getColor(this, R.color.darkgray_line));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MikeUtils.dpToPx(1, this));
            v.setLayoutParams(llp);
            v.setTag(tag); grayLine = v;
            con.addView(grayLine);
        }
    }
    /**
     * Fills the shipping list from cart.shipping_types, reusing rows found by type id. When
     * MikeUtils.checkJsonArrayEmpty reports no types, a no-shipping text is shown and submit
     * hidden. isLoading decides whether the server's current type is marked selected; the refresh
     * after editing passes false.
     */
    private void updateShippingView(JSONObject jsonObject, boolean isLoading) throws JSONException
    {
        ViewGroup container = self.findViewById(R.id.cart_check_shipping_container);
        container.setVisibility(View.VISIBLE);
        JSONObject cart = jsonObject.getJSONObject("cart");
        if (MikeUtils.checkJsonArrayEmpty(cart,"shipping_types")) {
            self.findViewById(R.id.cart_no_ship_text).setVisibility(View.VISIBLE);
            self.findViewById(R.id.cart_check_submit).setVisibility(View.GONE);
            return;
        }
        JSONObject shippingTypes = cart.getJSONObject("shipping_types");
        // Rows are at least 80/577 of the screen width tall, 149 px on a 1080 px screen; taller
        // rows keep their own height.
        final int shipHeight = scrSize.x*80/577;
        Iterator <String> keys = shippingTypes.keys();
        List<JSONObject> itemList = new ArrayList <>();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject product = shippingTypes.getJSONObject(key);
            itemList.add(product);
        }
        // Types are ordered by numeric id, so "3" comes before "12"; when an id lookup throws, the
        // values not yet parsed stay 0.
        Collections.sort(itemList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int r1 = 0,r2 = 0;
                try {
                    r1 = Integer.parseInt(lhs.getString("id"));
                    r2 = Integer.parseInt(rhs.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return  r1 < r2 ? -1 : r1 > r2? 1 : 0;
            }
        });
        JSONArray sortedArray = new JSONArray(itemList);
        for (int i = 0; i < sortedArray.length(); i++) {
            JSONObject sObj = sortedArray.getJSONObject(i);
            String sId = sObj.getString("id");
            Object priceV = sObj.get("price");
            boolean censor = false;
            // A price given as the text "x" is logged and its type excluded: its row is hidden, or
            // never created.
            if (priceV instanceof String && ((String) priceV).equals("x")) {
                Log.e("lnw", "cart check items : ship " + sId + " overweight");
                censor = true;
            }
            ViewGroup shipV = (ViewGroup) container.findViewWithTag(sId);
            if (shipV == null && !censor) {
                shipV = (ViewGroup) getLayoutInflater().inflate(R.layout.cart_shipping_row, null);
                container.addView(shipV);
            }
            if (shipV != null && censor) {
                shipV.setVisibility(View.GONE);
            } else if (!censor) {
                shipV.setVisibility(View.VISIBLE);
                // With nothing selected, the server's shipping_type_id becomes the selection.
                if (selectedShip == null) selectedShip = cart.getString("shipping_type_id");
                // Only on a full load is the matching row marked and its data stored; submit
                // unblocks only when the edit button's tag is "edit", meaning editing is off.
                if (isLoading && selectedShip != null && selectedShip.contentEquals(sId)) {
                    MikeMapView.setShippingViewStatus(shipV, true);
                    JSONObject ships = cart.getJSONObject("shipping_types");
                    if (ships != null && ships.length() >= 0)
                        selectedShipData = ships.getJSONObject(selectedShip);
                    View btButtonV = self.findViewById(R.id.cart_check_edit_button);
                    if (btButtonV.getTag().toString().equals("edit"))
                        setSubmitButton("blue");
                } else {
                    MikeMapView.setShippingViewStatus(shipV, false);
                }
                final View shipForDelete = shipV;
                // After the first layout with a height, the row is fixed at the larger of its own
                // height and shipHeight, then the listener removes itself.
                shipV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (shipForDelete.getHeight() > 0) {
                            if (shipForDelete.getHeight() > shipHeight) {
                                MikeUtils.setSize(shipForDelete, MikeUtils.defaultValue, shipForDelete.getHeight());
                            } else {
                                MikeUtils.setSize(shipForDelete, MikeUtils.defaultValue, shipHeight);
                            }
                            MikeUtils.removeOnGlobalLayoutListener(shipForDelete, this);
                        }
                    }
                });
                // The title is the type's name, or text derived from its type when the name is
                // null or empty.
                if (!sObj.isNull("name") && !sObj.getString("name").isEmpty()) {
                    MikeUtils.setTextView(shipV, R.id.cart_shipping_title, sObj.getString("name"));
                } else {
                    MikeUtils.setTextView(shipV, R.id.cart_shipping_title,
                            MikeUtils.getShippingTypeString(sObj.getString("type")));
                }
                MikeUtils.setTextView(shipV, R.id.cart_shipping_des,
                            MikeUtils.getShippingNameFormat(sObj.getString("format")));
                // A JSON null price shows "-" instead of an amount.
                if (!sObj.isNull("price")) {
                    MikeUtils.setTextView(shipV, R.id.cart_shipping_price,
                            "+" + MikeUtils.getCurrencyString(sObj.getString("price")) + MikeUtils.bahtStr);
                } else {
                    MikeUtils.setTextView(shipV, R.id.cart_shipping_price, "-");
                }
                MikeUtils.setTextView(shipV, R.id.cart_shipping_amount,
                        MikeUtils.getShippingValueFormat(sObj.getString("format"), cart.getString("quantity")));
                // The row tag is the id, which the next refresh looks up with findViewWithTag; the
                // title view holds the type JSON for the click handler.
                shipV.setTag(sObj.getString("id"));
                View shipTV = shipV.findViewById(R.id.cart_shipping_title);
                shipTV.setTag(sObj);
                MikeUtils.setClickEffect(shipV);
                // Marks the tapped row selected and its siblings unselected, stores its id and
                // JSON as the selection, unblocks submit when not editing and shows the new total,
                // such as 1160 for beforeshipping 1100 and a price of 60; updatePriceView then
                // redraws the whole summary from tempPriceData.
                shipV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        clearFocuses();
                        try {
                            ViewGroup con = (ViewGroup) v.getParent();
                            for (int x = 0; x < con.getChildCount(); x++) {
                                if (con.getChildAt(x) == v) {
                                    MikeMapView.setShippingViewStatus(con.getChildAt(x), true);
                                    View tmpTV = v.findViewById(R.id.cart_shipping_title);
                                    JSONObject shipData = (JSONObject) tmpTV.getTag();
                                    selectedShip = shipData.getString("id");
                                    selectedShipData = shipData;
                                    View btButtonV = self.findViewById(R.id.cart_check_edit_button);
                                    if (btButtonV.getTag().toString().equals("edit"))
                                        setSubmitButton("blue");
                                    totalPriceShips = totalPriceDiscount + (float) shipData.getDouble("price");
                                    sumShipView.setText(MikeUtils.getCurrencyString(""+totalPriceShips)+MikeUtils.bahtStr);
                                    updatePriceView(tempPriceData);
                                } else {
                                    MikeMapView.setShippingViewStatus(con.getChildAt(x), false);
                                }
                            }
                        } catch (Exception ex) {
                            MikeUtils.mikeHandleError(ex, "cart check change ship parse json fail");
                        }
                    }
                });
            }
        }
    }
    /**
     * Passes shopData on under the same class-name key that onCreate reads.
     */
    private void openCartAddressPage()
    {
        Intent intent = new Intent(self, CartAddressView.class);
        MikeUtils.setNewResource(ShopData.class.toString(), shopData, intent);
        self.startActivity(intent);
    }
    /**
     * An OK login result reloads the cart; an OK coupon-picker result posts the chosen coupon's id
     * to cart_set_coupon_id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LnwApplication.requestCodeLoginView) {
            if (resultCode == RESULT_OK) {
                loadCartView();
            }
        }else if(requestCode == LnwApplication.requestCodeCouponView){
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen coupon id in the selected_coupon extra.
                String itemWasSelected = data.getStringExtra("selected_coupon");
                //update coupon view
                List <Pair <String, String>> params = new ArrayList <>();
                params.add(new Pair<>("id", itemWasSelected));
                new mikeHTTP(params, new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String body) {
                        // Dropped when the request failed or the screen is gone, as in reloadAfterLoad.
                        if (body == null || self == null) return;
                        try {
                            JSONObject response = new JSONObject(body);
                            if(!handleFailCoupon(response))
                                loadCartView();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).execute(MikeUtils.getNewApiURL(shopData) + "/json/cart_set_coupon_id?" + MikeUtils.getCookieWithTime(lnwapp));
            }
        }
    }
}
