/*
 * Waits for the playlist manager to reach SAVED, then reports the screen's title, rows and image,
 * so the output shows what a user would see after the first load.
 */
package com.mivorio.dev230101.app298726;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start: mvn -q test -Dtest=Launch. Starts Audio33103 as the system would, prints the
 * toolbar title and each row of the list, and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	public void launch() throws Exception {
		Host host = new Host();
		Audio33103 activity = Robolectric.buildActivity(Audio33103.class).setup().get();
		// The result is not checked, so after 30 seconds without SAVED the test still prints
		// whatever the list holds.
		host.pumpUntil(() -> Audio33103_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED, 30000);

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		// A null adapter prints no rows rather than failing.
		for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
			AudioItem item = adapter.getItem(i);
			System.out.println("Row " + i + ": " + item.title + " - " + item.description + " (" + item.uri + ")");
		}

		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which the Config qualifiers set.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
