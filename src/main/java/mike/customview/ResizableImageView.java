package mike.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import lnw.lnwshoplib.interfaces.ReSizableImageViewInterface;

/**
 * ImageView that takes the width it is given and sets its height from an aspect ratio: the one set
 * by setRatio, or else its image's own. The listener hears the measured size.
 */
public class ResizableImageView extends ImageView {
	public ReSizableImageViewInterface listener;
	/** Height over width; 0 means use the image's ratio. */
	private float ratio = 0;

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRatio(float heightOverWidth) {
		ratio = heightOverWidth;
		requestLayout();
	}

	/**
	 * Uses the drawable's intrinsic height over width as the ratio and returns it (0 when the
	 * drawable has no intrinsic size).
	 */
	public float setRatioFromResource(int drawableRes, Context c) {
		Drawable d = ContextCompat.getDrawable(c, drawableRes);
		float r = 0;
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			r = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
		}
		setRatio(r);
		return r;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float r = ratio;
		Drawable d = getDrawable();
		if (r <= 0 && d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			r = (float) d.getIntrinsicHeight() / d.getIntrinsicWidth();
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (r > 0 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			setMeasuredDimension(width, Math.round(width * r));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		if (listener != null) listener.onMeasureDone(getMeasuredWidth(), getMeasuredHeight());
	}
}
