/*
 * Adds an info button to a screen and opens a web help page when it is tapped. AddInfoButton
 * appends a new RelativeLayout to the given view group, pins a gray-on-black icon button to its
 * bottom-right corner, and returns that layout. The button's click handler passes the captured
 * feature index to ShowHelpInfo. ShowHelpInfo builds a help URL from the feature name and the
 * device language, then hands it to the system as a view intent.
 */
package zesty.pinout.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class UserHelpInfo {

	public static RelativeLayout AddInfoButton(final int index, final ViewGroup rootView){
		ImageButton button = new ImageButton(rootView.getContext());
		button.setImageResource(android.R.drawable.ic_menu_info_details);
		button.setBackgroundColor(Color.BLACK);
		button.setColorFilter(Color.GRAY);

		RelativeLayout parentLayout = new RelativeLayout(rootView.getContext());
		
		RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buttonParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		parentLayout.addView(button, buttonParam);
		
		// The wrapper layout is attached before the listener is set, so the button is already on
		// screen when the handler is wired.
		rootView.addView(parentLayout);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context is read from rootView when the click happens, not when the button is
				// created.
				ShowHelpInfo(index, rootView.getContext());
			}
		});
		
		return parentLayout;
	}
	
	public static void ShowHelpInfo(int index, Context context){
		// The query uses LeftDrawerListViewMgr's name for this index plus the locale's language
		// code, so an English device ends the URL with "&lang=en".
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.camera-remote.example/?feature=" + LeftDrawerListViewMgr.GetFeatureName(index) + "&lang=" + context.getResources().getConfiguration().locale.getLanguage()));
		context.startActivity(browserIntent);
	}
}
