package mike.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import lnw.lnwshoplib.interfaces.BasicCall;

/**
 * RelativeLayout that reports every size change to a callback, so a caller can reposition views
 * that depend on its height.
 */
public class MyRelativeLayout extends RelativeLayout {
	private BasicCall onSizeChanged;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	public MyRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChanged(BasicCall bc) {
		onSizeChanged = bc;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChanged != null) onSizeChanged.CallBack();
	}
}
