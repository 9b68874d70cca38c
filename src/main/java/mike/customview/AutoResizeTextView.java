package mike.customview;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text size, one pixel at a time, until the widest line fits the view's
 * width. The size from the layout is the largest it uses, so shorter text grows back to it.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_TEXT_SIZE_SP = 8;
	private float maxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) resizeText(w);
	}

	private void resizeText(int width) {
		// maxTextSize is still 0 while the super constructor sets the first text.
		int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (maxTextSize <= 0 || available <= 0) return;
		float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		paint.setTextSize(size);
		while (size > minSize && widestLine(paint) > available) {
			size -= 1;
			paint.setTextSize(size);
		}
		if (size != getTextSize()) setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private float widestLine(TextPaint paint) {
		float widest = 0;
		for (String line : getText().toString().split("\n")) {
			widest = Math.max(widest, paint.measureText(line));
		}
		return widest;
	}
}
