/*
 * Custom row showing a title and a value for a cart price summary, inflated from
 * cart_summary_price_row. Every constructor runs initInstances to inflate the layout and look up
 * the two TextViews. readData can then set both texts and tint them in the same colour.
 */
package lnw.lnwshoplib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lnw.lnwshoplib.R;

public class CartSumPriceRowView extends RelativeLayout {

    public CartSumPriceRowView(Context context) {
        super(context);
        initInstances();
    }

    /**
     * Bound in initInstances, and null until a constructor has run it.
     */
    TextView spTitle, spValue;

    public CartSumPriceRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInstances();
    }

    public CartSumPriceRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initInstances();
    }

    private void initInstances() {
        LayoutInflater li = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.cart_summary_price_row, this);
        spTitle = (TextView) findViewById(R.id.sum_price_title);
        spValue = (TextView) findViewById(R.id.sum_price_value);
    }

    /**
     * The parameters shadow the fields, hence the this. prefix. When active is true, both texts
     * are tinted with R.color.red; otherwise with R.color._80.
     */
    public void readData(String spTitle, String spValue, boolean active){
        this.spTitle.setText(spTitle);
        this.spValue.setText(spValue);
        int color = active ? ContextCompat.getColor(getContext(), R.color.red) : ContextCompat.getColor(getContext(), R.color._80);
        this.spTitle.setTextColor(color);
        this.spValue.setTextColor(color);
    }

}
