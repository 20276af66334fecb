package com.obvetor.arcasolle;

import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TabSettingsTest extends Screens {

	@Test
	public void usersDelayWindowAndCharactersLeft() {
		// Users 0, 1 and 9 have codes, so the lock's users value has bits 0, 1 and 9 set.
		lock.code(0, "1234").code(1, "1111").code(9, "9999").delay(5).window(10);
		launch();
		View settings = settingsTab();
		assertLocked(settings, 0, 1, 9);
		assertEquals(5, ((ListView) settings.findViewById(R.id.time_delay_pk)).getCheckedItemPosition());
		// A window of 10 is checked at position 9, while a delay of 5 is checked at position 5.
		assertEquals(9, ((ListView) settings.findViewById(R.id.open_delay_pk)).getCheckedItemPosition());

		// An empty body leaves 160 characters, shown with a leading space. "Hello" takes 5,
		// leaving 155.
		assertEquals(" 160", text(settings, R.id.char_body_left));
		((EditText) settings.findViewById(R.id.body)).setText("Hello");
		assertEquals("155", text(settings, R.id.char_body_left));
	}

	/** Each user's icon is locked for the users given, 0 being the master, and unlocked for the rest. */
	private static void assertLocked(View settings, Integer... locked) {
		int[] users = {R.id.masteruser, R.id.user1, R.id.user2, R.id.user3, R.id.user4, R.id.user5, R.id.user6, R.id.user7, R.id.user8, R.id.user9};
		for (int i = 0; i < users.length; i++) {
			Button user = (Button) settings.findViewById(users[i]);
			// The icon is the left compound drawable, identified by the resource it was created
			// from.
			int icon = shadowOf(user.getCompoundDrawables()[0]).getCreatedFromResId();
			assertEquals("user " + i, Arrays.asList(locked).contains(i) ? R.drawable.locked : R.drawable.unlocked, icon);
		}
	}

	@Test
	public void aOneByteUsersValueIsTheLowByte() {
		lock.code(0, "1234").code(1, "1111");
		launch();
		// Replaces the two-byte users value set on connection with the single byte 0x03 before the
		// settings tab reads it. Users 0 and 1 must still show as locked.
		for (BluetoothGattCharacteristic chara : TabHolder.mCharacteristics)
			if (chara.getUuid().toString().contains("fa0a"))
				chara.setValue(new byte[] {0x03});
		assertLocked(settingsTab(), 0, 1);
	}

	@Test
	public void leavingBeforeTheReaderEndsCrashesNothing() {
		lock.delay(5);
		TabHolder tabs = launch();
		ListView delay = (ListView) tab(2).findViewById(R.id.time_delay_pk);
		controller(tabs).pause().stop().destroy();
		// The delay list must still get its checked position after the activity is destroyed.
		waitFor(() -> delay.getCheckedItemPosition() == 5);
	}
}
