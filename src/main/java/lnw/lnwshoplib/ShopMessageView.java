/*
 * Shows a contact form that posts a shopper's name, phone, email, subject and message to a shop's
 * send_message JSON endpoint. onCreate may read a shop from the launching intent, inflates the
 * form and prefills contact fields for a logged-in user. It then wires a touch listener that hides
 * the keyboard, a one-shot layout listener that sizes the header backgrounds, a focus listener
 * that scrolls the focused field into view, and the send button's click handler. On click, the
 * fields are validated in a fixed order, a progress dialog is stored in pd, and mikeHTTP runs the
 * request; its callback dismisses pd and reports the outcome by toast. onDestroy nulls pd, so a
 * response arriving after the screen closes is ignored.
 */
package lnw.lnwshoplib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.mikeHTTP;

import org.json.JSONObject;

public class ShopMessageView extends LnwActivity {
    ViewGroup mainView;
    /**
     * The activity itself, used as the Toast context inside anonymous listeners where `this` would
     * be the listener; cleared in onDestroy.
     */
    ShopMessageView self;
    /**
     * Progress dialog of the send in flight; the response callback returns early when this is
     * null.
     */
    ProgressDialog pd;
    /**
     * Shop whose API base is used for the message URL; null unless the intent's "type" extra is
     * "shop", and then the fixed default URL is used.
     */
    ShopData shopData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.self = this;

        // A missing "type" extra, or any value other than "shop", leaves shopData null.
        String type = getIntent().getStringExtra("type");
        if (type != null) {

            if (type.equals("shop")) {
                this.shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
            }
        }
        mainView = (ViewGroup) getLayoutInflater().inflate(R.layout.shop_message_view,null);
        setContentView(mainView);

        FrameLayout sendLayout;

        // A touch on the background hides the keyboard and moves focus to the first child, so no
        // text field keeps it; the event is then passed to the view's own onTouchEvent and its
        // result returned.
        mainView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                clearingFocus();
                ((ViewGroup)v).getChildAt(0).requestFocusFromTouch();
                return v.onTouchEvent(event);
            }
        });

        MikeUtils.setShadowToViewWithPadding((RelativeLayout) mainView.findViewById(R.id.shop_message_frame),6);


        // Sizing waits for the first layout pass, when the header's width and the send button's
        // position are known.
        mainView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        View header2 = mainView.findViewById(R.id.shop_contact_header_bg2);
                        View header = mainView.findViewById(R.id.shop_contact_header_bg);
                        FrameLayout sendLayout = (FrameLayout) mainView.findViewById(R.id.shop_message_send);
                        // header2 gets height = send button bottom - header height + 25 px; for
                        // example, bottom 900 and header 300 give 625.
                        MikeUtils.setSize(header2,MikeUtils.defaultValue,sendLayout.getBottom()-header.getHeight()+25);

                        // The listener removes itself, so later layout passes do not resize again;
                        // the rest of this call still runs.
                        MikeUtils.removeOnGlobalLayoutListener(mainView, this);

                        ImageView headerImg = (ImageView) header.findViewById(R.id.shop_contact_header_image);
                        Point imgPos = MikeUtils.getSizeFromResource(R.drawable.shop_contact_head, getApplicationContext().getResources());
                        // Keeps the drawable's aspect ratio at the header's width; for example, a
                        // 640x320 drawable at width 1080 gives 1080*320/640 = 540, with integer
                        // division truncating.
                        int nh = (header.getWidth() * imgPos.y)/imgPos.x;
                        MikeUtils.setSize(headerImg, MikeUtils.defaultValue, nh);

                    }
                });
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // All five fields share this listener; on gaining focus, the scroll view scrolls
                // so the field's top sits 20 px below the visible top.
                if (hasFocus) {
                    View header2 = mainView.findViewById(R.id.shop_contact_header_bg2);

                    FrameLayout sendLayout = (FrameLayout) mainView.findViewById(R.id.shop_message_send);

                    ((ScrollView) mainView).smoothScrollTo(0,v.getTop()-20);

                }
            }};

        EditText myEditText = (EditText) mainView.findViewById(R.id.shop_message_name);
        myEditText.setOnFocusChangeListener(focusListener);

         myEditText = (EditText) mainView.findViewById(R.id.shop_message_tel);
        myEditText.setOnFocusChangeListener(focusListener);

         myEditText = (EditText) mainView.findViewById(R.id.shop_message_email);
        myEditText.setOnFocusChangeListener(focusListener);

        myEditText = (EditText) mainView.findViewById(R.id.shop_message_subject);
        myEditText.setOnFocusChangeListener(focusListener);

         myEditText = (EditText) mainView.findViewById(R.id.shop_message_message);
        myEditText.setOnFocusChangeListener(focusListener);

        // Prefill happens only when there is an application, user data and loginStatus is true;
        // each field lookup is null-checked before its text is set.
        LnwApplication application = (LnwApplication) getApplication();
        if(application != null && application.userData != null && application.loginStatus){
            EditText email = (EditText) mainView.findViewById(R.id.shop_message_email);
            if (email != null){
                email.setText(application.userData.email);
            }

            EditText tel = (EditText) mainView.findViewById(R.id.shop_message_tel);
            if (tel != null){
                tel.setText(application.userData.tel);
            }

            EditText name = (EditText) mainView.findViewById(R.id.shop_message_name);
            if (name != null){
                name.setText(application.userData.name);
            }
        }

     sendLayout = (FrameLayout) mainView.findViewById(R.id.shop_message_send);
        MikeUtils.setClickEffect(sendLayout);

        sendLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Fields are looked up again at click time, so the current text is read.
                EditText name = (EditText) mainView.findViewById(R.id.shop_message_name);
                EditText tel = (EditText) mainView.findViewById(R.id.shop_message_tel);
                EditText email = (EditText) mainView.findViewById(R.id.shop_message_email);
                EditText subject = (EditText) mainView.findViewById(R.id.shop_message_subject);
                EditText message = (EditText) mainView.findViewById(R.id.shop_message_message);
                //check if all is filled

                if(name.getText() == null || name.getText().toString().equals("")){
                    // Checks run in the order name, tel, email, subject, message; the first empty
                    // field shows its toast and stops the send, so only one complaint appears at a
                    // time.
                    Toast.makeText(self,"Name Require",Toast.LENGTH_SHORT).show();
                    return;
                }else if(tel.getText() == null || tel.getText().toString().equals("")){
                    Toast.makeText(self,"TelePhone Number Require",Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(email.getText() == null || email.getText().toString().equals("")){
                    Toast.makeText(self,"Email Require", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(subject.getText() == null || subject.getText().toString().equals("")){
                    Toast.makeText(self,"Subject Require",Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(message.getText() == null || message.getText().toString().equals("")){
                    Toast.makeText(self,"Body Message Require",Toast.LENGTH_SHORT).show();
                    return;
                }

                //check is valid email
                if(email.getText() != null && !email.getText().toString().matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")){
                    //if not show in toast
                    Toast.makeText(self, "Invalid Email Address", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The pair keys are the form field names the endpoint receives; the phone is sent
                // as "telno".
                List<Pair> data = new ArrayList<Pair>();
                data.add(new Pair("name", name.getText().toString()));
                data.add(new Pair("telno", tel.getText().toString()));
                data.add(new Pair("email", email.getText().toString()));
                data.add(new Pair("subject", subject.getText().toString()));
                data.add(new Pair("message", message.getText().toString()));

                // Without a shop, the fixed default endpoint is used; otherwise the shop's API
                // base from getNewApiURL plus /json/send_message.
                String url = "https://api.shop-host.example/json/send_message";
                if(shopData != null){
                    url = MikeUtils.getNewApiURL(shopData)+"/json/send_message";
                }

                // Kept in pd so the response callback can dismiss it.
                pd = MikeUtils.getProgressDialog(v.getContext(), "Sending...");


                mikeHTTP http = new mikeHTTP(data, new MikeHTTPInterface() {
                    @Override
                    public void onResponse(String result) {
                        // pd is null once onDestroy has run, so a late response touches neither
                        // the dialog nor the toasts.
                        if(pd == null){
                            return;
                        }

                        pd.dismiss();
                        //parse the result and check have error
                        try {
                            // Success needs the "error" field to read "0"; getString also turns a
                            // numeric 0 into "0". Any other value shows "Post Fail".
                            JSONObject json = new JSONObject(result);
                            //send success
                            if (json.getString("error").equals("0")) {
                                //send success to user
                                Toast.makeText(self, "Post Success", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(self, "Post Fail", Toast.LENGTH_SHORT).show();
                            }
                        }catch(Exception ex){
                            // A failed request, malformed JSON or a missing "error" key lands here
                            // and is passed to the shared error handler; the user is told too.
                            MikeUtils.mikeHandleError(ex,"shop message sending post fail");
                            Toast.makeText(self, "Post Fail", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                //send the result
                http.execute(url);
            }
        });
    }

    /**
     * Focus moves to the root, and the keyboard is hidden using the root's window token.
     */
    private void clearingFocus() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mainView.requestFocus();
        imm.hideSoftInputFromWindow(mainView.getWindowToken(), 0);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With pd null, any pending send callback returns without acting.
        self = null;
        mainView = null;
        shopData = null;
        pd = null;
    }

}
