/*
 * Builds and drives a floating cart button. getCartButton inflates it, pins it to the bottom right
 * of a RelativeLayout, fills the count and lock icon from a cart JSON object, and makes it
 * draggable up and down. The cart JSON is kept as the view's tag and acts as shared state:
 * cartClicked, addProductToCart and the unlock flow read its "lock" field, while reloadCartData
 * and the unlock callback edit or replace it. Each network call goes through mikeHTTP as a shop
 * URL plus a path plus the cookie query string, and each reply updates the count text and icon on
 * the same view.
 */
package mike.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.R;
import lnw.lnwshoplib.interfaces.BasicCall;
import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class CartButtonUtils {

    /**
     * Needs cartJSON to hold "quantity" and "lock", or getString and getInt throw JSONException.
     * Needs rootlayout to be a RelativeLayout, because its layout params are cast to
     * RelativeLayout.LayoutParams.
     */
    public static View getCartButton(LayoutInflater inflater, JSONObject cartJSON, ViewGroup rootlayout, Point point, int distanceFromOrigin) throws JSONException {
        View cartButton = inflater.inflate(R.layout.cart_button, null);

        TextView cart_button_amount = cartButton.findViewById(R.id.cart_button_amount);
        cart_button_amount.setText(cartJSON.getString("quantity"));
        // addView must come before the params are read. The view is inflated with a null parent,
        // so it has no layout params until the parent gives it defaults, and those defaults are
        // what the cast below relies on.
        rootlayout.addView(cartButton);
        RelativeLayout.LayoutParams cartparam = (RelativeLayout.LayoutParams) cartButton.getLayoutParams();
        cartparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        cartparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        // Only the right margin is set, 6dp converted to pixels for this screen.
        cartparam.setMargins(0, 0, MikeUtils.convertDip2Pixels(cartButton.getContext(), 6), 0);
        cartButton.setLayoutParams(cartparam);

        showLockStatus(cartButton, cartJSON);

        if (LnwApplication.yourAppBarColor != null && LnwApplication.yourAppBarColor.alphaBar != null) {
            // View.setBackgroundTintList exists only from API 21, hence the check. The cast
            // assumes the cart_button layout's root is a CardView.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ((CardView) cartButton).setBackgroundTintList(ContextCompat.getColorStateList(cartButton.getContext(), LnwApplication.yourAppBarColor.alphaBar));
            }
        }
        // dY holds the raw Y of the last applied drag step, startY the raw Y where the gesture
        // began, and bottomLimit the parent's height, which the view's bottom must stay under.
        cartButton.setOnTouchListener(new View.OnTouchListener() {
            float dY, startY;
            int topLimit,bottomLimit;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = dY = motionEvent.getRawY();
                        bottomLimit = ((View) view.getParent()).getHeight();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float currentY = motionEvent.getRawY();
                        float newDY = currentY - dY;
                        // New top equals the current top plus the finger's travel since the last
                        // applied step. For example, with getY() 300, dY 500 and the finger at
                        // 520, setDY is 320; with a view height of 100 and a parent of 800, 420 is
                        // under 800 and 320 is above 0, so the view moves.
                        float setDY =  newDY + view.getY();
                        // drag vertically, kept inside the parent
                        if(view.getHeight()+setDY < bottomLimit && setDY > 0){
                            view.setY(setDY);
                            // dY advances only when a step is applied, so travel pushed against an
                            // edge keeps being measured from the last accepted position.
                            dY = currentY;
                        }
                    // There is no break above, so every move also runs this distance check. A move
                    // past 10 pixels from the gesture start returns true, so the view never takes
                    // it for a tap.
                    case MotionEvent.ACTION_UP:
                        // a drag farther than the tap distance consumes the event
                        if(Math.abs(startY - motionEvent.getRawY()) > 10){
                            return true;
                        }
                        break;
                    default:
                        // Other actions, such as cancel, skip the drag logic and go straight to
                        // the view's own handling.
                        return view.onTouchEvent(motionEvent);
                }
                // This is reached after a down, a short move or a short release. It restarts the
                // step's reference point, while startY stays at the gesture start, before handing
                // the event to the view's own handling, so clicks still fire.
                dY = motionEvent.getRawY();
                bottomLimit = ((View) view.getParent()).getHeight();
                return view.onTouchEvent(motionEvent);
            }
        });
        // The tag carries the cart JSON that cartClicked and addProductToCart read for the lock
        // state, and that reloadCartData later replaces.
        cartButton.setTag(cartJSON);
        return cartButton;
    }

    /**
     * A "lock" of 1 hides the count and shows the lock image. Any other value shows the count and
     * the normal cart image. A missing "lock" throws JSONException before anything changes.
     */
    private static void showLockStatus(View cartButton, JSONObject cartStatus) throws JSONException {
        TextView cart_button_amount = cartButton.findViewById(R.id.cart_button_amount);
        ImageView cart_button_image = cartButton.findViewById(R.id.cart_button_image);
        if (cartStatus.getInt("lock") == 1) {
            cart_button_amount.setVisibility(View.INVISIBLE);
            cart_button_image.setImageResource(R.drawable.cart_lock);
        } else {
            cart_button_amount.setVisibility(View.VISIBLE);
            cart_button_image.setImageResource(R.drawable.cart_button);
        }
    }


    /**
     * When logged out, opens the login page for an Activity, a support Fragment or a platform
     * Fragment; a context of any other type does nothing. When logged in, a count of "0" shows an
     * alert, a null tag does nothing, a lock of 1 starts the unlock prompt, and any other lock
     * value runs callBackMessage.
     */
    public static void cartClicked(Object context, LnwApplication application, View cartButton, BasicCall callBackMessage, String unlockURL) throws JSONException {
        if (application.loginStatus) {
            // This compares the displayed text, so a count still showing "..." from an add in
            // flight is not "0" and moves on to the tag check.
            if (((TextView) cartButton.findViewById(R.id.cart_button_amount)).getText().toString().equals("0")) {
                MikeUtils.showAlert(new AlertDialog.Builder(cartButton.getContext()).setTitle("ไม่สามารถเปิดตะกร้าได้").setMessage("ไม่มีสินค้าในตะกร้า").create());
            } else if (cartButton.getTag() != null) {
                if (((JSONObject) cartButton.getTag()).getInt("lock") == 1) {
                    // ปลดล็อค
                    doUnlockCart(cartButton.getContext(), unlockURL, new BooleanCall() {
                        @Override
                        public void CallBack(boolean booleanValue) {
                            if (booleanValue) {
                                try {
                                    JSONObject cartStatus = (JSONObject) cartButton.getTag();
                                    cartStatus.put("lock", 0);
                                    cartButton.setTag(cartStatus);
                                    showLockStatus(cartButton, cartStatus);
                                    // unlockURL also serves as the base for the cart_little
                                    // reload, with a fresh cookie string.
                                    CartButtonUtils.reloadCartData(cartButton, unlockURL, MikeUtils.getCookieWithTime(application));
                                } catch (Exception ee) {
                                    MikeUtils.mikeHandleError(ee, "cart unlock : set new lock status fail");
                                }
                            }
                        }
                    }, MikeUtils.getCookieWithTime(application));
                } else {
                    //open or callback
                    callBackMessage.CallBack();
                }
            }
        } else {
            if (context instanceof Activity) {
                MikeHub.openLoginPage((Activity) context);
            } else if (context instanceof Fragment) {
                MikeHub.openLoginPage((Fragment) context);
            } else if (context instanceof android.app.Fragment) {
                MikeHub.openLoginPage((android.app.Fragment) context);
            }
        }
    }


    /**
     * Shows a confirm dialog. Only the positive button sends unlockURL + "/json/cart_unlock?" +
     * cookie; the negative button just closes it. A reply whose "error" is 0 calls back true, and
     * any other value calls back false. A null reply, or one that fails to parse, calls back
     * nothing.
     */
    public static void doUnlockCart(Context cxt, String unlockURL, BooleanCall resultCall, String cookie) {
        MikeUtils.showAlert(new AlertDialog.Builder(cxt).setTitle("ตะกร้าสินค้าถูกล็อค").setMessage("ต้องการปลดล็อคตะกร้าสินค้าหรือไม่")
                .setPositiveButton("ต้องการ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProgressDialog progress = MikeUtils.getProgressDialog(cxt, "unlocking cart");
                        mikeHTTP req = new mikeHTTP(new MikeHTTPInterface() {
                            @Override
                            public void onResponse(String value) {
                                // The reply is handled only when a progress dialog was obtained,
                                // and that dialog is dismissed before the result is read.
                                if (progress != null) {
                                    progress.dismiss();
                                    if (value != null) {
                                        try {
                                            JSONObject json = new JSONObject(value);
                                            if (json.getInt("error") == 0) {
                                                //is unlock success
                                                resultCall.CallBack(true);
                                            } else {
                                                resultCall.CallBack(false);
                                            }
                                        } catch (Exception ee) {
                                            MikeUtils.mikeHandleError(ee, "unlock cart fail");
                                        }
                                    }
                                }
                            }
                        });
                        req.execute(unlockURL + "/json/cart_unlock?" + cookie);
                    }
                })
                .setNegativeButton("ไม่ต้องการ", null).create());
    }

    /**
     * Adds one unit of productId to the cart. The current amount is saved first so it can be put
     * back if the cart is locked or the request fails. The button shows "..." while the request is
     * in flight.
     */
    public static void addProductToCart(View cartButton, String productId, String shopURL, String cookie, BasicCall callBackToSaveShop) {
        // The count is saved before the text becomes "...". Every path that does not get a fresh
        // count from the server writes this value back.
        final String amount = ((TextView) cartButton.findViewById(R.id.cart_button_amount)).getText().toString();
        MikeUtils.setTextView(cartButton, R.id.cart_button_amount, "...");
        // Swaps to a lighter background for 100 ms, then back to the black one.
        cartButton.setBackgroundResource(R.drawable.rounded_background_35);
        cartButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                cartButton.setBackgroundResource(R.drawable.rounded_background_black_35);
            }
        }, 100);
        try {
            JSONObject cartStatus = (JSONObject) cartButton.getTag();
            // A missing tag, or any lock value other than 0, counts as locked. The alert is shown,
            // the count restored, and no request is sent.
            if (cartStatus == null || cartStatus.getInt("lock") != 0) {
                MikeUtils.showAlert(new AlertDialog.Builder(cartButton.getContext()).setTitle("ตะกร้าสินค้าถูกล็อค").setMessage("กรุณาปลดล็อคตะกร้าสินค้าที่หน้าตะกร้าสินค้า").setPositiveButton("OK", null).create());
                MikeUtils.setTextView(cartButton, R.id.cart_button_amount, amount);
            } else {
                // The product id and a fixed quantity of "1" go with the request as its
                // parameters.
                List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
                params.add(new Pair<String, String>("product_id", productId));
                params.add(new Pair<String, String>("quantity", "1"));

                mikeHTTP req = new mikeHTTP(params, new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String value) {
                        try {
                            JSONObject newData = new JSONObject(value);
                            // On "error" 0, callBackToSaveShop runs first. Then the count comes
                            // from the reply's cart.quantity when it is positive. For example, a
                            // reply with quantity 3 shows "3", while quantity 0 or a null "cart"
                            // falls back to a full reload.
                            if (newData.getInt("error") == 0) {
                                callBackToSaveShop.CallBack();
                                if (!newData.isNull("cart")) {
                                    JSONObject cart = newData.getJSONObject("cart");
                                    if(cart.getInt("quantity")>0) {
                                        MikeUtils.setTextView(cartButton, R.id.cart_button_amount, cart.getString("quantity"));
                                    }else{
                                        reloadCartData(cartButton, shopURL, cookie);
                                    }
                                }else{
                                    reloadCartData(cartButton, shopURL, cookie);
                                }
                            } else {
                                // An error_key of NOSTOCK maps to a fixed message, any other key
                                // is shown as given, and a missing key leaves the message empty.
                                // The saved count is restored.
                                String show_message = "";
                                if(!newData.isNull("error_key")){
                                    if(newData.getString("error_key").equals("NOSTOCK")){
                                        show_message = "เนื่องจากสินค้าหมดค่ะ";
                                    }else{
                                        show_message = newData.getString("error_key");
                                    }
                                }
                                MikeUtils.showAlert(new AlertDialog.Builder(cartButton.getContext()).setTitle("ขออภัยค่ะไม่สามารถสั่งซื้อได้").setMessage(show_message).create());
                                MikeUtils.setTextView(cartButton, R.id.cart_button_amount, amount);
                            }
                        } catch (Exception ee) {
                            MikeUtils.mikeHandleError(ee, "add product to cart fail " + value);
                            MikeUtils.setTextView(cartButton, R.id.cart_button_amount, amount);
                        }
                    }
                });
                req.execute(shopURL + "/json/cart_add_product?" + cookie);
            }
        } catch (Exception ee) {
            MikeUtils.mikeHandleError(ee, "add product to cart fail");
            MikeUtils.setTextView(cartButton, R.id.cart_button_amount, amount);
        }
    }


    /**
     * Fetches url + "/json/cart_little?" + cookie. Only a reply with "error" 0 changes the button:
     * its "cart" object sets the lock icon, becomes the new tag, and supplies the count text. Any
     * other error value leaves the button untouched, and a null reply is only logged.
     */
    public static void reloadCartData(View cartButton, final String url, final String cookie) {
        mikeHTTP req = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String value) {
                if(value!=null && cartButton!=null) {
                    try {
                        JSONObject newData = new JSONObject(value);
                        if (newData.getInt("error") == 0) {
                            JSONObject cart = newData.getJSONObject("cart");

                            if (cartButton != null) {
                                // showLockStatus runs before setTag. If the new cart lacks "lock",
                                // the exception fires while the old tag is still in place.
                                CartButtonUtils.showLockStatus(cartButton, cart);
                                cartButton.setTag(cart);
                                MikeUtils.setTextView(cartButton, R.id.cart_button_amount, cart.getString("quantity"));
                            }
                        }
                    } catch (Exception ee) {
                        MikeUtils.mikeHandleError(ee, "refersh cart fail " + value);
                    }
                }else{
                    Log.d("lnw", "โหลดข้อมูลตะกร้าสินค้า ผิดพลาด");
                }
            }
        });
        req.execute(url + "/json/cart_little?" + cookie);
    }


}
