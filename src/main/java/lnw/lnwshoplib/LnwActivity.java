/*
 * Base Activity that passes its common work to an LnwBaseActivity helper: the back button, menu
 * handling, opening shops and products, and pause/resume hooks. It also runs a teardown that
 * unregisters the helper's receiver, removes stored resources and unbinds drawables.
 */
package lnw.lnwshoplib;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import lnw.lnwshop.datatype.ShopData;
import lnw.lnwshoplib.datatype.ProductData2;
import lnw.lnwshoplib.interfaces.LnwBaseActivityInterface;

import mike.utils.MikeUtils;

public class LnwActivity extends Activity implements LnwBaseActivityInterface{

    /**
     * Created in onCreate and used by every later callback here; it is nulled as the last step of
     * onDestroy.
     */
    protected LnwBaseActivity baseAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        baseAct = new LnwBaseActivity(this);

        baseAct.setBackButton(getActionBar());

        if (getActionBar()!=null)
            getActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper returns true when it handled the item, which stops normal menu handling.
        if (baseAct.setCheckMenu(item.getItemId(),this)) return true;

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void openShop(ShopData shopData) {
        baseAct.openshop(shopData, this);
    }

    @Override
    public void openProduct(ProductData2 productdata) {
        baseAct.openProduct(productdata, this);
    }

    @Override
    protected void onDestroy() {
        // Only unregisters a receiver if the helper registered one.
        if (baseAct.myKillRecevier!=null)
            unregisterReceiver(baseAct.myKillRecevier);

        MikeUtils.removeResource(this);
        super.onDestroy();

        // Runs after super.onDestroy, freeing the drawables in the content view.
        MikeUtils.unbindDrawables(findViewById(android.R.id.content), true);

        System.gc();

        // Cleared last because the steps above still use the helper.
        baseAct = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        baseAct.onPauseBase((LnwApplication)getApplication());
    }

    @Override
    protected void onResume() {
        super.onResume();
        final LnwApplication lnwapp = (LnwApplication)getApplication();

        baseAct.onResumeBase(lnwapp, this);
    }

}
