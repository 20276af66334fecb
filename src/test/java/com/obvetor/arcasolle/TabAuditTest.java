package com.obvetor.arcasolle;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TabAuditTest extends Screens {

	@Test
	public void entriesAreListed() {
		// The middle entry's date, 0x0005, is one the app rejects, so its row reads "Incorrect
		// date". 930 and 905 are HHMM times, shown as 09:30 and 09:05.
		lock.audit(SafeLock.date(2026, 12, 1), 930, 0x08).audit(0x0005, 1200, 0x02).audit(SafeLock.date(2025, 3, 9), 905, 0x4F);
		launch();
		View audit = tab(1);
		ListView entries = (ListView) audit.findViewById(R.id.lv_audit);
		waitFor(() -> entries.getAdapter() != null);
		ListAdapter rows = entries.getAdapter();
		assertEquals(3, rows.getCount());
		assertEquals("00 - 01/12/26 09:30 - Opened by Bluetooth user", rows.getItem(0));
		assertEquals("01 - Incorrect date - Wrong user code", rows.getItem(1));
		assertEquals("02 - 09/03/25 09:05 - Opened with user 9 code under duress", rows.getItem(2));
	}

	@Test
	public void noEntriesShowsNoAudit() {
		launch();
		View audit = tab(1);
		waitFor(() -> audit.findViewById(R.id.no_audit).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, audit.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void aReadThatDoesNotComeBackEndsTheList() {
		// Every write to fa07 goes unanswered, so no entry comes back and the no-audit view is
		// expected.
		lock.audit(SafeLock.date(2026, 12, 1), 930, 0x08).silent("fa07");
		launch();
		View audit = tab(1);
		waitFor(() -> audit.findViewById(R.id.no_audit).getVisibility() == View.VISIBLE);
	}

	@Test
	public void leavingBeforeTheReaderEndsCrashesNothing() {
		lock.audit(SafeLock.date(2026, 12, 1), 930, 0x08);
		TabHolder tabs = launch();
		View progress;
		// Holding the lock's monitor keeps its answer, and so the reader, waiting until the screen is gone.
		synchronized (lock) {
			progress = tab(1).findViewById(R.id.progress);
			controller(tabs).pause().stop().destroy();
		}
		// The reader ends only after the activity is destroyed, and its progress view must still
		// be hidden.
		waitFor(() -> progress.getVisibility() == View.GONE);
	}
}
