/*
 * Maps order and payment status strings to drawable and colour resource ids, and adjusts the views
 * of an order row. The status constants are the keys of three maps, all built once in static
 * initializers. The getters fall back to no_image or black for unknown statuses. Each show/hide
 * helper finds a fixed view id inside the given row and sets its visibility, size and margins in
 * both directions, so a recycled row can be bound either way without leftover state. The helpers
 * size views through MikeUtils and convert dp to pixels with it.
 */
package mike.utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lnw.lnwshoplib.R;

public class OrderUtils {
    /**
     * Order status keys for stageImgMap and stageColorMap. Lookups are exact HashMap matches, so
     * case and spelling must match these values.
     */
    public static final String BUYER_CANCELLED = "buyer_cancelled";
    public static final String SELLER_CANCELLED = "seller_cancelled";
    public static final String WAIT_CONFIRM = "wait_confirm";
    public static final String WAIT_PAYMENT_VERIFY = "wait_payment_verify";
    public static final String WAIT_PAYMENT = "wait_payment";
    public static final String WAIT_ORDER_CONFIRM = "wait_order_confirm";
    public static final String REFUNDED = "refunded";
    public static final String COMPLETED = "completed";
    public static final String SUSPENDED = "suspended";
    public static final String EXPIRED = "expired";
    public static final String SENT = "sent";
    public static final String WAIT_RECEIVE = "wait_receive";
    public static final String WAIT_SEND = "wait_send";
    public static final String PACKING = "packing";
    public static final String WAIT_ORDER = "wait_order";


    /**
     * Payment status keys, used only by stagePaymentColorMap. The constant names differ from their
     * values, for example WAIT_VERIFY is "wait_check" and ACCEPTED is "accept".
     */
    public static final String WAIT_VERIFY = "wait_check";
    public static final String ACCEPTED = "accept";
    public static final String REJECTED = "reject";

    /**
     * Maps an order status to its icon. Some statuses share an icon: WAIT_RECEIVE and SENT both
     * use order_shipping.
     */
    public static final Map<String, Integer> stageImgMap;
    static {
        final Map<String, Integer> ms = new HashMap<>();
        ms.put(WAIT_ORDER,R.drawable.basket_cart); //draw cart + no check "order"
        ms.put(WAIT_ORDER_CONFIRM,R.drawable.cart); ///รอร้านค้ายืนยันการ order
        ms.put(WAIT_PAYMENT,R.drawable.order_before_payment); //รอชำระเงิน icon "รอชำระเงิน"
        ms.put(WAIT_PAYMENT_VERIFY,R.drawable.order_check_inform); //รอตรวจสอบข้อมูลการชำระเงิน icon "รอตรวจสอบการชำระเงิน"
        ms.put(WAIT_SEND,R.drawable.order_prepare_stock); //เตรียมสินค้า icon "เตรียมสินค้า"
        ms.put(PACKING,R.drawable.order_packing);
        ms.put(WAIT_RECEIVE,R.drawable.order_shipping); //รอผู้ซื้อรับสินค้า icon "อยู่ระหว่างจัดส่ง"
        ms.put(SENT,R.drawable.order_shipping); //draw shipping
        ms.put(WAIT_CONFIRM,R.drawable.order_wait_confirm); //รอผู้ซื้อยืนยันสินค้าที่ได้รับ (รอรีวิว) icon "รอยืนยันสินค้า"
        ms.put(COMPLETED,R.drawable.order_completed); //เสร็จสิ้น icon "เสร็จสิ้น"
        ms.put(SUSPENDED,R.drawable.order_suspended);//ระงับการสั่งซื้อ icon "ระงับการสั่งซื้อ"
        ms.put(EXPIRED,R.drawable.order_expired); //หมดอายุ icon "หมดอายุ"
        ms.put(BUYER_CANCELLED,R.drawable.order_cancel); //ผู้ซื้อยกเลิก icon "ยกเลิกการสั่งซื้อ"
        ms.put(SELLER_CANCELLED,R.drawable.order_remove); //ผู้ขายยกเลิก icon "ปฏิเสธการสั่งซื้อ"
        ms.put(REFUNDED,R.drawable.payment_refund);
        // HashMap allows a null key, so getStageImage(null) finds no_image through a normal
        // lookup.
        ms.put(null, R.drawable.no_image);
        // The map is wrapped as unmodifiable, so code outside this class cannot change the icon
        // table.
        stageImgMap = Collections.unmodifiableMap(ms);
    }
    /**
     * For a status with no entry, get returns null, and unboxing it to int throws a
     * NullPointerException; the catch turns that into no_image. For example, "packing" gives
     * order_packing and "foo" gives no_image.
     */
    public static int getStageImage(String s) {
        try {
            return stageImgMap.get(s);
        } catch (Exception e) {
            return R.drawable.no_image;
        }
    }
    public static final Map<String, Integer> stageColorMap;
    public static final Map<String, Integer> stagePaymentColorMap;

    static {
        // Several stages share one colour. WAIT_RECEIVE, SENT and WAIT_CONFIRM all use
        // order_stage_wait_receive, and both cancellations plus REFUNDED use
        // order_not_complete_end. There is no null key in this map.
        final Map<String, Integer> ms = new HashMap<>();
        ms.put(WAIT_ORDER,R.color.order_wait_cart);
        ms.put(WAIT_ORDER_CONFIRM,R.color.order_stage_wait_order);
        ms.put(WAIT_PAYMENT,R.color.order_stage_wait_payment);
        ms.put(WAIT_PAYMENT_VERIFY,R.color.order_stage_wait_payment_verify);
        ms.put(WAIT_SEND,R.color.order_stage_wait_send);
        ms.put(PACKING,R.color.order_stage_wait_send);
        ms.put(WAIT_RECEIVE,R.color.order_stage_wait_receive);
        ms.put(SENT,R.color.order_stage_wait_receive);
        ms.put(WAIT_CONFIRM,R.color.order_stage_wait_receive);
        ms.put(COMPLETED,R.color.order_stage_completed);
        ms.put(SUSPENDED,R.color.order_suspend);
        ms.put(EXPIRED,R.color.order_expired);
        ms.put(BUYER_CANCELLED,R.color.order_not_complete_end);
        ms.put(SELLER_CANCELLED,R.color.order_not_complete_end);
        ms.put(REFUNDED,R.color.order_not_complete_end);
        stageColorMap = ms;

        final Map<String, Integer> pms = new HashMap<>();
        pms.put(WAIT_VERIFY,R.color.order_stage_wait_payment);
        pms.put(ACCEPTED,R.color.order_stage_completed);
        pms.put(REJECTED,R.color.order_not_complete_end);
        // "remove" and "cancel" are literal payment statuses that have no constant of their own.
        pms.put("remove",R.color.order_not_complete_end);
        pms.put("cancel",R.color.order_not_complete_end);
        stagePaymentColorMap = Collections.unmodifiableMap(pms);
    }
    /**
     * Returns a colour resource id, not a colour value, so callers must resolve it. Unknown and
     * null statuses give R.color.black.
     */
    public static int getOrderStatusColor(String s) {
        Integer c = stageColorMap.get(s);
        if (c == null)
            return R.color.black;
        else
            return c;
    }
    /**
     * When shown, the icon is 26dp wide and the first margin entry is doubled to 16dp. When
     * hidden, it is INVISIBLE with width 0, so it takes no room, and the first margin entry drops
     * back to 8dp. The icon view is returned so the caller can set its image.
     */
    public static View showHideShieldIcon(View view, boolean show) {
        View icon = view.findViewById(R.id.order_title_icon);
        int smallSize = MikeUtils.convertDip2Pixels(view.getContext(), 8);
        if (show) {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 26);
            icon.setVisibility(View.VISIBLE);
            MikeUtils.setSize(icon, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(icon, new int[]{smallSize * 2, MikeUtils.defaultValue, MikeUtils.defaultValue, MikeUtils.defaultValue});//extra margin
        } else {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 0);
            icon.setVisibility(View.INVISIBLE);
            MikeUtils.setSize(icon, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(icon, new int[]{smallSize, MikeUtils.defaultValue, MikeUtils.defaultValue, MikeUtils.defaultValue});
        }
        return icon;
    }
    /**
     * When shown, the channel icon is 26dp wide and its third margin entry is 8dp. When hidden, it
     * is INVISIBLE with width 0 and that margin is 0, so it leaves no gap at all.
     */
    public static void showHideChannel(View view, boolean show) {
        View channel = view.findViewById(R.id.order_title_channel);
        if (show) {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 26);
            int normalSize = MikeUtils.convertDip2Pixels(view.getContext(), 8);
            channel.setVisibility(View.VISIBLE);
            MikeUtils.setSize(channel, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(channel, new int[]{MikeUtils.defaultValue, MikeUtils.defaultValue, normalSize, MikeUtils.defaultValue});
        } else {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 0);
            channel.setVisibility(View.INVISIBLE);
            MikeUtils.setSize(channel, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(channel, new int[]{MikeUtils.defaultValue, MikeUtils.defaultValue, 0, MikeUtils.defaultValue});
        }
    }
    /**
     * Works like showHideShieldIcon but changes the third margin entry: 16dp when shown and 8dp
     * when hidden.
     */
    public static void showHideStatusIcon(View view, boolean show) {
        View icon = view.findViewById(R.id.order_title_status_icon);
        int smallSize = MikeUtils.convertDip2Pixels(view.getContext(), 8);
        if (show) {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 26);
            icon.setVisibility(View.VISIBLE);
            MikeUtils.setSize(icon, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(icon, new int[]{MikeUtils.defaultValue, MikeUtils.defaultValue, smallSize * 2, MikeUtils.defaultValue});//extra margin
        } else {
            int iconSize = MikeUtils.convertDip2Pixels(view.getContext(), 0);
            icon.setVisibility(View.INVISIBLE);
            MikeUtils.setSize(icon, iconSize, MikeUtils.defaultValue);
            MikeUtils.setMargin(icon, new int[]{MikeUtils.defaultValue, MikeUtils.defaultValue, smallSize, MikeUtils.defaultValue});
        }
    }
    /**
     * When the checkout bar is hidden, the time and status texts drop their ABOVE rule and pin to
     * the parent bottom. When it is shown, the bottom rule is removed and ABOVE the bar is set
     * again, so a row can be bound either way in turn.
     */
    public static void showHideCheckout(View view, boolean show) {
        View checkout = view.findViewById(R.id.checkout_bar);
        View timeT = view.findViewById(R.id.order_time_text);
        View statusT = view.findViewById(R.id.order_status_text);
        RelativeLayout.LayoutParams tidp = (RelativeLayout.LayoutParams) timeT.getLayoutParams();
        RelativeLayout.LayoutParams sidp = (RelativeLayout.LayoutParams) statusT.getLayoutParams();
        if (show) {
            checkout.setVisibility(View.VISIBLE);

            // The opposite rule is removed before the new one is added, so ABOVE and
            // ALIGN_PARENT_BOTTOM never apply together after a row flips state.
            tidp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sidp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            tidp.addRule(RelativeLayout.ABOVE, R.id.checkout_bar);
            sidp.addRule(RelativeLayout.ABOVE, R.id.checkout_bar);
        } else {
            checkout.setVisibility(View.GONE);

            tidp.removeRule(RelativeLayout.ABOVE);
            sidp.removeRule(RelativeLayout.ABOVE);

            tidp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            sidp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        }
        // The params are set back on the views so that the changed rules lead to a new layout.
        timeT.setLayoutParams(tidp);
        statusT.setLayoutParams(sidp);
    }

    /**
     * A null or empty channel keeps channel_lnwshop. "android" and "ios" both map to
     * channel_myapp, and any other value v maps to "channel_" + v, so "web" looks up channel_web.
     * getIdentifier returns 0 when no drawable has that name.
     */
    public static ImageView setChannel(View view, String channel) {
        ImageView channelIcon = (ImageView) view.findViewById(R.id.order_title_channel);
        int resId = R.drawable.channel_lnwshop;
        if (channel != null && channel.length() > 0) {
            String resName;
            if (channel.contentEquals("android") || channel.contentEquals("ios"))
                resName = "channel_myapp";
            else
                resName = "channel_" + channel;
            resId = view.getContext().getResources().getIdentifier(resName, "drawable", view.getContext().getPackageName());
        }
        channelIcon.setImageResource(resId);
        return channelIcon;
    }

    /**
     * The parent of white_bg serves as an outer frame. Full white makes both the frame and
     * white_bg white and sets a 1dp fourth margin entry on the frame. Otherwise white_bg gets the
     * rounded background, the frame turns transparent and all frame margins are reset to 0.
     */
    public static RelativeLayout setFullWhiteBG(View view, boolean isFullWhite) {
        RelativeLayout main = view.findViewById(R.id.white_bg);
        View margin = (View) main.getParent();
        int borderSize = MikeUtils.convertDip2Pixels(view.getContext(), 1);
        if (isFullWhite) {
            main.setBackgroundResource(R.color.white);
            margin.setBackgroundResource(R.color.white);
            MikeUtils.setMargin(margin, new int[]{0, 0, 0, borderSize});
        } else {
            main.setBackgroundResource(R.drawable.rounded_background);
            margin.setBackgroundResource(android.R.color.transparent);
            MikeUtils.setMargin(margin, new int[]{0, 0, 0, 0});
        }
        return main;
    }

    /**
     * Uses the same fallback as getOrderStatusColor: a null or unlisted payment status gives
     * R.color.black.
     */
    public static int getPaymentStageColor(String s) {
        Integer c = stagePaymentColorMap.get(s);
        if (c == null)
            return R.color.black;
        else
            return c;
    }

    /**
     * hide tick or means this product is included to payment slip
     *
     * @param view order row layout
     */
    public static void hideOrderMiniRowChecker(View view) {
        // Hides the tick with GONE, so it takes no space, and gives imageView2 a first margin
        // entry of 16dp.
        view.findViewById(R.id.imageView1).setVisibility(View.GONE);
        MikeUtils.setMargin(view.findViewById(R.id.imageView2), new int[]{MikeUtils.convertDip2Pixels(view.getContext(), 16), MikeUtils.defaultValue, MikeUtils.defaultValue, MikeUtils.defaultValue});
    }
}
