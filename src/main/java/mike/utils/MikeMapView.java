/*
 * Static helpers that fill, style and size reusable rows for cart, order and payment screens. Cart
 * rows get check-mark icons and label/amount lines inflated into a parent. Order rows get a grid
 * of square product thumbnails whose cells are reused by index across calls. Payment cards get a
 * title, status label and color, amount, dates, icons and a bank row, all read from one JSON
 * payment object. Sizes are fractions of the screen width passed in as a Point (for example
 * width*80/577), and view tags mark one-time setup so that rebinding a recycled view skips it.
 */
package mike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;

import lnw.lnwshoplib.R;

import mike.customview.AutoResizeTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tow.utils.TowUtils;

public class MikeMapView {
		
	/**
	 * Only rows whose tag is a JSONObject get an icon change; untagged rows and rows tagged with
	 * anything else are left as they are.
	 */
	public static void setAddressViewStatus(final View addressRow, boolean selected){
		if(addressRow.getTag() instanceof JSONObject){
  			ImageView markIcon=(ImageView) addressRow.findViewById(R.id.cart_address_mark_icon);
  			if(selected){
  				markIcon.setImageResource(R.drawable.cart_right_mark);
  			}else{
  				markIcon.setImageResource(R.drawable.cart_gray_mark);
  			}
  		}
	}
	
	/**
	 * The view is full width and wraps its height, with centered gray text and 6dp padding on
	 * every side. setTextSize runs after setTextAppearance, so the large appearance's size is
	 * replaced by 14sp. The tag "catButton" lets callers pick this view out among other children.
	 */
	public static View getCategoryButton(Context context) {
		TextView textView0 = new TextView(context);
		MikeUtils.setSizeList(textView0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView0.setTextAppearance(textView0.getContext(), android.R.style.TextAppearance_Large);
		textView0.setBackgroundColor(context.getResources().getColor(R.color.lowerGray));
		textView0.setGravity(Gravity.CENTER);
		textView0.setTextColor(context.getResources().getColor(R.color.medHighGray));
		textView0.setText("แสดงหมวดหมู่ทั้งหมด");
		textView0.setTextSize(14);
		int dip6=MikeUtils.convertDip2Pixels(context, 6);
		textView0.setPadding(dip6, dip6, dip6, dip6);
		textView0.setTag("catButton");
		return textView0;
	}
	
	/**
	 * Switches the shipping row's mark icon between the selected drawable and the gray one.
	 */
	public static void setShippingViewStatus(final View shippingRow, boolean selected){
		ImageView markIcon=(ImageView) shippingRow.findViewById(R.id.cart_shipping_icon);
  		View grayBg=shippingRow.findViewById(R.id.cart_shipping_gray_bg);
  		if(selected){
  			markIcon.setImageResource(R.drawable.cart_right_mark);
  		}else{
  			markIcon.setImageResource(R.drawable.cart_gray_mark);
  		}
	}
	
	/**
	 * Keeps the layout's own typeface by passing isTypeface as true.
	 */
	public static View setCartPriceView(ViewGroup parent, Boolean highLight
			, int color, String leftStr, String rightStr
			,LayoutInflater inflater){
		return setCartPriceView(parent, highLight, color, leftStr, rightStr, inflater, true);
	}

	/**
	 * Inflates one label/amount row, appends the baht suffix to the amount, adds the row to parent
	 * and returns it so the caller can change it further. The row is inflated with a null root, so
	 * it gets its layout params only when parent.addView runs.
	 */
	public static View setCartPriceView(ViewGroup parent, Boolean highLight
			, int color, String leftStr, String rightStr
			,LayoutInflater inflater, boolean isTypeface){
        View hiddenInfo=inflater.inflate(R.layout.cart_price_row, null);
        TextView left=(TextView) hiddenInfo.findViewById(R.id.cart_check_price_left);
        TextView right=(TextView) hiddenInfo.findViewById(R.id.cart_check_price_right);
        
        left.setText(leftStr);
        right.setText(rightStr+MikeUtils.bahtStr);
        
        // Only an exact Color.RED switches both texts to a darker fixed red. Any other color value
        // is ignored and the layout's colors stay.
        if(color==Color.RED){
            left.setTextColor(Color.rgb(205, 22, 14));
            right.setTextColor(Color.rgb(205, 22, 14));
        }
        
        // highLight is a Boolean, so a null value throws NullPointerException when it is unboxed
        // here.
        if(highLight){
            hiddenInfo.setBackgroundColor(Color.rgb(190, 245, 252));
        }
        
        // When isTypeface is false both texts fall back to the default typeface; when it is true
        // the typeface from the layout is kept.
        if(!isTypeface){
        	left.setTypeface(Typeface.DEFAULT);
        	right.setTypeface(Typeface.DEFAULT);
        }
		parent.addView(hiddenInfo);
		
		return hiddenInfo;
	}
	
	/**
	 * Binds a product list to the row list0. It reuses grid cells by index and collapses the
	 * surplus ones, so the same row can be rebound to a shorter or longer list.
	 */
	public static void setProductToOrderRow(final JSONArray products, final View list0, final LayoutInflater inflater, final Point monitorSize, int horiScrollID, int gridPrdID) throws JSONException{
		final PullToRefreshHorizontalScrollView pScroll=(PullToRefreshHorizontalScrollView) list0.findViewById(horiScrollID);
		pScroll.setMode(PullToRefreshBase.Mode.BOTH);
		// The tag records that the layout listener is already registered. Without it, rebinding a
		// recycled row would add another listener and remove more children.
		if(pScroll.getTag()==null){
			pScroll.setTag("done");
			pScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// once laid out, drop the first view of the third and the first child
					ViewGroup contentParentInScroll = (ViewGroup) pScroll.getChildAt(2);
					contentParentInScroll.removeViewAt(0);
					((ViewGroup) pScroll.getChildAt(0)).removeViewAt(0);
					MikeUtils.removeOnGlobalLayoutListener(pScroll, this);
				}
			});
		}
		
		// Each cell is a square whose side is 80/577 of the screen width, using integer division.
		// For example, a screen 1080px wide gives 86400/577 = 149px, and the grid is then sized to
		// full width by 149px.
		int subSize=monitorSize.x*80/577;
		ViewGroup grid=(ViewGroup)list0.findViewById(gridPrdID);
		MikeUtils.setSize(grid, monitorSize.x, subSize);
		for(int x=0;x<products.length();x++){
			JSONObject temp=products.getJSONObject(x);
			View list1=grid.getChildAt(x);
			// A missing child at index x means the grid has fewer cells than products. A new cell
			// is inflated and appended, and it lands at index x because cells are filled in order.
			if(list1==null){
				list1=inflater.inflate(R.layout.order_product_sub_list, null);
				grid.addView(list1);
			}
			// A reused cell may have been hidden by an earlier call with fewer products, so its
			// visibility is restored here.
			list1.setVisibility(View.VISIBLE);
			MikeUtils.setSize(list1, subSize, subSize);
			MikeUtils.setTextView(list1, R.id.textView1, "x"+temp.getString("quantity"));
			ImageView imageV1 = (ImageView)list1.findViewById(R.id.imageView1);
			// The image URL comes from the first non-null field among images, image and
			// image_path. When all three are null, a placeholder drawable is shown.
			if(!temp.isNull("images")){//images,image,image_path
				MikeUtils.loadImageTo(temp.getString("images"), imageV1, null);
			}else if(!temp.isNull("image")){
				MikeUtils.loadImageTo(temp.getString("image"), imageV1, null);
			}else if(!temp.isNull("image_path")){
				MikeUtils.loadImageTo(temp.getString("image_path"), imageV1, null);
			}else{
				imageV1.setImageResource(R.drawable.no_image);
			}
			int dip4=MikeUtils.convertDip2Pixels(grid.getContext(), 4);
			// The first cell gets a 24dp left margin and every other cell 4dp; all cells get a 4dp
			// right margin.
			int[] margin={x==0?MikeUtils.convertDip2Pixels(grid.getContext(), 24):dip4,0,dip4,0};
			MikeUtils.setMargin(list1, margin);
			// The cell tag holds an id string, taken from id when that field is present.
			if(!temp.isNull("id")){
				list1.setTag(temp.getString("id"));
			}else{
				// With no id, parent_id is used only when it is a String; otherwise, or when it is
				// missing, product_id is read, and a missing product_id throws JSONException.
				if(temp.opt("parent_id") instanceof String){ // for check real id
					list1.setTag(temp.getString("parent_id"));
				}else{
					list1.setTag(temp.getString("product_id"));
				}
			}
		}
		// Cells past the product count stay in the grid for reuse. They are collapsed to zero
		// width, hidden, and stripped of their click listener so they cannot be tapped.
		if(grid.getChildCount()>products.length()){
			for(int y=products.length();y<grid.getChildCount();y++){
				MikeUtils.setSize(grid.getChildAt(y), 0, MikeUtils.defaultValue);
				grid.getChildAt(y).setVisibility(View.GONE);
				grid.getChildAt(y).setOnClickListener(null);
			}
		}
	}
	
	/**
	 * Reads order_ids, id, status, inform_date, amount, bank (with key and number), date and time
	 * from jData; a missing key throws JSONException. The product scroll is hidden at the end, so
	 * the card shows payment data only.
	 */
	public static void setPaymentToView(final JSONObject jData, View holder, Point monitorSize, LayoutInflater inflater, boolean isList) throws JSONException{
		//Title
		TextView titleTV=(TextView) holder.findViewById(R.id.order_title_text);
		JSONArray joList=jData.getJSONArray("order_ids");
		String orderIDs="";
		// Order ids are joined with commas inside the parentheses. For example, [12, 15] gives
		// "(oid : 12,15)", and an empty array leaves the suffix empty.
		if(joList!=null&&joList.length()>0){
			orderIDs="(oid : ";
			for(int y=0;y<joList.length();y++){
				orderIDs+=joList.getString(y)+(y<joList.length()-1?",":"");
			}
			orderIDs+=")";
		}
		
		// The title is built as HTML so that the payment id is big and bold and the order list
		// small; Html.fromHtml renders it.
		String titleText="<font color='black'><big><b>PID "+
				jData.getString("id")+"</b></big></font> <small>"+orderIDs+"</small>";
		// The typeface and color are set only once per view, and the empty-string tag records that
		// so a recycled holder skips the restyle.
		if(titleTV.getTag()==null){
			titleTV.setTypeface(Typeface.DEFAULT);
			titleTV.setTextColor(titleTV.getResources().getColor(R.color.medGray));
			titleTV.setTag("");
		}
		titleTV.setText(Html.fromHtml(titleText));
		
	//Price
		TextView priceTV=(TextView) holder.findViewById(R.id.order_price_text);
		priceTV.setText(setPaymentInThai(jData.getString("status")));
		priceTV.setTextColor(holder.getContext().getResources().getColor(OrderUtils.getPaymentStageColor(jData.getString("status"))));
		String infromDate=jData.getString("inform_date");
		
		TextView timeTV=(TextView) holder.findViewById(R.id.order_time_text);
		if(timeTV.getTag()==null){
			timeTV.setTypeface(Typeface.DEFAULT_BOLD);
			timeTV.setTextColor(holder.getContext().getResources().getColor(R.color.black));
			timeTV.setTag("");
		}
		// The amount is formatted with two decimals and followed by the baht suffix.
		timeTV.setText(MikeUtils.getCurrencyString(jData.getString("amount"), 2)+MikeUtils.bahtStr);
		
		String convertDate=TowUtils.getConvertDate(infromDate);
		MikeUtils.setTextView(holder, R.id.order_status_text, "แจ้งชำระเมื่อ "+convertDate);
		
	//Status Icon
		setPaymentIcons(jData.getString("status"), (ImageView)holder.findViewById(R.id.order_title_status_icon));
		
	//Container
		int height=monitorSize.x*216/577;
		// The card height is 216/577 of the screen width; for example, 1080px gives 404px. List
		// items get list layout params and all other holders get plain ones.
		if(isList)MikeUtils.setSizeList(holder, monitorSize.x, height);
		else MikeUtils.setSize(holder, monitorSize.x, height);
		
	//Bank Account
		int bankHeight=monitorSize.x*80/577;
		JSONObject bank=jData.getJSONObject("bank");
		ViewGroup bg=((ViewGroup)holder.findViewById(R.id.white_bg));
		View bankRow=holder.findViewById(R.id.payment_bank_row);
		// The bank row is inflated and added to the white background only on the first call. Later
		// calls on the same holder find it by id and update it.
		if(bankRow==null){
			bankRow=inflater.inflate(R.layout.payment_bank_row, null);
			bg.addView(bankRow);
		}
		AutoResizeTextView bankNum=(AutoResizeTextView) bankRow.findViewById(R.id.payment_bank_num);
		String key=bank.getString("key").toLowerCase();
		// PayPal and payatall numbers are shown exactly as given. Every other bank number is
		// formatted by MikeUtils.getBankStyle.
		if(key.equals("paypal")||key.equals("payatall")){
			bankNum.setText(bank.getString("number"));
		}else{
			bankNum.setText(MikeUtils.getBankStyle(bank.getString("number")));
		}
		
		AutoResizeTextView bankDate=(AutoResizeTextView) bankRow.findViewById(R.id.payment_bank_date);
        
        String datetext=jData.getString("date");
        String formatdate=MikeUtils.timeTellerOrder(datetext);
        String formattime=jData.getString("time");
        // A space is appended so that only a ":00" at the very end matches. For example,
        // "14:30:00" becomes "14:30 " and "14:00" becomes "14 " before the Thai suffix is added.
        formattime=(formattime+" ").replace(":00 "," ")+"น.";
        bankDate.setText("ชำระเมื่อ : "+formatdate+" "+formattime);
        
		MikeUtils.setSize(bankRow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		MikeUtils.setSize((ViewGroup)bankRow.findViewById(R.id.payment_bank_banner_frame), MikeUtils.defaultValue, bankHeight);
		ImageView bankimg=(ImageView) bankRow.findViewById(R.id.payment_bank_banner);
		setPaymentBanner(bank.getString("key"), bankimg);
		int fontsize=MikeUtils.convertDip2Pixels(holder.getContext(), 6);
		// All these spacings derive from 6dp. For example, at density 3 that is 18px, so the bank
		// row's top and bottom margins are 18px and the bottom margin of the status and time texts
		// is 2*24 = 48px.
		int fonnmargin=fontsize*8/6;
		int[] margin2={0, fontsize, 0, fontsize};
		MikeUtils.setMargin(bankRow, margin2);
		// The cast requires the bank row's layout params to be RelativeLayout params. The BELOW
		// rule then places the row under the title icon.
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)bankRow.getLayoutParams();
		
		layout.addRule(RelativeLayout.BELOW, R.id.order_title_icon);
		bankRow.setLayoutParams(layout);
		
		int[] margin={MikeUtils.defaultValue,MikeUtils.defaultValue,MikeUtils.defaultValue,fonnmargin*2};
		MikeUtils.setMargin(holder.findViewById(R.id.order_status_text), margin);
		MikeUtils.setMargin(holder.findViewById(R.id.order_time_text), margin);
		holder.findViewById(R.id.order_product_scroll).setVisibility(View.GONE);
	}
	
	/**
	 * Returns a fixed Thai label for each of wait_check, accept, cancel, remove and reject. Any
	 * other code gives an empty string, and a null code throws NullPointerException.
	 */
	public static String setPaymentInThai(String statusEN){
		if (statusEN.equals("wait_check")) {
			return "รอการยืนยัน";
		} else if(statusEN.equals("accept")){
			return "ยืนยันชำระเงินแล้ว";
		} else if(statusEN.equals("cancel")){
			return "ลูกค้ายกเลิก";
		} else if(statusEN.equals("remove")){
			return "ถูกลบ";
		} else if(statusEN.equals("reject")){
			return "ปฏิเสธ";
		}
		return "";
	}
	
	public static void setPaymentIcons(String statusEN, ImageView statusIcon){
		// Picks an icon for the same five statuses, with cancel using the order cancel drawable.
		// Any other status yields -1, which is passed to setImageResource as it is.
		int imgID=statusEN.equals("accept")?R.drawable.payment_accept:statusEN.equals("cancel")?R.drawable.order_cancel:(
                statusEN.equals("reject")?R.drawable.payment_reject:(statusEN.equals("remove")?R.drawable.payment_remove:
                statusEN.equals("wait_check")?R.drawable.payment_wait_check:-1));
		statusIcon.setImageResource(imgID);
	}
	
	/**
	 * The key is compared case-insensitively. PayPal and payatall use bundled drawables; every
	 * other key gets a bitmap from MikeUtils.getBankIcon.
	 */
	public static void setPaymentBanner(final String bankName, ImageView imgv){
		imgv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if(bankName.toLowerCase().equals("paypal")){
			imgv.setImageResource(R.drawable.paypal_i);
		}else if(bankName.toLowerCase().equals("payatall")){
			imgv.setImageResource(R.drawable.payatall_i);
		}else{
			Bitmap bank=MikeUtils.getBankIcon(bankName, imgv.getContext());
			imgv.setImageBitmap(bank);
		}
	}
}
