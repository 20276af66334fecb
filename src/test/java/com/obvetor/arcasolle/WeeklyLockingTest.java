package com.obvetor.arcasolle;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;

public class WeeklyLockingTest extends Screens {

	@Test
	public void daysFromTheLockAndATapOpensTheDay() {
		// Days count from Sunday as 0, so 1 is Monday and 6 is Saturday. Days with no record get
		// the lock's default answer and show as Unlocked.
		lock.weekly(1, 800, 1730).weekly(6, 900, 1400);
		launch();
		WeeklyLocking screen = open(WeeklyLocking.class, new Intent());
		ListView days = (ListView) screen.findViewById(R.id.week_days);
		waitFor(() -> days.getAdapter() != null);
		ListAdapter rows = days.getAdapter();
		assertEquals(7, rows.getCount());
		// Rows run Monday to Sunday, so Sunday, day 0, is the last row.
		String[] expected = {"Monday=08:00 - 17:30", "Tuesday=Unlocked", "Wednesday=Unlocked", "Thursday=Unlocked",
				"Friday=Unlocked", "Saturday=09:00 - 14:00", "Sunday=Unlocked"};
		for (int i = 0; i < 7; i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			assertEquals(expected[i], row.get("DAY") + "=" + row.get("ENDIS"));
		}

		// Row 5 is Saturday.
		tap(days, 5);
		DayLocking day = next(screen, DayLocking.class);
		assertEquals("Saturday", text(day.getWindow().getDecorView(), R.id.day_header));
		assertEquals("09:00", text(day.getWindow().getDecorView(), R.id.from_time));
		assertEquals("14:00", text(day.getWindow().getDecorView(), R.id.to_time));
	}

	@Test
	public void leavingDuringTheQueryAsksTheLockAgainOnReturn() {
		lock.weekly(6, 900, 1400);
		launch();
		WeeklyLocking screen = open(WeeklyLocking.class, new Intent());
		// day_lock reaches seven entries while the query runs. Pausing empties it, and resuming
		// must read the days again, Saturday included.
		waitFor(() -> TabHolder.day_lock.size() == 7);
		controller(screen).pause();
		waitFor(() -> TabHolder.day_lock.isEmpty());
		controller(screen).resume();
		ListView days = (ListView) screen.findViewById(R.id.week_days);
		waitFor(() -> days.getAdapter() != null);
		assertEquals("09:00 - 14:00", ((Map<?, ?>) days.getAdapter().getItem(5)).get("ENDIS"));
	}
}
