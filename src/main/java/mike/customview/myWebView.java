package mike.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import lnw.lnwshoplib.interfaces.GetGeneratedMotionEvent;

/**
 * WebView that hands a copy of every touch event it receives to meListener, so an enclosing list
 * can scroll along with it.
 */
public class myWebView extends WebView {
	public GetGeneratedMotionEvent meListener;

	public myWebView(Context context) {
		super(context);
	}

	public myWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (meListener != null) {
			MotionEvent copy = MotionEvent.obtain(event);
			meListener.getGenMotionEvent(copy);
			copy.recycle();
		}
		return super.onTouchEvent(event);
	}
}
