package com.belrizo.jumpd.model;

import android.graphics.Bitmap;
import android.view.View;

/**
 * One cell of the video grid: the item's fields, its thumbnail and the cell's layout once built.
 */
public class VideoAdapterModel extends ItemModel {

	private Bitmap image;

	private View layout;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public View getLayout() {
		return layout;
	}

	public void setLayout(View layout) {
		this.layout = layout;
	}

}
