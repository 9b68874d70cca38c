/*
 * Sends screen-entry and custom-event reports to Google Analytics, and then to either Sentry or
 * Firebase. doEnterScreen names the screen after the runtime class of the Activity or Fragment it
 * is given and sends a screen-view hit through the application's default tracker. doTrack builds
 * an analytics event from label, action and category, filling in "default" for any null. In both
 * methods, a non-null LnwApplication.yourAppURL sends the report to Sentry as a breadcrumb;
 * otherwise it goes to Firebase Analytics, and doTrack also logs it to Crashlytics. Both methods
 * cast the application to LnwApplication, so the host app must use that class.
 */
package mike.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.sentry.Sentry;
import io.sentry.event.Breadcrumb;
import io.sentry.event.BreadcrumbBuilder;

import lnw.lnwshoplib.LnwApplication;
import lnw.lnwshoplib.ProductOverviewView;
import lnw.lnwshoplib.ShopView;

public class MyAnalyticHelper {
    /**
     * Takes Object so that both Activity and Fragment callers can pass themselves. Any other type
     * is logged and returns before any hit is sent. For a Fragment, the tracker and context come
     * from its host activity.
     */
    public static void doEnterScreen(Object obj) {
        Tracker mTracker;
        String screen = obj.getClass().getSimpleName();
        Context context;
        if (obj instanceof Activity) {
            Activity act = (Activity) obj;
            mTracker = ((LnwApplication) act.getApplication()).getDefaultTracker();
            context = act.getApplication().getApplicationContext();
        } else if (obj instanceof Fragment) {
            Activity act = ((Fragment) obj).getActivity();
            mTracker = ((LnwApplication) act.getApplication()).getDefaultTracker();
            context = ((LnwApplication) act.getApplication()).getApplicationContext();
        } else {
            Log.d("myapp", "track fail because object is not activity or fragment");
            return;
        }

        // The tracker can be null here, in which case only the breadcrumb or Firebase step below
        // runs.
        if (mTracker != null) {
            mTracker.setScreenName(screen);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // This check decides where the screen entry goes: to Sentry when yourAppURL is set, and to
        // Firebase when it is null, never to both.
        if (LnwApplication.yourAppURL != null) {//on sentry
            Sentry.getContext().recordBreadcrumb(
                    new BreadcrumbBuilder().setType(Breadcrumb.Type.NAVIGATION).setMessage("Enter " + obj.getClass().getSimpleName()).build()
            );
        } else {
            // Only the Firebase item name carries an id suffix. For example, a ShopView whose
            // getShopID() gives 42 is logged as "ShopView:42", and any other screen is logged with
            // its bare class name.
            String suffixEncode = "";
            if (obj instanceof ShopView) {
                suffixEncode = ":" + ((ShopView) obj).getShopID();
            } else if (obj instanceof ProductOverviewView) {
                suffixEncode = ":" + ((ProductOverviewView) obj).getProductID();
            }

            if (context != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, obj.getClass().getSimpleName() + suffixEncode);
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);//for firebase
            }
        }
    }

    /**
     * A null argument becomes "default" in the Analytics event but is left out of the Firebase
     * bundle. For example, label null, action "tap" and category "cart" send the event
     * cart/tap/default, while the bundle holds only category and action.
     */
    public static void doTrack(String label, String action, String category, Application application) {
        LnwApplication apps = ((LnwApplication) application);

        Bundle bundle = new Bundle();
        HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
        if (category != null) {
            eb.setCategory(category);
            bundle.putString("category", category);//for firebase
        } else {
            eb.setCategory("default");
        }
        if (action != null) {
            eb.setAction(action);
            bundle.putString("action", action);//for firebase
        } else {
            eb.setAction("default");
        }
        if (label != null) {
            eb.setLabel(label);

            bundle.putString("label", label);//for firebase
        } else {
            eb.setLabel("default");
        }
        apps.getDefaultTracker().send(eb.build());

        // The breadcrumb type is set only when there is an action, and the category only when
        // there is a category. A message is set only when there is a label; it reads action + " "
        // + label, or " " + label if the action is null.
        if (LnwApplication.yourAppURL != null) {
            BreadcrumbBuilder breadcrumbBuilder = new BreadcrumbBuilder();
            String c = "";
            if (action != null) {
                c = action;
                breadcrumbBuilder.setType(Breadcrumb.Type.DEFAULT);
            }
            if (category != null)
                breadcrumbBuilder.setCategory(category);
            if (label != null)
                breadcrumbBuilder.setMessage(c + " " + label);
            Sentry.getContext().recordBreadcrumb(breadcrumbBuilder.build());
        } else {
            FirebaseAnalytics.getInstance(application.getApplicationContext()).logEvent("lnwshop_event", bundle);//for firebase
            // Raw values are concatenated here, so a null shows up as the text "null". For
            // example, category null, action "tap" and label "x" give "null/tap : x".
            FirebaseCrashlytics.getInstance().log(category + "/" + action + " : " + label);
        }
    }

    public static String getScreenName(String s) {
        return "";
    }
}
