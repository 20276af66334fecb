/*
 * Checks the period list read from the lock and the form that a tap opens. It also checks that a
 * screen left partway through its read and then resumed reads the lock again.
 */
package com.obvetor.arcasolle;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LockingPeriodsTest extends Screens {

	/**
	 * This is static so that AddNewPeriodTest starts from the same two periods. Slot 0x11 is the
	 * exception, and the list is ready once its adapter is set.
	 */
	static ListView periodsFromTheLock(Screens test) {
		test.lock.period(0x10, 800, SafeLock.date(2026, 12, 24), 2000, SafeLock.date(2026, 12, 26), false)
				.period(0x11, 700, SafeLock.date(2027, 1, 1), 1900, SafeLock.date(2027, 1, 2), true);
		test.launch();
		ListView periods = (ListView) test.open(LockingPeriods.class, new Intent()).findViewById(R.id.periods);
		waitFor(() -> periods.getAdapter() != null);
		return periods;
	}

	@Test
	public void periodsFromTheLockAndATapOpensOne() {
		ListView periods = periodsFromTheLock(this);
		// Each period reads as "dd-MM-yyyy HH:mm - dd-MM-yyyy HH:mm", with " EXC" for the
		// exception, and an "Add period" row comes last.
		assertEquals(Arrays.asList("24-12-2026 08:00 - 26-12-2026 20:00", "01-01-2027 07:00 - 02-01-2027 19:00 EXC", "Add period"), TabHolder.prds);
		assertEquals(3, periods.getAdapter().getCount());

		tap(periods, 1);
		AddNewPeriod period = next((LockingPeriods) periods.getContext(), AddNewPeriod.class);
		View form = period.getWindow().getDecorView();
		assertEquals("01-01-2027 07:00", text(form, R.id.from_time_ap));
		assertEquals("02-01-2027 19:00", text(form, R.id.to_time_ap));
		assertTrue(((Switch) form.findViewById(R.id.exception_switch)).isChecked());
		assertEquals(View.VISIBLE, form.findViewById(R.id.delete_period).getVisibility());
	}

	@Test
	public void leavingDuringTheScanReadsTheLockAgainOnReturn() {
		lock.period(0x10, 800, SafeLock.date(2026, 12, 24), 2000, SafeLock.date(2026, 12, 26), false)
				.period(0x11, 700, SafeLock.date(2027, 1, 1), 1900, SafeLock.date(2027, 1, 2), true);
		launch();
		LockingPeriods screen = open(LockingPeriods.class, new Intent());
		// One entry catches the read between the first and second period.
		waitFor(() -> TabHolder.prds.size() == 1);
		controller(screen).pause();
		// Leaving the screen is expected to empty the list, and resuming must read both periods
		// again, giving three rows.
		waitFor(() -> TabHolder.prds.isEmpty());
		controller(screen).resume();
		ListView periods = (ListView) screen.findViewById(R.id.periods);
		waitFor(() -> periods.getAdapter() != null);
		assertEquals(3, periods.getAdapter().getCount());
	}
}
