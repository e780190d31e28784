/*
 * Treats a bitmap as a horizontal strip of square frames whose side is the bitmap height. For
 * example, a 96x32 strip has 3 frames and frame 1 starts at x=32.
 */
package com.fentabex.ringemail.ui.laac;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapTools {

	private Bitmap bitmap;
	private int side;
	private int totalFrame;

	public BitmapTools(Context ctx, int resID) {
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTempStorage = new byte[16*1024];
		
		bitmap=BitmapFactory.decodeResource(ctx.getResources(), resID, options);
		side=bitmap.getHeight();
		totalFrame=bitmap.getWidth()/side;
	}
	
	public BitmapTools(Bitmap bm) {
		bitmap=bm;
		side=bm.getHeight();
		totalFrame=bitmap.getWidth()/side;
	}
	
	public Bitmap getImage(int frame) {
		Bitmap bitmap;
		try{
			int x = frame * side;
			// An x just past the width falls back to the previous frame. Any failed crop returns
			// frame 0.
			if ( x> this.bitmap.getWidth() )
				x = (frame-1)*side;
			bitmap =Bitmap.createBitmap(this.bitmap,
					x, 0, side, side);
		}catch(Exception ex){
			bitmap =Bitmap.createBitmap(this.bitmap,
					0, 0, side, side);
		}
		return bitmap;
	}
	
	public int getTotalFrame() {
		return totalFrame;
	}

}
