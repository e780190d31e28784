/*
 * Redraws its content from the drawing cache, rescaled by width over the larger side, and draws
 * with normal ImageView drawing when no cache exists.
 */
package com.fentabex.pushads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SelfResizeImageView extends ImageView {
	public SelfResizeImageView(Context context) {
		super(context);
	}
	public SelfResizeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SelfResizeImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = this.getWidth();
		int height = this.getHeight();
		// min holds the width, not the smaller side.
		int max = Math.max(width, height);
		int min = width;
		
		Bitmap bdraw = this.getDrawingCache();
		if (bdraw == null) {
			super.onDraw(canvas);
			return;
		}

        
        Matrix matrix = new Matrix();
		matrix.postScale(bdraw.getWidth(), bdraw.getHeight());
		
		Bitmap scaled;
		// Resize and draw
		scaled = Bitmap.createScaledBitmap(bdraw, width*min/max, height*min/max, false);
        super.setImageBitmap(scaled);
        canvas.drawBitmap(scaled, 0, 0, null );
		
	}

}
