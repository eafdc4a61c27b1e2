// Stand-in for the Baidu map SDK (com.baidu.mapapi): an overlay of marked points that a
// subclass supplies through size and createItem.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		// the marker is what a real map draws at each point; nothing is drawn here
	}

	// Sets the bounds so the bottom centre of the marker sits on the point.
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	// Reads the subclass's items again; called after every change to them.
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) mItems.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public Item getItem(int position) {
		return mItems.get(position);
	}
}
