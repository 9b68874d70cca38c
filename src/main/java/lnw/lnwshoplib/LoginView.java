/*
 * Shows a login screen that signs the user in through either an in-app browser flow for the shop
 * account or Facebook, whose access token the server exchanges for a session cookie. The
 * shop-account button opens a logout address whose continue_url carries the login address, so the
 * browser always reaches a fresh login. The Facebook path runs through LoginManager, then
 * callbackManager (fed by onActivityResult), then loginWithFacebook2, which parses the server's
 * JSON reply. onResume finishes the job when the application is already marked logged in but has
 * no user data yet. Every step shares the single ProgressDialog field pd, so each one dismisses
 * the previous dialog before showing its own.
 */
package lnw.lnwshoplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import lnw.lnwshoplib.interfaces.BooleanCall;
import lnw.lnwshoplib.interfaces.MikeHTTPInterface;

import mike.utils.MikeUtils;
import mike.utils.MyAnalyticAction;
import mike.utils.MyAnalyticCategory;
import mike.utils.MyAnalyticHelper;
import mike.utils.mikeHTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends LnwActivity {
    /**
     * Holds the Facebook login result. It must exist before onActivityResult forwards to it, and
     * onCreate creates it before any button can be pressed.
     */
    CallbackManager callbackManager;
    /**
     * At most one progress dialog is tracked at a time. onDestroy sets it to null, so an HTTP
     * reply that arrives late hits the null check in onResponse and is dropped.
     */
    ProgressDialog pd;
    /**
     * Reset to false when a Facebook login ends with an error, an empty token, or any reply that
     * reaches the try block.
     */
    Boolean isWorking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // CookieSyncManager.getInstance() in onResume and onPause fails unless createInstance has
        // run first.
        CookieSyncManager.createInstance(this);

        setContentView(R.layout.login_view);

        ImageView loginLnwButton = (ImageView) findViewById(R.id.login_lnw_button);
        ImageView loginFacebookButton = (ImageView) findViewById(R.id.login_facebook_button);

        MikeUtils.setClickEffect(loginLnwButton);
        loginLnwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loginOtherWithLnw();
                } catch (UnsupportedEncodingException e) {
                    Log.d("myapp", "encode url to relogin fail");
                }
            }
        });

        TextView loginOther = (TextView) findViewById(R.id.login_other);
        // The alternative-login label is always hidden on this screen.
        loginOther.setVisibility(View.GONE);

        MikeUtils.setClickEffect(loginFacebookButton);
        loginFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalyticHelper.doTrack("login ด้วย facebook", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
                // Only the public_profile and email read permissions are requested. The outcome
                // comes back through onActivityResult into callbackManager.
                LoginManager.getInstance().logInWithReadPermissions(LoginView.this, Arrays.asList("public_profile", "email"));
            }
        });

        // Created before registerCallback so the LoginManager result has a manager to report to.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success with a null or empty token counts as a failure. Only a
                        // non-empty token is sent on to the server.
                        if (loginResult.getAccessToken().getToken() == null || loginResult.getAccessToken().getToken().equals("")) {
                            Log.d("lnw", "login facebook fail ###");
                            isWorking = false;
                        } else {
                            loginWithFacebook2(loginResult.getAccessToken().getToken());
                        }
                    }

                    // A cancelled login does nothing, so isWorking keeps whatever value it had.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d("lnw", "login facebook fail ### " + exception.getMessage());
                        isWorking = false;
                    }
                });

        // super.onCreate runs last, after the layout, listeners and callback are in place.
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Sign Up").setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items are matched by lowercased title only. The "Sign Up" item added above opens
        // the signup page in an external viewer, and every other item falls through to the
        // superclass.
        if (item.getTitle().toString().toLowerCase().equals("sign up")) {
            MyAnalyticHelper.doTrack("สมัครสมาชิกใหม่", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
            String urlString = getString(R.string.url_lnw_signup);

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loginWithLnw() {
        MyAnalyticHelper.doTrack("login ด้วย lnwaccount", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
        // Builds the same login address as loginOtherWithLnw, but without the logout step in front
        // of it.
        String urlString = getString(R.string.url_lnw_login) + "&app=ios&account_version=1957";
        String schema = getString(R.string.schema);
        urlString = urlString.replace("LnwShop", schema);
        Intent browserView = new Intent(LoginView.this, LnwBrowserView.class);
        browserView.putExtra("urlString", urlString);
        startActivity(browserView);
    }

    private void loginOtherWithLnw() throws UnsupportedEncodingException {
        MyAnalyticHelper.doTrack("login ด้วย lnwaccount", MyAnalyticAction.click, MyAnalyticCategory.profile, getApplication());
        LnwApplication app = (LnwApplication) getApplication();

        String urlString = getString(R.string.url_lnw_login) + "&app=ios&account_version=1957";
        String schema = getString(R.string.schema);
        // Every occurrence of the substring LnwShop in the address is replaced with the schema
        // string resource.
        urlString = urlString.replace("LnwShop", schema);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.getCookie("accounts.example");

        // Log out first so the browser starts a fresh login, keeping the current session cookie if any
        if (app.lnwCookie == null) {
            // The whole login address is percent-encoded into one continue_url value, so its own &
            // and = do not split into parameters of the logout request; for example "a=1&b=2"
            // becomes "a%3D1%26b%3D2".
            urlString = "https://accounts.example/3/logout?continue_url=" + URLEncoder.encode(urlString, "UTF-8");
        } else {
            // The stored cookie is inserted unencoded as _lnwaccs, followed by the same app and
            // account_version values the login address uses.
            urlString = "https://accounts.example/3/logout?_lnwaccs=" + app.lnwCookie + "&app=ios&account_version=1957&continue_url=" + URLEncoder.encode(urlString, "UTF-8");
        }

        Intent browserView = new Intent(LoginView.this, LnwBrowserView.class);
        browserView.putExtra("urlString", urlString);
        startActivity(browserView);
    }

    private void loginWithFacebook2(String accessToken) {
        // Dismisses any earlier dialog before it is replaced, so no dialog is left on screen
        // without a reference.
        if (this.pd != null) {
            this.pd.dismiss();
        }

        this.pd = MikeUtils.getProgressDialog(LoginView.this,
                "connecting to lnw...");
        // url_facebook_login is a format resource, and the access token fills its argument.
        String url = getString(R.string.url_facebook_login, accessToken);
        url += "&app=ios";

        mikeHTTP task = new mikeHTTP(new MikeHTTPInterface() {
            @Override
            public void onResponse(String data) {
                // pd is null only after onDestroy, so the reply is ignored. This return sits
                // outside the try, so the finally block does not reset isWorking.
                if (pd == null) {
                    return;
                }

                pd.dismiss();
                // A null reply closes the dialog and stops. Like the check above, it skips the
                // finally block.
                if (data == null) {
                    return;
                }

                try {
                    JSONObject output = new JSONObject(data);

                    // If status is missing, getString throws, and the catch below turns that into
                    // the "login lnw fail" toast.
                    if (output.getString("status").equals("success")) {

                        Toast.makeText(getApplicationContext(), "login lnw success", Toast.LENGTH_SHORT).show();

                        // Login status and cookie are saved on the application before the profile
                        // load starts.
                        MikeUtils.setLoginStatus((LnwApplication) getApplication(), LoginView.this, true, output.getString("cookie"));

                        if (pd != null) {
                            pd.dismiss();
                        }

                        if (LoginView.this != null) {
                            pd = MikeUtils.getProgressDialog(LoginView.this, "loading profile...");
                        }
                        // The activity finishes only when the profile load reports true. On false,
                        // the dialog closes and the screen stays open.
                        MikeUtils.loadUserProfile(LoginView.this, new BooleanCall() {
                            @Override
                            public void CallBack(boolean status) {
                                if (pd != null) {
                                    pd.dismiss();
                                }

                                if (status) {
                                    finish();
                                }
                            }
                        });

                        // Sets RESULT_OK with the cookie here, whether or not the profile load has
                        // finished, so the later finish() hands the cookie back to the caller.
                        gatherOutput(output);
                    } else if (output.getString("status").equals("redirect")) {
                        String redirectUrl = output.getString("target");

                        // The target must already have a query string, because this appends with
                        // &. The continue_url is app_name followed by an already-encoded "://".
                        redirectUrl += "&continue_url=" + getString(R.string.app_name) + "%3A%2F%2F";

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                        startActivity(intent);
                    } else if (output.isNull("success")) {
                        JSONObject json = new JSONObject(data);
                        if (!json.isNull("status") && json.getString("status").equals("error")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(LoginView.this)
                                    .setTitle("การเข้าสู่ระบบผิดพลาด")
                                    .setMessage(json.getString("message"));
                            MikeUtils.showAlert(alert.create(), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            });
                        } else {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                        Log.e("devlog", "no status or success" + data);
                    } else if (output.getBoolean("success")) {
                        LnwApplication app = (LnwApplication) getApplication();
                        app.lnwCookie = URLDecoder.decode(output.getString("cookie"), "UTF-8");
                        app.loopLnwCookie();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "login lnw fail", Toast.LENGTH_SHORT).show();
                    Log.e("devlog", "loginview login facebook 2 json fail");
                    e.printStackTrace();
                } finally {
                    // Every path through the try, including JSON and decoding failures caught
                    // above, leaves isWorking false.
                    isWorking = false;
                }

            }
        }, (LnwApplication) this.getApplication());

        task.execute(url);
    }

    private void gatherOutput(JSONObject output) throws JSONException {
        // Sets a result only when the reply carries a cookie; otherwise any earlier result is
        // kept.
        if (output == null || output.isNull("cookie")) {
            return;
        }

        Intent result = new Intent();
        result.putExtra("cookie", output.getString("cookie"));

        setResult(RESULT_OK, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the Facebook callback registered in onCreate would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cookie sync runs only while the screen is in the foreground and is stopped again in
        // onPause.
        CookieSyncManager.getInstance().startSync();

        LnwApplication app = (LnwApplication) getApplication();
        // Handles a login finished outside this screen, where the application is flagged logged in
        // but has no profile yet. With a cookie, the profile is loaded; without one, the login
        // flag is set back to false.
        if (app != null && app.loginStatus && app.userData == null) {
            if (app.lnwCookie != null) {
                // Skips the load while the activity is closing so no dialog is attached to a
                // finishing screen.
                if (this.isFinishing() == false) {
                    if (this.pd != null) {
                        this.pd.dismiss();
                    }
                    this.pd = MikeUtils.getProgressDialog(this, "loading profile...");
                    MikeUtils.loadUserProfile(LoginView.this, new BooleanCall() {
                        @Override
                        public void CallBack(boolean status) {
                            if (LoginView.this.pd != null) {
                                LoginView.this.pd.dismiss();
                            }

                            if (status) {
                                setResult(RESULT_OK, new Intent());
                                finish();
                            }
                        }
                    });
                }
            } else {
                MikeUtils.setLoginStatus(app, this, false, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.isWorking = null;
        // The dialog is dismissed and the field cleared, so replies that are still pending return
        // early at the null check in onResponse.
        if (this.pd != null) {
            this.pd.dismiss();
        }
        this.pd = null;
    }
}
