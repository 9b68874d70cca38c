/*
 * Receiver that is handed one MotionEvent through getGenMotionEvent.
 */
package lnw.lnwshoplib.interfaces;

import android.view.MotionEvent;

public interface GetGeneratedMotionEvent {

    void getGenMotionEvent(MotionEvent motionEvent);

}
