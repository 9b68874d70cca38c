/*
 * Hosts a ForumTopicView for the board id and shop data carried by the starting intent, adding the
 * fragment only on first creation. It reports RESULT_OK to any caller straight away.
 */
package lnw.lnwshoplib;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import lnw.lnwshop.datatype.ShopData;

import mike.utils.MikeUtils;

public class ForumTopicViewContainer extends LnwFragmentActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(Activity.RESULT_OK);
        ShopData shopData = (ShopData) MikeUtils.getNewResource(getIntent(), ShopData.class.toString());
        // The "topic_id" extra is passed on as the board id; ForumView puts the tapped board's tag
        // here.
        String topicID = getIntent().getStringExtra("topic_id");

        if(shopData!=null)
            baseAct.registerKill(shopData.shopID);

        // After recreation the fragment manager restores the existing fragment, so adding one only
        // on a null saved state avoids a duplicate.
        if(!isFinishing())
            if (savedInstanceState == null){
                ForumTopicView shopFg = ForumTopicView.newInstance(topicID,shopData);
                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, shopFg, "shopView").commit();
            }

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
