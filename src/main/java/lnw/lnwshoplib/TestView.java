/*
 * A minimal fragment that inflates activity_test_view and, when MikeUtils.mikeDebugBot is set,
 * logs from onCreateView and onActivityCreated.
 */
package lnw.lnwshoplib;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import mike.utils.MikeUtils;

public class TestView extends LnwFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (MikeUtils.mikeDebugBot)
            Log.e("test", "tab 1 add on oncreateview");
        // Inflated with a null parent, so the root is not attached here and the fragment manager
        // adds it to the container.
        return  inflater.inflate(R.layout.activity_test_view,null);


    }

    @Override
      public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

         if (MikeUtils.mikeDebugBot)
            Log.e("test", "tab 1 add on onActivityCreated");

    }

}
