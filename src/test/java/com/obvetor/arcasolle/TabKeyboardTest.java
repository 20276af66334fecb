package com.obvetor.arcasolle;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TabKeyboardTest extends Screens {

	/**
	 * The keypad's cells in grid order, so a key's index here is the position tapped: "C" is cell
	 * 9, "0" cell 10 and "OK" cell 11.
	 */
	private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "OK"};

	/** Presses keys on the keypad, e.g. "1234OK" or "5C". */
	static void type(View keyboard, String keys) {
		GridView keypad = (GridView) keyboard.findViewById(R.id.keypad);
		// The split cuts after every digit, after C and before OK, so "5C12" gives 5, C, 1, 2 and
		// "34OK" gives 3, 4, OK. Any empty piece is skipped.
		for (String key : keys.split("(?<=\\d)|(?<=C)|(?=OK)")) {
			if (!key.isEmpty())
				tap(keypad, java.util.Arrays.asList(KEYS).indexOf(key));
		}
	}

	@Test
	public void rightWrongAndEmptyCodes() {
		lock.code(0, "1234");
		launch();
		View keyboard = tab(0);

		type(keyboard, "OK");
		waitForToast("Type a code first");

		// C clears the 5, so only 1 and 2 remain, shown masked as two stars.
		type(keyboard, "5C12");
		assertEquals("**", text(keyboard, R.id.code));
		type(keyboard, "34OK");
		assertEquals("", text(keyboard, R.id.code));
		waitForToast("Code accepted");
		// Each code sent to the lock adds an audit entry: 0x08 for an accepted code and 0x02 for a
		// wrong one.
		assertEquals(java.util.Collections.singletonList(0x08), lock.events());

		type(keyboard, "99OK");
		waitForToast("Wrong code");
		assertEquals(java.util.Arrays.asList(0x08, 0x02), lock.events());

		View audit = tab(1);
		ListView entries = (ListView) audit.findViewById(R.id.lv_audit);
		waitFor(() -> entries.getAdapter() != null);
		assertEquals(2, entries.getAdapter().getCount());
		assertTrue(entries.getAdapter().getItem(0).toString().endsWith(" - Opened by Bluetooth user"));

		// Connected, but with the lock's characteristics not found yet
		TabHolder.mCharacteristics.clear();
		type(tab(0), "12OK");
		waitForToast("No paired lock found");
	}

	@Test
	public void noPairedLock() throws InterruptedException {
		open(TabHolder.class, new Intent());
		waitForToast("No paired lock found");
		type(tab(0), "12OK");
		// One toast appears at start and one for the OK press.
		assertEquals(2, org.robolectric.shadows.ShadowToast.shownToastCount());
		assertTrue(TabHolder.mCharacteristics.isEmpty());

		// The other tabs and the locking screens find nothing to read, and their readers end quietly.
		tab(1);
		tab(2);
		open(LockingPeriod.class, new Intent());
		open(LockingPeriods.class, new Intent());
		open(WeeklyLocking.class, new Intent());
		// The pause gives the readers started above time to end before the crash list is checked.
		Thread.sleep(600);
		assertEquals(Collections.emptyList(), crashes);
	}
}
