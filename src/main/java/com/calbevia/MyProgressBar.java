package com.calbevia;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Circular busy indicator shown while a search runs.
 */
public class MyProgressBar extends ProgressBar {
	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyle);
		setIndeterminate(true);
	}
}
