/*
 * Row view that renders one coupon JSON object: its code, title, description and expiry, plus a
 * flag and border coloured by coupon_style. readData reads the config object and the errors array.
 * A non-empty errors array dims the row, shows the alert and condition texts, and makes a click
 * pass the config url to clickLinkCall. Otherwise a click passes the whole JSON to clickCall. The
 * JSON is stored as the view tag, and both click listeners read it back at click time.
 */
package lnw.lnwshoplib.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lnw.lnwshoplib.R;
import lnw.lnwshoplib.interfaces.ObjectCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponRowView extends RelativeLayout {
    TextView couponCode, couponTitle, couponExpire, couponAlert, couponDescription, couponCondition;
    View couponFlag, couponCodeContainer;

    public CouponRowView(Context context) {
        super(context);
        initInstances();
    }

    public CouponRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInstances();
    }

    public CouponRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInstances();
    }

    /**
     * Inflates coupon_row_view into this layout and caches its child views; every constructor
     * calls it, so readData can rely on them.
     */
    private void initInstances() {
        LayoutInflater li = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.coupon_row_view, this);
        couponCode = (TextView) findViewById(R.id.coupon_code);
        couponFlag = findViewById(R.id.coupon_flag);
        couponCodeContainer = findViewById(R.id.coupon_code_container);
        couponTitle = (TextView) findViewById(R.id.coupon_title);
        couponExpire = (TextView) findViewById(R.id.coupon_expire);
        couponDescription = (TextView) findViewById(R.id.coupon_description);
        couponAlert = (TextView) findViewById(R.id.coupon_alert);
        couponCondition = (TextView) findViewById(R.id.coupon_condition);

    }

    /**
     * config and errors are read first. A missing name, discount_type or coupon_style later throws
     * JSONException after some views have already been updated.
     */
    public void readData(JSONObject jsonObject, final ObjectCall clickCall, final ObjectCall clickLinkCall) throws JSONException {
        JSONObject config = jsonObject.getJSONObject("config");
        JSONArray errors = jsonObject.getJSONArray("errors");
        // Any entry in errors, whatever its content, marks the coupon as unusable, and the row is
        // drawn at half opacity.
        if (errors.length() > 0) {
            couponAlert.setVisibility(View.VISIBLE);
            couponCondition.setVisibility(View.VISIBLE);
            setAlpha(.5f);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag is read at click time, so it sees the JSONObject set further
                        // down; a missing config url is only logged.
                        JSONObject condition = ((JSONObject) v.getTag()).getJSONObject("config");
                        clickLinkCall.CallBack(condition.getString("url"));
                    } catch (JSONException e) {
                        Log.d("myapp", "fail to read coupon condition url");
                        e.printStackTrace();
                    }
                }
            });
        } else {
            couponAlert.setVisibility(View.GONE);
            couponCondition.setVisibility(View.GONE);
            setAlpha(1f);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The null checks make the row ignore a click when no tag is set or no
                    // clickCall was given.
                    Object obj = v.getTag();
                    if (obj != null && clickCall != null) clickCall.CallBack(obj);
                }
            });
        }

        // Prefixes the config name with a fixed label and a space.
        couponDescription.setText("คูปอง " + config.getString("name"));

        String[] code = getCouponTitle(config);
        // getCouponTitle returns null for any discount_type other than its three known ones; code
        // and title then keep whatever text they had before.
        if (code != null) {
            couponCode.setText(code[0]);
            couponTitle.setText(code[1]);
        }
        // end_date_text is preferred over end_date_show; with neither key present the expiry text
        // is cleared.
        if (config.has("end_date_text")) {
            couponExpire.setText(config.getString("end_date_text"));
        } else if (config.has("end_date_show")) {
            couponExpire.setText(config.getString("end_date_show"));
        } else {
            couponExpire.setText("");
        }
        getTag();
        // Set after the listeners are attached, which still works because they read the tag only
        // when clicked.
        setTag(jsonObject);
        String CouponFlagColor = config.getString("coupon_style");
        int color = getCouponColor(CouponFlagColor);
        couponFlag.setBackgroundColor(color);
        setBorderColorToView(color, couponCodeContainer);
    }


    /**
     * Maps discount_type to a code and title pair. free_shipping gives "Free" and a fixed title.
     * discount_price with a discount_value of 50 gives "50" plus the baht_sign string.
     * discount_percent with 10 gives "10%" and "ลด -10 %".
     */
    private String[] getCouponTitle(JSONObject couponConfig) throws JSONException {
        String dis_type = couponConfig.getString("discount_type");
        String[] result = null;
        if (dis_type.contentEquals("free_shipping")) {
            result = new String[]{"Free", "ฟรี ค่าจัดส่งสินค้า"};
        } else if (dis_type.contentEquals("discount_price")) {
            result = new String[]{
                    couponConfig.getString("discount_value") + getContext().getString(R.string.baht_sign),
                    "ลดค่าสินค้า " + couponConfig.getString("discount_value") + " บาท"};
        } else if (dis_type.contentEquals("discount_percent")) {
            result = new String[]{
                    couponConfig.getString("discount_value") + "%",
                    "ลด -" + couponConfig.getString("discount_value") + " %"};
        }
        return result;
    }

    /**
     * Matches style codes C1 to C7 exactly and case-sensitively, each to a fixed colour.
     */
    private int getCouponColor(String coupon_style_code){
        if (coupon_style_code.contentEquals("C1")) {
            return Color.parseColor("#e93737");
        }else if (coupon_style_code.contentEquals("C2")) {
            return Color.parseColor("#fa6887");
        }else if (coupon_style_code.contentEquals("C3")) {
            return Color.parseColor("#75ced1");
        }else if (coupon_style_code.contentEquals("C4")) {
            return Color.parseColor("#000777");
        }else if (coupon_style_code.contentEquals("C5")) {
            return Color.parseColor("#ffd1d1");
        }else if (coupon_style_code.contentEquals("C6")) {
            return Color.parseColor("#bfeaed");
        }else if (coupon_style_code.contentEquals("C7")) {
            return Color.parseColor("#3692f1");
        }
        // Any other code gets the same colour as C3.
        return Color.parseColor("#75ced1");
    }

    private void setBorderColorToView(int color, View view){
        // Below JELLY_BEAN the container gets no border; otherwise a rectangle stroked 10 pixels
        // wide in the flag colour becomes its background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ShapeDrawable border = new ShapeDrawable();
            border.setShape(new RectShape());
            border.getPaint().setColor(color);
            border.getPaint().setStrokeWidth(10f);
            border.getPaint().setStyle(Paint.Style.STROKE);
            view.setBackground(border);
        }
    }
}
