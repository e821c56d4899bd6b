/*
 * Robolectric test of FirstTimeUserFlowProxy reached three ways: on the first start by itself,
 * from the Help menu and from the settings dialog, but not on a restart. open takes the next
 * activity started from the given activity, checks that it targets FirstTimeUserFlowProxy and
 * builds it. swipeLeft and tap feed raw MotionEvents so that the views' own touch handling runs.
 * assertBullet checks that only the current page's indicator uses page_indicator_on.
 */
package com.mivilin.ignition.android.ui.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.mivilin.ignition.android.AppDriver;
import com.mivilin.ignitioneu.android.FirstTimeUserFlowProxy;
import com.mivilin.ignitioneu.android.MainPagerProxy;
import com.mivilin.ignitioneu.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tutorial: on the first run, from the Help menu and from the settings dialog. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	/**
	 * Indicator views in page order: index i is lit when the pager shows item i.
	 */
	private static final int[] BULLETS = { R.id.indicator1, R.id.indicator2, R.id.indicator3, R.id.indicator4, R.id.indicator5 };

	@Test
	public void tutorialOpensAndPagesThrough() throws Exception {
		AppDriver.account("email a@mail.example\npassword pw\n");
		MainPagerProxy main = AppDriver.start();

		// first run: five pages, swiping and bullets, Finish on the last page
		FirstTimeUserFlowProxy tutorial = open(main);
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.first_time_uf_pager);
		assertEquals(5, pager.getAdapter().getCount());
		swipeLeft(pager);
		assertEquals(1, pager.getCurrentItem());
		assertBullet(tutorial, 1);
		// Tapping the fifth indicator's area jumps straight to item 4. The taps on the areas left
		// and right of the indicators that follow leave it there.
		tap(tutorial, R.id.pageIndicatorArea5);
		assertEquals(4, pager.getCurrentItem());
		assertBullet(tutorial, 4);
		tap(tutorial, R.id.areaLeftToPageIndicator);
		tap(tutorial, R.id.areaRightToPageIndicator);
		assertEquals(4, pager.getCurrentItem());
		AppDriver.idle();
		tutorial.findViewById(R.id.btnFirstTimeFinish).performClick();
		assertTrue(tutorial.isFinishing());

		// only once
		main = AppDriver.restart();
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Help menu, then Skip on the first page
		AppDriver.menu(main, R.id.host_list_menu_item_help);
		tutorial = open(main);
		tutorial.findViewById(R.id.btnFirstTimeSkip).performClick();
		assertTrue(tutorial.isFinishing());

		// the settings dialog's tutorial row
		AppDriver.menu(main, R.id.host_list_menu_item_settings);
		AppDriver.dialogView(main, R.id.btnSettingsFirstTimeFlow).performClick();
		assertFalse(open(main).isFinishing());
	}

	private static FirstTimeUserFlowProxy open(Activity from) throws Exception {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(FirstTimeUserFlowProxy.class.getName(), started.getComponent().getClassName());
		FirstTimeUserFlowProxy tutorial = Robolectric.buildActivity(FirstTimeUserFlowProxy.class, started).setup().get();
		AppDriver.idle();
		return tutorial;
	}

	private static void tap(Activity a, int id) {
		long t = SystemClock.uptimeMillis();
		// Sends only an ACTION_DOWN at (1,1) inside the view, with no ACTION_UP; the tap areas are
		// expected to react to that alone.
		a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		// The swipe starts 10 px inside the right edge and makes four moves, each a fifth of the
		// width further left and 20 ms later. It ends with an UP at x=10 at 100 ms. For a width of
		// 500 the x values are 490, 390, 290, 190, 90 and then 10.
		int y = pager.getHeight() / 2;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
		for (int i = 1; i <= 4; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 5, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static void assertBullet(Activity a, int page) {
		for (int i = 0; i < BULLETS.length; i++) {
			ImageView bullet = (ImageView) a.findViewById(BULLETS[i]);
			// Compares the resource id each bullet's drawable was created from. For page 1,
			// indicator2 must be on and the other four off.
			assertEquals(i == page ? R.drawable.page_indicator_on : R.drawable.page_indicator_off,
					shadowOf(bullet.getDrawable()).getCreatedFromResId());
		}
	}
}
