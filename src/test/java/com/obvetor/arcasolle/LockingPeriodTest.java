/*
 * Opens the locking period screen from the settings tab. The test checks its summary of weekly
 * locks and periods, its two-row menu, and Back emptying TabHolder.day_lock and TabHolder.prds. It
 * also checks the month grid that CalendarAdapter builds as Next and Previous move the shared
 * calendar.
 */
package com.obvetor.arcasolle;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockingPeriodTest extends Screens {

	private LockingPeriod openFromSettings() {
		TabHolder tabs = launch();
		click(settingsTab(), R.id.lock_period);
		LockingPeriod screen = next(tabs, LockingPeriod.class);
		// Waiting for the summary to become visible lets the text checks run on what was read.
		waitFor(() -> screen.findViewById(R.id.locksresume_sv).getVisibility() == View.VISIBLE);
		return screen;
	}

	@Test
	public void summaryMenuAndBack() {
		lock.weekly(6, 900, 1400).period(0x10, 800, SafeLock.date(2026, 12, 24), 2000, SafeLock.date(2026, 12, 26), false);
		LockingPeriod screen = openFromSettings();
		String summary = text(screen.getWindow().getDecorView(), R.id.locksresume_tv);
		assertTrue(summary, summary.contains("Weekly locking:"));
		assertTrue(summary, summary.contains("Saturday - 09:00 -> 14:00"));
		assertTrue(summary, summary.contains("Locking periods:"));
		assertTrue(summary, summary.contains("24-12-2026 08:00 - 26-12-2026 20:00"));

		ListView menu = (ListView) screen.findViewById(R.id.weekly_periods);
		tap(menu, 0);
		assertEquals(WeeklyLocking.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		tap(menu, 1);
		assertEquals(LockingPeriods.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// Entries are added just before Back, so empty lists afterwards come from Back itself.
		TabHolder.day_lock.add(new HashMap<>());
		TabHolder.prds.add("24-12-2026 08:00 - 26-12-2026 20:00");
		click(screen.getWindow().getDecorView(), R.id.back_button_lp);
		assertTrue(TabHolder.day_lock.isEmpty());
		assertTrue(TabHolder.prds.isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void calendarFollowsPreviousAndNext() throws ReflectiveOperationException {
		LockingPeriod screen = openFromSettings();
		View page = screen.getWindow().getDecorView();
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		LocalDate month = LocalDate.now().withDayOfMonth(1);
		// Thirteen months on cross a year's end, then two back.
		for (int step = 0; step < 16; step++) {
			assertEquals(month.getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US) + ", " + month.getYear(), text(page, R.id.title));
			// Sunday is the first column in the US.
			int blanks = month.getDayOfWeek().getValue() % 7;
			assertEquals(blanks + month.lengthOfMonth(), grid.getAdapter().getCount());
			if (blanks > 0)
				assertEquals("", grid.getAdapter().getItem(blanks - 1));
			// LocalDate.toString gives yyyy-MM-dd, the same form CalendarAdapter stores for each
			// day.
			assertEquals(month.toString(), grid.getAdapter().getItem(blanks));
			if (step < 13) {
				click(page, R.id.next);
				month = month.plusMonths(1);
			} else {
				click(page, R.id.previous);
				month = month.minusMonths(1);
			}
		}

		// The loop makes 13 steps forward and 3 back, so the screen and month end ten months after
		// the start.
		CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
		String marked = month.withDayOfMonth(15).format(DateTimeFormatter.ISO_LOCAL_DATE);
		days.setItems(new ArrayList<>(Collections.singletonList(marked)));
		int blanks = month.getDayOfWeek().getValue() % 7;
		// Position blanks + 14 is the 15th. Its marker follows setItems, and its text is the day
		// part of the date parsed as a number.
		assertEquals(View.VISIBLE, days.getView(blanks + 14, null, grid).findViewById(R.id.date_icon).getVisibility());
		assertEquals("15", text(days.getView(blanks + 14, null, grid), R.id.date));
		// The 14th, at blanks + 13, is not among the items, so its marker stays hidden.
		assertEquals(View.INVISIBLE, days.getView(blanks + 13, null, grid).findViewById(R.id.date_icon).getVisibility());

		// From the 31st, a shorter month comes next or before all the same.
		Field shown = LockingPeriod.class.getDeclaredField("month");
		shown.setAccessible(true);
		GregorianCalendar calendar = (GregorianCalendar) shown.get(screen);
		calendar.set(2027, Calendar.JANUARY, 31);
		click(page, R.id.next);
		// A lenient GregorianCalendar set to 31 February moves into March, so this title would
		// catch such a step.
		assertEquals("February, 2027", text(page, R.id.title));
		calendar.set(2027, Calendar.MARCH, 31);
		click(page, R.id.previous);
		assertEquals("February, 2027", text(page, R.id.title));
	}
}
