/*
 * Opens Tuesday from the weekly list and checks that the day screen saves times into
 * TabHolder.day_lock. It also checks the alerts for an end not after the start and for a lock
 * turned on without times, and the times prefilled from the lock.
 */
package com.obvetor.arcasolle;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DayLockingTest extends Screens {

	/** Opens the weekly screen, which reads the week into TabHolder.day_lock, then Tuesday. */
	private DayLocking tuesday() {
		launch();
		WeeklyLocking week = open(WeeklyLocking.class, new Intent());
		ListView days = (ListView) week.findViewById(R.id.week_days);
		waitFor(() -> days.getAdapter() != null);
		// The week's rows run from Monday, so row 1 is Tuesday.
		tap(days, 1);
		return next(week, DayLocking.class);
	}

	@Test
	public void timesAreSavedIntoTheWeek() {
		DayLocking day = tuesday();
		View page = day.getWindow().getDecorView();
		((Switch) page.findViewById(R.id.endis_day_lock)).setChecked(true);
		TimePicker clock = (TimePicker) page.findViewById(R.id.timePicker1);
		click(page, R.id.from_dl);
		setTime(clock, 7, 5);
		click(page, R.id.to_dl);
		setTime(clock, 19, 45);
		click(page, R.id.done_button_dl);
		// SendCode.applyChanges matches this "HH:mm - HH:mm" form to write a day's times to the
		// lock.
		assertEquals("07:05 - 19:45", TabHolder.day_lock.get(1).get("ENDIS"));
		assertTrue(day.isFinishing());
	}

	@Test
	public void anEndNotAfterTheStartAlerts() {
		View page = tuesday().getWindow().getDecorView();
		((Switch) page.findViewById(R.id.endis_day_lock)).setChecked(true);
		TimePicker clock = (TimePicker) page.findViewById(R.id.timePicker1);
		click(page, R.id.from_dl);
		setTime(clock, 12, 0);
		click(page, R.id.to_dl);
		// A single change of hour, from 12 to 11, lets the listener see an end before the 12:00
		// start.
		clock.setHour(11);
		assertEquals("The end must be after the start.", latestAlert());
		// Back leaves the alert up: only its OK, which clears both times, closes it.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void tappingATimeWithinTheHourAlertsNothing() {
		// Device day 2 is Tuesday, because rows 0 to 5 map to days 01 to 06. Both times fall
		// within the tenth hour.
		lock.weekly(2, 1010, 1050);
		View page = tuesday().getWindow().getDecorView();
		// The picker starts away from both stored times, so the rows can show 10:10 and 10:50 only
		// if those come from the lock.
		setTime((TimePicker) page.findViewById(R.id.timePicker1), 9, 55);
		click(page, R.id.from_dl);
		click(page, R.id.to_dl);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("10:10", text(page, R.id.from_time));
		assertEquals("10:50", text(page, R.id.to_time));
	}

	@Test
	public void theLockOnWithoutTimesAlerts() {
		DayLocking day = tuesday();
		View page = day.getWindow().getDecorView();
		((Switch) page.findViewById(R.id.endis_day_lock)).setChecked(true);
		click(page, R.id.done_button_dl);
		assertEquals("Set both times first.", latestAlert());
		assertFalse(day.isFinishing());
		// A refused save leaves Tuesday with the value it was read with.
		assertEquals("Unlocked", TabHolder.day_lock.get(1).get("ENDIS"));
	}
}
