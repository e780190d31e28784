// Stand-in for the AdMob banner sizes (an ad service is not rebuilt here).
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	public final int width;
	public final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
