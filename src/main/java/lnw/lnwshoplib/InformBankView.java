/*
 * Runs a screen where a buyer reports a bank transfer for one order, identified by the intent's
 * orderID. The shop's receiving accounts and image-upload settings are fetched as JSON by mainLoad
 * and shown as tappable rows by setBankViews. The user picks a date and time, types an amount and
 * a comment, and can attach a slip image from the camera or the gallery. On submit, a local slip
 * is first sent to uploadUrl by doUploadImage, whose success handler swaps imagePath for the
 * returned URL and calls realInform to post the form. isInforming and the submit button's colour
 * and text keep a request from being started twice, and isDialogShowed keeps the pickers and the
 * image chooser to one dialog at a time. State survives recreation through the Bundle plus
 * lnwapp.tempVar for JSON and Uri values.
 */
package lnw.lnwshoplib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.CameraUtil;
import mike.utils.MikeHub;
import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformBankView extends LnwActivity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Account number or account id to preselect. setBankViews compares it with both the "number"
     * and the "id" of each bank, and onSaveInstanceState fills it from the chosen row when it is
     * null.
     */
    String defaultBank=null;
    /**
     * True while every bank row is visible, meaning no account is chosen yet; getBankID returns
     * null in that state. A row click flips it, and it is forced to false when the shop has
     * exactly one account.
     */
    boolean isBankExpand=true;
    /**
     * Bank objects from the inform_bank response. setBankViews reads the "bank", "number", "key"
     * and "id" strings of each entry.
     */
    JSONArray bankDatas=null;
    String imagePath=null;

    ShopData shopData;
    Uri imageUri=null;
    boolean isDialogShowed=false; //prevent popup multiple dialog
    /**
     * Holds the "path" and "web_id" values that doUploadImage sends with the image. It stays null
     * until mainLoad succeeds or a saved copy is restored.
     */
    JSONObject uploadData=null;
    String defaultPrice,orderID;
    LnwApplication lnwapp;
    /**
     * Default upload endpoint. mainLoad replaces it with the server's "upload_url".
     */
    String uploadUrl="https://files.example/shop/main/upload_get";
    /**
     * One progress dialog shared by the upload and inform requests. Each path dismisses it in its
     * response handler.
     */
    ProgressDialog pd;
    /**
     * True while an upload or inform request is running. The submit listener does nothing while it
     * is set.
     */
    boolean isInforming=false;
    /**
     * Request code passed to requestPermissions for the camera and storage permissions.
     */
    final int REQUEST_CAMERA_PERMISSION = 110;
    /**
     * Set to true only by the "continue" button of the low-amount warning, so that the realInform
     * call it makes skips the check. realInform sets it back to false after each request it
     * starts, so the override covers one submit.
     */
    boolean ignoreAmountCheck;//determined to ignore alert for amount check

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lnwapp=null;shopData=null;
        MikeUtils.dismissProgressDialog(pd);pd=null;
        orderID=null;defaultPrice=null;bankDatas=null;imagePath=null;
        defaultBank=null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lnwapp=(LnwApplication)getApplication();
//load newResource from last time
       restoreInstanceState(savedInstanceState);
        // RESULT_CANCELED is the only result this class sets, so a caller never sees RESULT_OK
        // from this screen.
        setResult(RESULT_CANCELED);

        setTitle("แจ้งชำระเงิน");
        setContentView(R.layout.inform_view);
        // The shop is passed under its class name. It supplies the header image, the shop name and
        // the API base URL for every request.
        shopData=(ShopData)MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        if(orderID==null) orderID=getIntent().getStringExtra("orderID");
        if(defaultPrice==null)defaultPrice=getIntent().getStringExtra("default_price");
        if(defaultBank==null)defaultBank=getIntent().getStringExtra("default_bank");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		 // Without an order id nothing can be submitted, so a toast is shown and the screen is
		 // closed.
		 if(orderID==null){
             Toast.makeText(this, "order id is not available", Toast.LENGTH_SHORT).show();
             finish();
         }

// take keyboard away when touch blank area
        (findViewById(R.id.inform_bank_main_view)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearingFocus();
                // force finger to child
                ((ViewGroup)v).getChildAt(0).requestFocusFromTouch();//make sure parent not response
                // The touch event itself is still handled by the root view's own onTouchEvent.
                return v.onTouchEvent(event);
            }
        });
//set img top
        final  ImageView myImg=(ImageView)findViewById(R.id.inform_bank_image);
        // Both listener methods return false, which leaves Glide's normal handling, such as
        // showing the loaded image, in place.
        MikeUtils.loadImageTo(shopData.shopImageURL, myImg, new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                return false;
            }
            @Override
            public boolean onResourceReady(Object resource, Object model, final Target target, DataSource dataSource, boolean isFirstResource) {
                final ImageView targett=(ImageView)findViewById(R.id.inform_bank_image);
                // The callback can arrive after the layout is gone, so a missing view ends the
                // work.
                if(targett==null)return false;//view maybe destroy
                // The height is only known after layout. The listener passes that height for both
                // size arguments, then removes itself at the first non-zero height, so it runs
                // once.
                targett.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(targett.getHeight()>0){
                            MikeUtils.setSize(targett,targett.getHeight(),targett.getHeight());
                            MikeUtils.removeOnGlobalLayoutListener(targett,this);
                        }
                    }
                });
                return false;
            }
        });
        MikeUtils.setTextView(this,R.id.inform_bank_shop_name,"ของร้าน" + shopData.getShopName());
        MikeUtils.setTextView(this,R.id.inform_bank_order_nums,orderID);

//set default date and time
        try {
            TextView paydate=(TextView)findViewById(R.id.inform_bank_paydateR);
            // The date is filled only when the field is empty. The current date is formatted as
            // "dd M yyyy", and convertDate turns it into day, Thai month name and Buddhist-era
            // year (Gregorian year plus 543).
            if(paydate.getText().equals("")) {
                String datestr = convertDate(MikeUtils.changeDateString((new Date()).toString(),"EEE MMM dd HH:mm:ss zzz yy", "dd M yyyy"));
                MikeUtils.setTextView(this, R.id.inform_bank_paydateR, datestr);
                paydate.setTag(datestr);
            }
            paydate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAnalyticHelper.doTrack("เปลี่ยนวันที่ชำระเงิน", MyAnalyticAction.click,MyAnalyticCategory.payment,getApplication());
                    // Shared guard with the time picker and the image chooser. It stops a second
                    // dialog while one is open and is cleared again in the dismiss listener.
                    if(isDialogShowed)return;
                    isDialogShowed=true;
                    clearingFocus();
                    v.requestFocus();
                    String datestr=((TextView)v).getText().toString();
                    // The shown text has three space-separated parts: day, Thai month name and
                    // Buddhist-era year. The year goes back to Gregorian by subtracting 543, and
                    // the month becomes 0-based for DatePickerDialog.
                    String datestrPart[]=datestr.split(" ");
                    int year=Integer.valueOf(datestrPart[2])-543;
                    int month=MikeUtils.getMonthNum(datestrPart[1])-1;//java month start 0
                    int day=Integer.valueOf(datestrPart[0]);
                    // This activity is the listener, so onDateSet rewrites the field with the
                    // chosen date.
                    DatePickerDialog dialog=new DatePickerDialog(InformBankView.this, InformBankView.this, year, month, day);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isDialogShowed=false;
                        }
                    });
                }
            });
            TextView paytime=(TextView)findViewById(R.id.inform_bank_paytimeR);
            // The default time is the current "HH:mm" followed by the " น." suffix, which is the
            // same shape onTimeSet writes and realInform parses.
            if(paytime.getText().equals("")){
                String timestr=MikeUtils.changeDateString(( new Date()).toString(),"EEE MMM dd HH:mm:ss zzz yy", "HH:mm") + " น.";
                MikeUtils.setTextView(this, R.id.inform_bank_paytimeR, timestr);
            }
            ((TextView)findViewById(R.id.inform_bank_paytimeR)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAnalyticHelper.doTrack("เปลี่ยนเวลาชำระเงิน", MyAnalyticAction.click,MyAnalyticCategory.payment,getApplication());
                    if(isDialogShowed)return;
                    isDialogShowed=true;
                    clearingFocus();
                    v.requestFocus();
                    // The suffix is stripped before splitting, so "09:05 น." gives hour 9 and
                    // minute 5.
                    String timestr=((TextView)v).getText().toString().replace(" น.", "");
                    String timestrPart[]=timestr.split(":");
                    int hour=Integer.valueOf(timestrPart[0]);
                    int min=Integer.valueOf(timestrPart[1]);
                    // Whether the picker uses 24-hour mode follows the device setting.
                    TimePickerDialog dialog=new TimePickerDialog(InformBankView.this, InformBankView.this, hour, min, DateFormat.is24HourFormat(InformBankView.this));
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isDialogShowed=false;
                        }
                    });
                }
            });
        }catch(Exception e){
            MikeUtils.mikeHandleError(e,"inform bank : parse date time fail");
        }
//hint for amount require
        if(defaultPrice==null) defaultPrice="-";
        final EditText et_payamount=(EditText)findViewById(R.id.inform_bank_payamountR);
        final EditText et_comment=(EditText)findViewById(R.id.inform_bank_comment);
        et_payamount.setHint("Ex. "+MikeUtils.getCurrencyString(defaultPrice) + MikeUtils.bahtStr);
        // The tags let one focus listener tell the amount field from the comment field.
        et_payamount.setTag("money");
        et_comment.setTag("comment");
//check focus to change color for amount line
        View.OnFocusChangeListener focusChangeListener=new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the amount field loses focus, the baht suffix, commas and the second
                // character of bahtStr are stripped. The rest is reformatted with
                // getCurrencyString and the suffix is added again; an empty field stays empty so
                // the hint keeps showing.
                if(!hasFocus){
                    if(v.getTag().toString().equals("money")){
                        EditText textEdit=(EditText)v;
                        String amount=textEdit.getText().toString().replace(MikeUtils.bahtStr, "").replace(",", "").replace(MikeUtils.bahtStr.substring(1, 2), "");
                        if(textEdit.getText().toString().equals("")){
                            textEdit.setText("");
                        }else {
                            amount = MikeUtils.getCurrencyString(amount);
                            textEdit.setText(amount + MikeUtils.bahtStr);
                        }
                         View line=findViewById(R.id.inform_amount_line);
                            // The amount underline goes back to gray when the field loses focus;
                            // it turns blue while the field is focused.
                            if(line!=null)line.setBackgroundColor(getResources().getColor(R.color.lowGray));
                    }
                }else{
                    ((EditText)v).setCursorVisible(true);//can show cursor
                    if(v.getTag().toString().equals("money")){
                        // These flags record which field clearingFocus must unfocus. Only the
                        // listener sets them to true.
                        isMoneyFocus=true;
                        View line=findViewById(R.id.inform_amount_line);
                        if(line!=null)line.setBackgroundColor(getResources().getColor(R.color.blue));
                    }else if(v.getTag().toString().equals("comment")){
                        MyAnalyticHelper.doTrack("ใส่หมายเหตุเพิ่มเติมการชำระเงินทางธนาคาร", MyAnalyticAction.click,MyAnalyticCategory.payment,getApplication());
                        isCommentFocus=true;
                    }
                }
            }
        };
        et_payamount.setOnFocusChangeListener(focusChangeListener);
        et_comment.setOnFocusChangeListener(focusChangeListener);

//load bank infomation if null
        if (bankDatas == null ||defaultBank==null) {
            mainLoad();
        } else {
            try {
                setBankViews();
            } catch (JSONException e) {
                MikeUtils.mikeHandleError(e, "InformBankView read bank view in onCreate crash");
            }
        }

//upload picture
        View billImage=findViewById(R.id.inform_bank_bill_image);
        View billImage2=findViewById(R.id.inform_bank_bill_image2);
        View billImageButton=findViewById(R.id.inform_bank_bill_image_button);

        MikeUtils.setClickEffect(billImage);
        billImage.setOnClickListener(cameraCall);

        MikeUtils.setClickEffect(billImage2);
        billImage2.setOnClickListener(cameraCall);

        MikeUtils.setClickEffect(billImageButton);
        billImageButton.setOnClickListener(cameraCall);
//submit click
        View inform_submit=findViewById(R.id.inform_bank_submit);
        MikeUtils.setClickEffect(inform_submit);
        // A local slip goes through doUploadImage, whose success handler calls realInform. A null
        // path or an already uploaded URL goes straight to realInform, after any leftover progress
        // dialog is dismissed and the button is reset.
        inform_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("กดแจ้งชำระเงินทางธนาคาร", MyAnalyticAction.click,MyAnalyticCategory.payment,getApplication());
                clearingFocus();
                v.requestFocus();
                if (!isInforming) {
                    //a local image is uploaded before informing
                    if(imagePath==null||(!imagePath.contains("/data/user")&&!imagePath.contains("file://"))) {
                        if(pd!=null&&pd.isShowing()){
                            pd.dismiss();
                            setTextToButton(null);
                        }
                        realInform();
                    }else{
                        doUploadImage();
                    }
                }
            }
        });
        //restore uploaded picture
        if(imagePath!=null)doSetImageView();
        // The close icon drops the chosen slip and brings back the upload placeholder.
        findViewById(R.id.inform_bank_bill_image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetUploadImage();
            }
        });
    }
    private void openCamera(){
        // The photo comes back in onActivityResult under CameraUtil.REQUEST_CAMERA, with its path
        // in CameraUtil.mCurrentPhotoPath.
        CameraUtil.dispatchTakePictureIntent(this);
    }
    private void mainLoad(){
        // Fetches the inform_bank JSON for the shop. It is called from onCreate and again after a
        // successful login result, and a response with error 1 leaves every field unchanged.
        new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject jObject=MikeUtils.mikeReadJson(response, InformBankView.this,true);
                    if(jObject.getInt("error")==1)return;
                    uploadData=jObject.getJSONObject("upload_data");
                    uploadUrl=jObject.getString("upload_url");
                    bankDatas=jObject.getJSONArray("banks");
                    // The rows are built only after bankDatas, uploadData and uploadUrl have all
                    // been set from the same response.
                    setBankViews();
                }catch (Exception e){
                    MikeUtils.mikeHandleError(e, "inform bank : read main json fail");
                }
            }
        }, (LnwApplication)getApplication()).execute(MikeUtils.getNewApiURL(shopData)+"/json/inform_bank");
    }
    private void setBankViews() throws JSONException {
        // Inflates one row per bank and tags it with the bank's id. A row click toggles between
        // showing every account and showing only the clicked one, which counts as the selection.
        MikeUtils.setTextView(this, R.id.inform_bank_account_title, "โปรดเลือกบัญชีที่โอนเงินเข้า (" + bankDatas.length() + ")");
        LinearLayout inform_bank_layouts=(LinearLayout)findViewById(R.id.inform_bank_banks);
        int defaultPosition=-1;
        for(int j=0;j<bankDatas.length();j++) {
            JSONObject bankObj = null;
            bankObj = bankDatas.getJSONObject(j);
            // If several banks match defaultBank, the last match wins.
            if(defaultBank!=null&&(defaultBank.equals(bankObj.getString("number"))||defaultBank.equals(bankObj.getString("id")))) {
                defaultPosition=j;
            }
            View view = getLayoutInflater().inflate(R.layout.inform_bank_row, null);
            inform_bank_layouts.addView(view);
            // The row text is the bank name, " : ", then the account number as formatted by
            // getBankStyle.
            MikeUtils.setTextView(view,R.id.textView1,(bankObj.getString("bank") + " : " + MikeUtils.getBankStyle(bankObj.getString("number"))));
            ((ImageView)view.findViewById(R.id.imageView1)).setImageBitmap(MikeUtils.getBankIcon(bankObj.getString("key"), view.getContext()));
            // getBankID reads this tag from the only visible row to find the chosen account.
            view.setTag(bankObj.getString("id"));
            MikeUtils.setClickEffect(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearingFocus();
                    v.requestFocus();
                    ViewGroup layouts=(ViewGroup)v.getParent();
                    // With a single row there is nothing to toggle; that case gets its own
                    // listener after the loop.
                    if(layouts.getChildCount()>1) {
                        //expanding
                        TextView titleA = (TextView)findViewById(R.id.inform_bank_account_title);
                        // When expanded, a click keeps only the clicked row visible, which selects
                        // it. When collapsed, a click shows every row again and clears the
                        // selection, and the title goes back to showing the row count.
                        if (isBankExpand) {
                            //expand clicking
                            for (int k = 0; k < layouts.getChildCount(); k++) {
                                if (layouts.getChildAt(k) == v) {
                                    layouts.getChildAt(k).setVisibility(View.VISIBLE);
                                } else {
                                    layouts.getChildAt(k).setVisibility(View.GONE);
                                }
                            }
                            titleA.setText("บัญชีที่โอนเงิน");
                        } else {
                            //unexpanding
                            for (int l = 0; l < layouts.getChildCount(); l++) {
                                layouts.getChildAt(l).setVisibility(View.VISIBLE);
                            }
                            titleA.setText( "โปรดเลือกบัญชีที่โอนเงินเข้า (" + layouts.getChildCount() + ")");
                        }
                        isBankExpand = !isBankExpand;
                    }
                }
            });
        }
        // With a single account it is selected at once, so getBankID returns its id without any
        // tap.
        if(bankDatas.length()==1){
            //unexpandable
            isBankExpand=false;
            TextView titleA = (TextView)findViewById(R.id.inform_bank_account_title);titleA.setText("บัญชีที่โอนเงิน");
            titleA.setTextColor(Color.BLACK);
            // The single row's toggle listener is replaced by one that only shows a toast.
            MikeUtils.setClickEffect(inform_bank_layouts.getChildAt(0));
            inform_bank_layouts.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(InformBankView.this, "ไม่มีบัญชีธนาคารอื่นให้เลือก", Toast.LENGTH_SHORT).show();
                }
            });
        }else if(defaultBank!=null&&defaultPosition>=0){
             inform_bank_layouts.getChildAt(defaultPosition).performClick();
        }
    }
    private void setInformState(boolean isDoingInform){
        // Does nothing once the activity is finishing or destroyed, because a late response
        // handler can still call it.
        if(isDestroyed()||isFinishing())return;
        View inform=findViewById(R.id.inform_bank_submit);
        // The busy state turns the button gray and makes submit ignore clicks; the idle state
        // turns it blue.
        if(isDoingInform) {
            isInforming = isDoingInform;
            inform.setBackgroundColor(getResources().getColor(R.color.medGray));
        }else{
            isInforming = isDoingInform;
            inform.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }
    private void realInform(){
        // Checks run in order and each one stops the call with a toast: a bank is chosen, the
        // amount is present and numeric, the amount is not below the price unless confirmed, and
        // no local image is left. Only then is the form posted.
        final String bankID=getBankID();
        // Null means the list is still expanded. An empty string (collapsed, but no tagged visible
        // row) passes this check.
        if(bankID==null){
            Toast.makeText(this, "กรุณาเลือกธนาคารที่ใช้แจ้งชำระ", Toast.LENGTH_SHORT).show();
            return;
        }
        final  String date=getDateString();
        // The time is sent as two strings with their leading zeros, for example "09" and "05".
        String timeStr[]= ((TextView)findViewById(R.id.inform_bank_paytimeR)).getText().toString().replace(" น.", "").split(":");
        String hour=timeStr[0];
        String min=timeStr[1];
        // Formatting is stripped before the checks, so "1,500.00" followed by bahtStr becomes
        // "1500.00".
        final String amount=((EditText)findViewById(R.id.inform_bank_payamountR)).getText().toString().replace(MikeUtils.bahtStr, "").replace(",", "");
        if(amount.equals("")){
            Toast.makeText(this, "กรุณาระบุจำนวนเงินที่โอน", Toast.LENGTH_SHORT).show();
            return;
        }else if(!amount.matches("^\\d*\\.?\\d*$")||(amount!=null&&amount.equals("-"))){
            Toast.makeText(this, "กรุณากรอกจำนวนเงินให้ถูกต้อง", Toast.LENGTH_SHORT).show();
            return;
        }else if(!ignoreAmountCheck&&MikeUtils.isNumeric(amount)&&(defaultPrice!=null&&MikeUtils.isNumeric(defaultPrice)&&Double.valueOf(amount) < Double.valueOf(defaultPrice))){
            new AlertDialog.Builder(InformBankView.this)
                .setMessage("จำนวนเงินที่ระบุน้อยกว่าราคาที่กำหนด")
                .setPositiveButton("ทำต่อ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ignoreAmountCheck=true;
                        realInform();
                    }
                }).setNegativeButton("แก้ไข", null).show();
            return;
        }else if(imagePath!=null&&(imagePath.contains("/data/user")||imagePath.contains("file://"))){
            Toast.makeText(this, "อัพโหลดไฟล์รูปภาพผิดพลาดกรุณาแก้ไขภาพ", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any earlier dialog is dismissed before the new one is stored in pd, so only one dialog
        // is left showing.
        MikeUtils.dismissProgressDialog(pd);pd=MikeUtils.getProgressDialog(this,"doing inform...") ;
        setTextToButton("doing inform...");
        setInformState(true);
        final String comment=((EditText)findViewById(R.id.inform_bank_comment)).getText().toString();
        List<Pair<String,String>> parameter=new ArrayList<Pair<String,String>>();
            parameter.add(new Pair<String, String>("bank", bankID));
            parameter.add(new Pair<String, String>("date", date));
            parameter.add(new Pair<String, String>("hour", hour));
            parameter.add(new Pair<String, String>("min", min));
            parameter.add(new Pair<String, String>("amount", amount));
            // "file" carries the uploaded URL, or null when no slip was attached.
            parameter.add(new Pair<String, String>("file", imagePath));
            parameter.add(new Pair<String, String>("detail", comment));
            parameter.add(new Pair<String, String>("orders", orderID+""));
        new mikeHTTP(parameter,new MikeHTTPInterface() {
            @Override
            public void onResponse(String response) {
                if(InformBankView.this==null)return;
                if(pd!=null)pd.dismiss();
                // The button is reset before the response is parsed, so the early returns below
                // still leave it idle.
                setTextToButton(null);
                try {
                    JSONObject jObject;
                    jObject=MikeUtils.mikeReadJson(response, InformBankView.this, true,false);
                    if(MikeUtils.checkJsonError(jObject))return;
                    if (jObject.getInt("error")==0) {
                        AlertDialog.Builder builder=new AlertDialog.Builder(InformBankView.this);
                        builder.setTitle("แจ้งชำระเงินเรียบร้อย");
                        // Item 0 opens the payment order list and closes this screen; item 1 only
                        // closes it.
                        builder.setItems(new String[]{"ตรวจสอบรายการชำระเงิน", "ปิด"},new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                clearingFocus();
                                if(which==0) {
                                    MikeHub.openOrderSelectOrder(InformBankView.this,"payment", shopData);
                                    finish();
                                }else if(which==1){
                                    finish();
                                }
                            }
                        });
                        builder.show();

                    } else {
                        Toast.makeText(InformBankView.this, "แจ้งชำระเงินผิดพลาด กรุณาติดต่อผู้ให้บริการ", Toast.LENGTH_SHORT).show();
                    }
                } catch(Exception e) {
                    MikeUtils.mikeHandleError(e, "inform bank : submit fail " + response);
                }
                // Runs after both success and failure handling, so a later submit is possible.
                setInformState(false);
            }
        }).execute(new String[]{MikeUtils.getNewApiURL(shopData)+"/json/inform_bank_submit_login?"+MikeUtils.getCookieWithTime(lnwapp)});
        // This runs as soon as the request has started, so the low-amount override applies only to
        // the submit that was just sent.
        ignoreAmountCheck=false;
    }
    private void doUploadImage(){
        // Only non-URL paths are uploaded. The form fields come from uploadData, so a null
        // uploadData or a missing key throws and is handled by the outer catch.
        if(imagePath!=null&&!imagePath.contains("http")){
            pd=MikeUtils.getProgressDialog(this, "uploading image...");
            setTextToButton("uploading image...");
            setInformState(true);
            try {
                List<Pair<String,String>> parameter=new ArrayList<Pair<String,String>>();
                // A missing user name, or a profile not loaded yet, is sent as "GUEST".
                String user=lnwapp.userData==null||lnwapp.userData.name==null?"GUEST":lnwapp.userData.name;//guest upload when no user name
                parameter.add(new Pair<String, String>("user_id", user));
                parameter.add(new Pair<String, String>("path", uploadData.getString("path")));
                parameter.add(new Pair<String, String>("web_id", uploadData.getString("web_id")));
                parameter.add(new Pair<String, String>("file", imagePath));
                mikeHTTP task=new mikeHTTP(parameter,new  MikeHTTPInterface() {
                    @Override
                    public void onResponse(String data) {
                        if (InformBankView.this == null) return;
                        if (pd != null) pd.dismiss();
                        setTextToButton(null);
                        try {
                            if (data != null && data.length() > 0) {
                                JSONObject jObject = new JSONObject(data);
                                if (jObject.getString("status").equals("success")) {
                                    // A "success" reply gives the stored URL with JSON backslash
                                    // escapes removed, for example "a\/b.jpg" becomes "a/b.jpg".
                                    // It becomes imagePath, and the inform continues with it.
                                    imagePath = jObject.getString("url").replace("\\", "");
                                    Log.d("myapp", "upload success");
                                    realInform();//continue informing once the upload finished
                                } else {
                                    // On a non-success status the slip is dropped, so the next
                                    // submit goes straight to realInform without an image.
                                    imagePath = null;
                                    Toast.makeText(InformBankView.this, "upload image fail", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // An empty reply leaves imagePath local, so the next submit tries
                                // the upload again.
                                Toast.makeText(InformBankView.this, "upload image fail data is null", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            MikeUtils.mikeHandleError(e, "inform bank : upload image reply fail "+data);
                        }
                    }
                });
                task.setUploadImage(true);
                task.execute(new String[]{uploadUrl});
            }catch (Exception e){
                // Failure while building the request: the dialog and button are reset so the user
                // can retry.
                MikeUtils.dismissProgressDialog(pd);
                setTextToButton(null);
                Toast.makeText(InformBankView.this, "upload image fail", Toast.LENGTH_SHORT).show();
                MikeUtils.mikeHandleError(e, "inform bank : create data for upload fail");
            }
        }
    }
//create folder in path use when cache image
    private void checkMakeDir(String path){
        // mkdir creates only the last level of the path, and its result is not checked.
        File file = new File(path);
        if(!file.isDirectory()){
            file.mkdir();
        }
    }
    private String getDateString(){
        // Turns the shown "d <Thai month> <Buddhist-era year>" into a zero-padded Gregorian
        // "yyyy-MM-dd". For example, day 5 of month 3 ends in "-03-05", and the year is the shown
        // year minus 543.
        String datestr = ((TextView) findViewById(R.id.inform_bank_paydateR)).getText().toString();
        String datestrPart[] = datestr.split(" ");
        int year = Integer.valueOf(datestrPart[2]) - 543;//convert to eng
        int month = MikeUtils.getMonthNum(datestrPart[1]);
        int day = Integer.valueOf(datestrPart[0]);
        String dayStr=day<10?("0"+day):(day+"");
        String montStr=month<10?("0"+month):(month+"");
        return year + "-" + montStr + "-" + dayStr;
    }
    private String getBankID(){
        // Returns null while the list is expanded. Otherwise it returns the tag of the visible
        // tagged row (the last one if several), with dashes removed.
        if(isBankExpand)return null;
        LinearLayout inView = ((LinearLayout)findViewById(R.id.inform_bank_banks));
        String bankData=null;
        for(int i=0;i<inView.getChildCount();i++) {
            if(inView.getChildAt(i).getVisibility()==View.VISIBLE&&inView.getChildAt(i).getTag()!=null) {
                bankData=inView.getChildAt(i).getTag().toString();
            }
        }
        if(bankData==null)return "";//need to return something for empty bank, not null
        return bankData.replace("-","");
    }
    private String convertDate(String date){
        // Takes "dd M yyyy" with a numeric month, replaces the month with its Thai name and adds
        // 543 to the year.
        String datePart[]=date.split(" ");
        datePart[1]= MikeUtils.getThaiMonth(Integer.valueOf(datePart[1]));
        datePart[2]=(Integer.valueOf(datePart[2])+543)+"";
        return datePart[0]+" "+datePart[1]+" "+datePart[2];
    }
    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Zero-pads both parts, so hour 9 and minute 5 become "09:05 น.", the format the click
        // handler and realInform parse.
        String hour = hourOfDay < 10 ? ("0" + hourOfDay) : hourOfDay + "";
        String min=minute<10?("0"+minute):minute+"";
        MikeUtils.setTextView(this, R.id.inform_bank_paytimeR,hour+":"+min+" น.");
    }
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // DatePicker months are 0-based, hence the +1. The day is not padded here; getDateString
        // pads it when the form is sent.
        MikeUtils.setTextView(this,R.id.inform_bank_paydateR,dayOfMonth + " " + MikeUtils.getThaiMonth(month + 1) + " " +(year + 543));
    }
    @Override
    //handles login, camera and gallery results
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful login reloads the bank data. The camera and gallery results set imagePath
        // and show the preview.
        if(requestCode==LnwApplication.requestCodeLoginView){
            if(resultCode==RESULT_OK){
                mainLoad();
            }
        }else if (resultCode == RESULT_OK) {
            if(requestCode==CameraUtil.REQUEST_CAMERA) { // slip-image-camera

                imagePath=CameraUtil.mCurrentPhotoPath;//new slip image
                // For a camera result the path comes from CameraUtil.mCurrentPhotoPath; setPic is
                // then called on this activity with null arguments.
                CameraUtil.setPic(this, null,null);
            }else if (requestCode == CameraUtil.REQUEST_PICK) {//slip-image gallery
                try {
                    // For a gallery result the chosen content Uri is opened as a stream for
                    // CameraUtil.setPic, and imagePath is then taken from
                    // CameraUtil.lastCacheFilePath.
                    Uri imgUri=data.getData();
                    CameraUtil.lastPickImagePath=imgUri;
                    CameraUtil.setPic(getContentResolver().openInputStream(imgUri),this);

                    imagePath=CameraUtil.lastCacheFilePath;//new slip image, from gallery
                } catch (FileNotFoundException e) {
                    MikeUtils.mikeHandleError(e, "inform bank view");
                }
            }
            // Runs for every RESULT_OK that is not the login request.
            doSetImageView();
        }
        // The chooser flag is cleared for every result, whatever the request code.
        isDialogShowed=false;
        super.onActivityResult(requestCode, resultCode, data);
    }
    private void doSetImageView(){
        // Shows the preview and the close icon, hides the upload button and loads imagePath into
        // the preview.
        final ImageView imView=(ImageView)findViewById(R.id.inform_bank_bill_image2);
        TextView view=(TextView)findViewById(R.id.inform_bank_bill_image);
        ImageView imClose=(ImageView)findViewById(R.id.inform_bank_bill_image_close);
        View uploadDetail=findViewById(R.id.inform_bank_bill_image_button);
        imView.setVisibility(View.VISIBLE);
        uploadDetail.setVisibility(View.GONE);
        imClose.setVisibility(View.VISIBLE);
        imView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if(imagePath!=null){
            MikeUtils.loadImageTo(imagePath, imView, new RequestListener() {
                @Override
                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                    // The full-screen click handler is attached only once the preview has a real
                    // height, and the listener removes itself after that.
                    imView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            if(imView.getHeight()>0){
                                MikeUtils.setClickEffect(imView);
                                imView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clearingFocus();
                                        v.requestFocus();
                                        Intent showImage=new Intent(InformBankView.this,ProductImageFullView.class);
                                        showImage.putExtra("image_name","เอกสารชำระเงิน");
                                        // imagePath is read at click time, so after an upload the
                                        // viewer gets the server URL.
                                        showImage.putExtra("imageurls",new String[]{imagePath});
                                        startActivity(showImage);
                                    }
                                });
                                MikeUtils.removeOnGlobalLayoutListener(imView,this);
                            }
                        }
                    });
                    imView.invalidate();
                    imView.requestLayout();
                    return false;
                }
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                    return false;
                }
            });
        }
    }
    private void resetUploadImage(){
        // Reverses doSetImageView and sets imagePath to null, so the next submit skips the upload.
        ImageView imView=(ImageView)findViewById(R.id.inform_bank_bill_image2);
        TextView view=(TextView)findViewById(R.id.inform_bank_bill_image);
        ImageView imClose=(ImageView)findViewById(R.id.inform_bank_bill_image_close);
        View uploadDetail=findViewById(R.id.inform_bank_bill_image_button);
        uploadDetail.setVisibility(View.VISIBLE);
        imView.setVisibility(View.GONE);
        imClose.setVisibility(View.GONE);
        imView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imView.setImageResource(R.drawable.inform_upload_icon);
        // The preview reopens the chooser instead of the full-screen viewer.
        imView.setOnClickListener(cameraCall);
        imagePath=null;
    }
    /**
     * convert content uri to real path
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        // Returns the DATA column of the first row for the Uri, or null on any failure. The cursor
        // is closed in every case.
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            MikeUtils.mikeHandleError(e );
            return null;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // Opens the Uri read-only, decodes it and closes the descriptor before returning the
        // bitmap.
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }
    private String getLastImagePathGallery(Intent data){
        // Turns a gallery result into a file path. An old gallery3d provider authority is
        // rewritten first. For the renamed provider, the Uri path is returned when DISPLAY_NAME
        // exists; other providers give the DATA column, and the Uri path is the fallback when
        // there is no cursor.
        if(data!=null){
            String realPath;
            Uri returnUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
            Cursor cursor = getContentResolver().query(returnUri, projection, null, null, null);
            //The first switch for getting the absolute URIs of the gallery images
            if (returnUri.toString().startsWith("content://com.android.gallery3d.provider")) {
                returnUri = Uri.parse(returnUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }
            if (cursor != null){
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (returnUri.toString().startsWith("content://com.google.android.gallery3d")) {
                    int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                    if (index != -1) {
                        realPath = returnUri.getPath();
                        cursor.close();
                        return realPath;
                    } else {
                        cursor.close();
                        return null;
                    }
                } else {
                    realPath= cursor.getString(columnIndex);
                    return realPath;
                }
            }else{

                if (returnUri!=null&&returnUri.toString().length() > 0) {
                    realPath = returnUri.getPath();
                    return realPath;
                } else {
                    return null;
                }
            }
        }else{
            return null;
        }
    }
    View.OnClickListener cameraCall=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Uses the same one-dialog guard as the pickers; the dismiss listener below clears it.
            if(isDialogShowed)return;
            isDialogShowed=true;
            clearingFocus();
            v.requestFocus();

            AlertDialog.Builder builder=new AlertDialog.Builder(InformBankView.this);
            builder.setTitle("ช่องทางการเลือกรูป");
            builder.setItems(new String[]{"Camera", "Image Library"}, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MyAnalyticHelper.doTrack("อัพโหลดหลักฐานการชำระเงิน", MyAnalyticAction.click,MyAnalyticCategory.payment,getApplication());
                    clearingFocus();
                    if(which==0){
                        // The camera opens only when both the camera and storage permissions are
                        // granted. Otherwise both are requested, and onRequestPermissionsResult
                        // opens the camera if none is denied.
                        if (ContextCompat.checkSelfPermission(InformBankView.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED  && ContextCompat.checkSelfPermission(InformBankView.this, Manifest.permission.CAMERA)
                                == PackageManager.PERMISSION_GRANTED
                                ) {
                            openCamera();
                        } else {
                            ActivityCompat.requestPermissions(InformBankView.this,
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE  },
                                    REQUEST_CAMERA_PERMISSION);
                        }

                    }else{
                        // The gallery pick returns in onActivityResult under
                        // CameraUtil.REQUEST_PICK.
                        CameraUtil.dispatchPickPhotoIntent(InformBankView.this);
                    }
                }
            });

            MikeUtils.showAlert(builder.create(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShowed=false;
                }
            });

        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String bankID=getBankID();
        if(orderID!=null) outState.putString("orderID", orderID);
        if(defaultPrice!=null) outState.putString("defaultPrice", defaultPrice);
        if(defaultBank!=null) outState.putString("defaultBank", defaultBank);
        else if(bankID!=null&&!bankID.equals(""))outState.putString("defaultBank", bankID);
        outState.putBoolean("isBankExpand", isBankExpand);
        if(bankDatas!=null) lnwapp.tempVar.put("bankDatas", bankDatas);
        if(uploadData!=null) lnwapp.tempVar.put("uploadData", uploadData);
        if(imagePath!=null) outState.putString("imagePath", imagePath);
        if(imageUri!=null) lnwapp.tempVar.put("imageUri", imageUri);
        outState.putBoolean("ignoreAmountCheck", ignoreAmountCheck);

        super.onSaveInstanceState(outState);
    }
    protected void restoreInstanceState(Bundle savedInstanceState) {
        // Called from onCreate before the intent extras are read. The tempVar entries are removed
        // after reading, so a later instance does not pick them up.
        if(savedInstanceState==null) return;
        if(lnwapp==null)lnwapp=(LnwApplication)getApplication();
        orderID=savedInstanceState.getString("orderID");
        defaultPrice=savedInstanceState.getString("defaultPrice");
        defaultBank=savedInstanceState.getString("defaultBank");
        isBankExpand=savedInstanceState.getBoolean("isBankExpand");
        JSONArray savedBanks=(JSONArray)lnwapp.tempVar.get("bankDatas");
        if(savedBanks!=null)bankDatas=savedBanks;
        imagePath=savedInstanceState.getString("imagePath");
        Uri savedUri=(Uri)lnwapp.tempVar.get("imageUri");
        if(savedUri!=null)imageUri=savedUri;
        JSONObject savedUploadData=(JSONObject)lnwapp.tempVar.get("uploadData");
        if(savedUploadData!=null)uploadData=savedUploadData;
        ignoreAmountCheck=savedInstanceState.getBoolean("ignoreAmountCheck");
        lnwapp.tempVar.remove("bankDatas");
        lnwapp.tempVar.remove("imageUri");
        lnwapp.tempVar.remove("uploadData");
        super.onRestoreInstanceState(savedInstanceState);
    }
    private void setTextToButton(String text){
        // Null or empty text means idle: the state is reset and the default label is shown. Any
        // other text is shown as the busy label.
        if (text == null || text.equals("")) {
            setInformState(false);
            text = "แจ้งชำระเงิน";
        }
        MikeUtils.setTextView(findViewById(R.id.inform_bank_submit), R.id.textView1, text);
    }
    /**
     * Writes the image as a JPEG to "upload.img" in the app files dir, from either a Bitmap or a
     * path string with "file:/" removed. Under 2 MiB it uses quality 100. Above that, quality is
     * 2097152 / size × 100 − 8, with a floor of 55: a 3145728-byte file gives 58, and a
     * 4194304-byte file gives 42, raised to 55.
     */
    public class CompressImageTask extends AsyncTask<Object, Void, Boolean> {
        String errorStr="";
        @Override
        protected Boolean doInBackground(Object... images) {
            checkMakeDir( getFilesDir().getAbsolutePath());
            File imageFile = new File(getFilesDir(), "/upload.img");
            //convert string path to bitmap
            Bitmap bitmap=null;
            long originSize;
            if(images[0] instanceof Bitmap){
                bitmap=(Bitmap)images[0];
                originSize=sizeOf(bitmap);
            }else {
                String path=((String)images[0]).replace("file:/","");
                originSize=(new File(path)).length();
                bitmap=BitmapFactory.decodeFile(path);
            }
            // For a Bitmap input, the size compared is its in-memory byte count rather than a file
            // size.
            if(originSize<2097152){//under the 2MB limit, saved at full quality
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    int qt = 100;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, qt, out);
                    out.close();
                } catch (Exception e) {
                    errorStr = "ย่อขนาดภาพผิดพลาด#1 กรุณาย่อขนาดภาพด้วย โปรแกรมเสริมอื่น";
                    // doInBackground runs off the UI thread, so alerts are posted through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MikeUtils.showAlert(new AlertDialog.Builder(InformBankView.this)
                                    .setTitle("ย่อขนาดภาพผิดพลาด#1").setMessage(errorStr).create());
                        }
                    });

                    Log.d("lnw", errorStr);
                    MikeUtils.mikeHandleError(e, "compress upload image : fail");
                }
                return true;
            }else{
                try {
                    FileOutputStream out = new FileOutputStream(imageFile);
                    float qt=(2097152/(float)originSize)*100;//find percent
                    qt=qt-8;//keep the result under 2MB
                    if(qt<55)qt=55;

                    bitmap.compress(Bitmap.CompressFormat.JPEG, (int)qt, out);
                    out.close();

                } catch (Exception e) {
                    errorStr = "ย่อขนาดภาพผิดพลาด#1 กรุณาย่อขนาดภาพด้วย โปรแกรมเสริมอื่น";
                    Log.d("lnw", errorStr);
                    MikeUtils.mikeHandleError(e, "compress upload image : fail");
                }
                // Even after compression the file can exceed 2 MiB. The task then reports failure
                // and shows an alert.
                if(imageFile.length()>2097152){//still over the 2MB limit
                    errorStr = "ย่อขนาดภาพผิดพลาด#2 กรุณาย่อขนาดภาพด้วย โปรแกรมเสริมอื่น";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MikeUtils.showAlert(new AlertDialog.Builder(InformBankView.this)
                                    .setTitle("ย่อขนาดภาพผิดพลาด#2").setMessage(errorStr).create());
                        }
                    });

                    Log.d("lnw", errorStr);
                    return false;
                }
            }
            return true;
        }
        protected int sizeOf(Bitmap data) {
            // Both branches give the same byte count; getByteCount is only available from API 12.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                return data.getRowBytes() * data.getHeight();
            } else {
                return data.getByteCount();
            }
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Any error text set during the background work is also shown as a toast.
            if(errorStr!=null&&errorStr.length()>0){
                Toast.makeText(getApplicationContext(),errorStr,Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }
    }
    boolean isMoneyFocus=false;
    boolean isCommentFocus=false;
    private void clearingFocus(){//clear focus for all edittext
        // Only fields flagged by the focus listener are handled. For each, the cursor is hidden,
        // focus moves to the shop image, the field loses focus, the keyboard is hidden and the
        // flag is reset.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(isMoneyFocus){
            EditText moneyText=(EditText)findViewById(R.id.inform_bank_payamountR);
            moneyText.setCursorVisible(false);
            findViewById(R.id.inform_bank_image).requestFocus();
            moneyText.clearFocus();
            imm.hideSoftInputFromWindow(moneyText.getWindowToken(), 0);
            isMoneyFocus=false;
        }
       if(isCommentFocus){
            EditText commentText=(EditText)findViewById(R.id.inform_bank_comment);
            commentText.setCursorVisible(false);
            findViewById(R.id.inform_bank_image).requestFocus();
            commentText.clearFocus();
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
            isCommentFocus=false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied=false;
        for(int i=0;i<grantResults.length;i++){
            // isDenied is true when any permission was DENIED. The camera
            // is opened only when no result is a denial, so an empty grantResults array also opens
            // it.
            if(grantResults[i]==PackageManager.PERMISSION_DENIED){isDenied=true;break;}
        }
        if(!isDenied){

            openCamera();


        }else{
            // On denial the user is asked again. The positive button repeats the same request,
            // which comes back to this method; the negative button only closes the dialog.
            new AlertDialog.Builder(InformBankView.this)
                    .setMessage("กรุณาอนุญาตการเข้าถึงกล้องและที่จัดเก็บภาพ")
                    .setPositiveButton("ตกลง", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(InformBankView.this,
                                    new String[]{Manifest.permission.CAMERA  ,Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    REQUEST_CAMERA_PERMISSION);
                        }
                    })
                    .setNegativeButton("ไม่อณุญาติ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();


                        }
                    })
                    .show();
        }


    }
}
