package com.belrizo.jumpd.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Shows its adapter's views side by side in one scrolling row.
 */
@SuppressWarnings("deprecation")
public class HorizontialListView extends Gallery {

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
