/*
 * Drives the period form from the list that LockingPeriodsTest.periodsFromTheLock reads from the
 * lock. Its last row opens a new period, and the others open one to edit or delete. Each test
 * checks TabHolder.prds or the form's own rows and alerts.
 */
package com.obvetor.arcasolle;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AddNewPeriodTest extends Screens {

	private View open(ListView periods, int position) {
		tap(periods, position);
		// The list's context is the LockingPeriods screen, and the intent it started opens the
		// form.
		return next((LockingPeriods) periods.getContext(), AddNewPeriod.class).getWindow().getDecorView();
	}

	private static void set(View form, int row, int year, int month, int day, int hour, int minute) {
		// Tapping the row first makes the shared pickers edit that end. DatePicker counts months
		// from 0, so March, given as 3, goes in as 2.
		click(form, row);
		((DatePicker) form.findViewById(R.id.datePicker)).updateDate(year, month - 1, day);
		setTime((TimePicker) form.findViewById(R.id.timePicker2), hour, minute);
	}

	@Test
	public void periodsAreAddedEditedAndDeleted() {
		ListView periods = LockingPeriodsTest.periodsFromTheLock(this);

		View added = open(periods, 2);
		set(added, R.id.from_ap, 2027, 3, 10, 6, 30);
		set(added, R.id.to_ap, 2027, 3, 12, 22, 0);
		click(added, R.id.done_button_ap);

		// Row 1 is the 1 January exception, and only its end time moves, from 19:00 to 20:15.
		View edited = open(periods, 1);
		click(edited, R.id.to_ap);
		setTime((TimePicker) edited.findViewById(R.id.timePicker2), 20, 15);
		click(edited, R.id.done_button_ap);

		// Row 0, the December period, is deleted, which leaves the edited period and the added
		// one.
		click(open(periods, 0), R.id.delete_period);

		assertEquals(Arrays.asList("01-01-2027 07:00 - 02-01-2027 20:15 EXC", "10-03-2027 06:30 - 12-03-2027 22:00"), TabHolder.prds);
	}

	@Test
	public void tappingTheRowsKeepsTheirDatesAndTimes() {
		View form = open(LockingPeriodsTest.periodsFromTheLock(this), 1);
		click(form, R.id.to_ap);
		// Moving between the rows without touching the pickers must leave both ends as they were
		// read.
		click(form, R.id.from_ap);
		click(form, R.id.to_ap);
		assertEquals("01-01-2027 07:00", text(form, R.id.from_time_ap));
		assertEquals("02-01-2027 19:00", text(form, R.id.to_time_ap));
	}

	@Test
	public void anEndBeforeTheStartAlerts() {
		View form = open(LockingPeriodsTest.periodsFromTheLock(this), 2);
		set(form, R.id.from_ap, 2027, 3, 10, 6, 30);
		set(form, R.id.to_ap, 2027, 3, 9, 6, 30);
		assertEquals("The end must be after the start.", latestAlert());
		// Back leaves the alert up: only its OK, which clears both ends, closes it.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
