package com.obvetor.arcasolle;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TabSettingsTest extends Screens {

	@Test
	public void usersDelayWindowAndCharactersLeft() {
		lock.code(0, "1234").code(1, "1111").code(9, "9999").delay(5).window(10);
		launch();
		View settings = settingsTab();
		int[] users = {R.id.masteruser, R.id.user1, R.id.user2, R.id.user3, R.id.user4, R.id.user5, R.id.user6, R.id.user7, R.id.user8, R.id.user9};
		for (int i = 0; i < users.length; i++) {
			Button user = (Button) settings.findViewById(users[i]);
			int icon = shadowOf(user.getCompoundDrawables()[0]).getCreatedFromResId();
			assertEquals("user " + i, i == 0 || i == 1 || i == 9 ? R.drawable.locked : R.drawable.unlocked, icon);
		}
		assertEquals(5, ((ListView) settings.findViewById(R.id.time_delay_pk)).getCheckedItemPosition());
		assertEquals(9, ((ListView) settings.findViewById(R.id.open_delay_pk)).getCheckedItemPosition());

		assertEquals(" 160", text(settings, R.id.char_body_left));
		((EditText) settings.findViewById(R.id.body)).setText("Hello");
		assertEquals("155", text(settings, R.id.char_body_left));
	}
}
