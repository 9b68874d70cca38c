/*
 * Adds two resets to the touch image view: one cuts the base matrix down to a translation, the
 * other fits the whole bitmap centered in the view.
 */
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ExImageViewTouch extends ImageViewTouch {
	
	public ExImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ExImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void resetBaseMatrix() {
	    // setTranslate drops any scale, keeping only the x offset negated and the y offset
	    // unchanged.
	    mBaseMatrix.setTranslate(getValue(mBaseMatrix, Matrix.MTRANS_X)*-1,getValue(mBaseMatrix, Matrix.MTRANS_Y));
	}
	
	public void resetZoom() {
		Matrix m = getImageMatrix();
		// CENTER keeps aspect ratio: a 200x100 bitmap in a 400x400 view scales by 2 and sits 100
		// pixels down.
		m.setRectToRect(new RectF(0, 0, mBitmapRect.width(), mBitmapRect.height()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
		invalidate();
	}
}
