/*
 * Holds one grid cell's id, thumbnail bitmap, caption and sort position, and compareTo sorts items
 * by ascending order.
 */
package com.fentabex.ringemail.ui.desktop;

import android.graphics.Bitmap;

public class GridItem implements Comparable {
	public int itemId;
    public Bitmap thumb;
    public String caption;
    public int order;

    public GridItem(int itemId, Bitmap thumbId, String caption,int order) {
    	this.itemId = itemId;
        this.thumb = thumbId;
        this.caption = caption;
        this.order = order;
    }

	/**
	 * Equal order values compare as 0; any argument that is not a GridItem throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object another) {
		GridItem item = (GridItem) another;
		if(order == item.order)
			return 0;
		else if(order >= item.order)
			return 1;
		else return -1;

	}
}
