/*
 * Follows pending changes from the settings tab, the weekly screens and the period form into the
 * lock. Once the apply alert is confirmed and the code 1234 is accepted, the test checks the
 * lock's delay, window and records, the saved preferences and the cleared TabHolder.apply_changes.
 * It also checks that a new tab screen reads the values back.
 */
package com.obvetor.arcasolle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ApplyTest extends Screens {

	@Test
	public void appliedChangesReachTheLockAfterARightCode() {
		lock.code(0, "1234").delay(5).window(10).weekly(6, 900, 1400);
		TabHolder tabs = launch();
		View settings = settingsTab();
		((ListView) settings.findViewById(R.id.time_delay_pk)).setItemChecked(7, true);
		((ListView) settings.findViewById(R.id.open_delay_pk)).setItemChecked(2, true);
		click(settings, R.id._de);
		((EditText) settings.findViewById(R.id.recipes)).setText("boss@example.com");
		((EditText) settings.findViewById(R.id.body)).setText("Safe opened");

		// Monday locked from 08:00 to 17:30
		WeeklyLocking weekly = open(WeeklyLocking.class, new Intent());
		waitFor(() -> ((ListView) weekly.findViewById(R.id.week_days)).getAdapter() != null);
		tap((ListView) weekly.findViewById(R.id.week_days), 0);
		DayLocking day = next(weekly, DayLocking.class);
		((Switch) day.findViewById(R.id.endis_day_lock)).setChecked(true);
		TimePicker clock = (TimePicker) day.findViewById(R.id.timePicker1);
		click(day.getWindow().getDecorView(), R.id.from_dl);
		setTime(clock, 8, 0);
		click(day.getWindow().getDecorView(), R.id.to_dl);
		setTime(clock, 17, 30);
		click(day.getWindow().getDecorView(), R.id.done_button_dl);

		// An exception from 5 January 2027 09:00 to 7 January 18:30
		LockingPeriods periods = open(LockingPeriods.class, new Intent());
		waitFor(() -> ((ListView) periods.findViewById(R.id.periods)).getAdapter() != null);
		tap((ListView) periods.findViewById(R.id.periods), 0);
		AddNewPeriod period = next(periods, AddNewPeriod.class);
		View form = period.getWindow().getDecorView();
		click(form, R.id.from_ap);
		((DatePicker) form.findViewById(R.id.datePicker)).updateDate(2027, 0, 5);
		setTime((TimePicker) form.findViewById(R.id.timePicker2), 9, 0);
		click(form, R.id.to_ap);
		((DatePicker) form.findViewById(R.id.datePicker)).updateDate(2027, 0, 7);
		setTime((TimePicker) form.findViewById(R.id.timePicker2), 18, 30);
		((Switch) form.findViewById(R.id.exception_switch)).setChecked(true);
		click(form, R.id.done_button_ap);
		assertEquals("05-01-2027 09:00 - 07-01-2027 18:30 EXC", TabHolder.prds.get(0));

		click(settings, R.id.apply_changes);
		// SendCode writes the changes only while they are pending, so the alert is confirmed
		// before the code is typed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		View keyboard = tab(0);
		TabKeyboardTest.type(keyboard, "1234OK");
		// SendCode shows this toast only after applyChanges has written every record and saved the
		// preferences.
		waitForToast("Settings sent to the lock");

		assertEquals(7, lock.delay());
		assertEquals(3, lock.window());
		// Monday is row 0 and goes out as day 01. 08:00 and 17:30 go as the decimals 800 and 1730,
		// which are 0x0320 and 0x06C2, and 01 ends the record.
		assertArrayEquals(bytes(1, 0x03, 0x20, 0x06, 0xC2, 1), lock.record(1));
		// Saturday keeps the times the lock held, 900 as 0x0384 and 1400 as 0x0578.
		assertArrayEquals(bytes(6, 0x03, 0x84, 0x05, 0x78, 1), lock.record(6));
		// Sunday has no times, so it goes as day 00 followed by the fixed 0000096001.
		assertArrayEquals(bytes(0, 0, 0, 0x09, 0x60, 1), lock.record(0));
		int from = SafeLock.date(2027, 1, 5), to = SafeLock.date(2027, 1, 7);
		// The first period goes to slot 0x10: 09:00 as 0x0384, the start date, 18:30 as 0x0726,
		// the end date, then 01 for the exception.
		assertArrayEquals(bytes(0x10, 0x03, 0x84, from >> 8, from & 0xFF, 0x07, 0x26, to >> 8, to & 0xFF, 1), lock.record(0x10));
		// This is the empty slot right after the only period, carrying the 08 flag.
		assertArrayEquals(bytes(0x11, 0, 0, 0, 0, 0, 0, 0, 0, 8), lock.record(0x11));
		SharedPreferences prefs = tabs.getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE);
		assertEquals("de", prefs.getString("lang", null));
		assertEquals("boss@example.com", prefs.getString("MSG_RECIPES", null));
		assertEquals("Safe opened", prefs.getString("MSG_BODY", null));
		assertFalse(TabHolder.apply_changes);

		// A new tab screen reads the lock again, so the checked rows show the values stored there.
		open(TabHolder.class, new Intent());
		View reopened = settingsTab();
		assertEquals(7, ((ListView) reopened.findViewById(R.id.time_delay_pk)).getCheckedItemPosition());
		assertEquals(2, ((ListView) reopened.findViewById(R.id.open_delay_pk)).getCheckedItemPosition());
	}

	/**
	 * Each int is narrowed to its low byte, so values such as 0xC2 can be given as plain numbers.
	 */
	private static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			out[i] = (byte) values[i];
		return out;
	}
}
