package com.mivorio.dev230101.app298726;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen: the subclass sets its content, and the toolbar in it becomes the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether an activity has a parent screen to go up to.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the activity's parent class names names another class of the app.
		 */
		public boolean isReachable(Activity activity, String flavor) {
			if (activity instanceof MivorioActivity) {
				for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
					String className = activity.getPackageName() + "." + name;
					if (!className.equals(activity.getClass().getName())) {
						try {
							Class.forName(className);
							return true;
						} catch (ClassNotFoundException ex) {
							// Not a class of this app.
						}
					}
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	protected abstract void onToolbarSwatchReady(int swatchRgb, int swatchTextColor);

	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isParentReachable();
}
