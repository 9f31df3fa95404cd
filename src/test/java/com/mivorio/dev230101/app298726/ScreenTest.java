/*
 * Robolectric tests of the Audio33103 screen itself: its title and rows, the Glide setup, prev and
 * next highlighting without a service playlist, the repeat mode and its menu, the goto toast and
 * the row context menu. open waits until the list has rows and the playlist is SAVED. list gives
 * the RecyclerView a fixed size so its rows have view holders, and isHighlighted reads a row's
 * background colour.
 */
package com.mivorio.dev230101.app298726;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	private ActivityController<Audio33103> open() throws InterruptedException {
		ActivityController<Audio33103> controller = Robolectric.buildActivity(Audio33103.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		// The adapter may still be null at first, so it is checked before its rows are counted,
		// and SAVED is waited for as well.
		assertTrue(host.pumpUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0)
				&& (Audio33103_PlaylistManager.getStatus(controller.get()) == PlaylistStatus.SAVED), 20000));
		return controller;
	}

	private static RecyclerView list(Audio33103 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static boolean isHighlighted(View row) {
		// A row counts as highlighted when its background is a plain colour other than 0, which is
		// fully transparent.
		return (row.getBackground() instanceof ColorDrawable) && (((ColorDrawable) row.getBackground()).getColor() != 0);
	}

	@Test
	public void opensWithTitleAndTracks() throws Exception {
		Audio33103 activity = open().get();

		assertEquals("Soundboard", activity.getSupportActionBar().getTitle());
		PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals("Beep", adapter.getItem(0).title);
		assertEquals("Bell", adapter.getItem(2).title);
	}

	@Test
	public void glideAppliesTheManifestModule() {
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// The private decodeFormat field is read by reflection; PREFER_ARGB_8888 there shows that
		// the app's Glide module options were applied.
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
	}

	@Test
	public void prevAndNextMoveTheCurrentTrackWhenTheServiceHoldsNoPlaylist() throws Exception {
		Audio33103 activity = open().get();
		// With the service holding no playlist, prev and next move only the screen's current row:
		// two nexts go from no row to row 0 and then to row 1.
		host.service(SoundboardService.class).setPlaylist(null);
		activity.findViewById(R.id.next).performClick();
		activity.findViewById(R.id.next).performClick();
		RecyclerView list = list(activity);
		assertTrue(isHighlighted(list.findViewHolderForAdapterPosition(1).itemView));
		assertTrue(!isHighlighted(list.findViewHolderForAdapterPosition(0).itemView));

		activity.findViewById(R.id.prev).performClick();
		// The list is laid out again so the rows rebind and show the new highlight.
		list = list(activity);
		assertTrue(isHighlighted(list.findViewHolderForAdapterPosition(0).itemView));
	}

	@Test
	public void repeatModeCyclesAndIsKeptAcrossRestarts() throws Exception {
		ActivityController<Audio33103> controller = open();
		Audio33103 activity = controller.get();
		View repeat = activity.findViewById(R.id.indicator_repeat);

		repeat.performClick();
		assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		repeat.performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		// The fourth click wraps back to repeating the current track, and reopening after destroy
		// must show that mode checked in the options menu.
		repeat.performClick();
		controller.pause().stop().destroy();

		Audio33103 again = open().get();
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		// onPrepareOptionsMenu is called by hand so the check marks reflect the current mode
		// before they are read.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

		assertTrue(shadowOf(again).clickMenuItem(R.id.repeat_mode_all));
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(!menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void gotoCurrentTrackShowsItsToast() throws Exception {
		Audio33103 activity = open().get();

		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		// Nothing has been played yet, so there is no current track and the goto item only shows a
		// toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressListsTheTrackActions() throws Exception {
		Audio33103 activity = open().get();
		View row = list(activity).findViewHolderForAdapterPosition(1).itemView;

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);

		assertNotNull(menu.findItem(1));
		// The first entry is "Set as ringtone" with item id 1, the pressed row's position,
		// matching how the other tests pass the row as the item id.
		assertEquals("Set as ringtone", menu.getItem(0).getTitle());
		assertEquals(1, menu.getItem(0).getItemId());
		StringBuilder groups = new StringBuilder();
		// Joins each entry's group id in menu order, so the expected text below lists the groups
		// offered for this row.
		for (int i = 0; i < menu.size(); i++) {
			groups.append(menu.getItem(i).getGroupId()).append(' ');
		}
		// An asset track offers no download entries.
		assertEquals("1 2 3 6 14 16 17 18 ", groups.toString());
	}
}
