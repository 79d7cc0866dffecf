/*
 * Hosts one fragment in a dialog-sized window. startActivityWithFragment parks the fragment in a
 * static field and starts this activity. onCreate then pushes that fragment into the fragment host
 * and clears the field, so each stored fragment is shown once.
 */
package be.teltadex.tetsuki;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

public class DialogFragmentActivity extends NavigationActivity {

	private static Fragment firstFragmentToStart;
	
	public static void startActivityWithFragment(Fragment fragment, Context context) {
		firstFragmentToStart = fragment;
		
		Intent intent = new Intent(context, DialogFragmentActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate builds the window; tablets keep the
		// default theme.
		if (!Main.isTablet())
			setTheme(android.R.style.Theme_Black_NoTitleBar);
		
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.onefragmentlayout);
		
		updateWindowSize();
		
		if (firstFragmentToStart != null) {
			pushFragment(firstFragmentToStart, R.id.fragmenthost, false);
			firstFragmentToStart = null;
		}

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateWindowSize();
	}

	private void updateWindowSize() {
		Display display = getWindowManager().getDefaultDisplay();
		
		if (Main.isTablet()) {
			// On tablets, landscape uses half the display width at full height and portrait uses
			// 75% of the width by 60% of the height, so a 1280x800 landscape display gives a
			// 640-wide window; phones fill the display.
			if (display.getWidth() > display.getHeight())
				getWindow().setLayout((int)(display.getWidth() * 0.5), WindowManager.LayoutParams.MATCH_PARENT);
			else
				getWindow().setLayout((int)(display.getWidth() * 0.75), (int)(display.getHeight() * 0.6));
		} else {
			getWindow().setLayout(display.getWidth(), display.getHeight());
		}
	}
}
