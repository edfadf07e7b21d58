/*
 * Stand-in for the Youmi ad SDK's banner: a plain strip in its background colour, with no
 * network and no ads.
 */
package net.youmi.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, int backgroundColor, int textColor, int alpha) {
		super(context);
		setBackgroundColor(Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)));
	}
}
