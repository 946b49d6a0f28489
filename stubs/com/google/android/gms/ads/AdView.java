// Stand-in for the ad banner: the ad service is not rebuilt here. It is a plain, empty View that
// the layout inflates, and loadAd only takes the request; no ad is fetched or shown.
package com.google.android.gms.ads;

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
