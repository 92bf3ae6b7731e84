/*
 * Stand-in for the banner view of the old Google AdMob SDK, which no registry serves. It takes
 * its place in the layout, shows no ad and calls nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
