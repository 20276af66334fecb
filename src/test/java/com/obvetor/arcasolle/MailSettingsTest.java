/*
 * Checks the mail form opened from the settings tab. Four filled fields are saved with a toast and
 * come back prefilled, while a form with an empty field stays open and saves none of them.
 */
package com.obvetor.arcasolle;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MailSettingsTest extends Screens {

	private static final int[] FIELDS = {R.id.host_name, R.id.port, R.id.username, R.id.password};

	/**
	 * Each test sets this before openFromSettings, because next needs the screen that asked for
	 * the form.
	 */
	private TabHolder tabs;

	private MailSettings openFromSettings() {
		click(settingsTab(), R.id.set_up_mail_img);
		return next(tabs, MailSettings.class);
	}

	@Test
	public void fieldsAreSavedAndPrefilled() {
		tabs = launch();
		MailSettings mail = openFromSettings();
		View form = mail.getWindow().getDecorView();
		String[] values = {"smtp.example.com", "587", "boss", "secret"};
		for (int i = 0; i < 4; i++)
			((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
		click(form, R.id.done_button);
		waitForToast("Mail settings saved");
		assertTrue(mail.isFinishing());

		View again = openFromSettings().getWindow().getDecorView();
		// The reopened form is filled from what was saved, in the order of FIELDS and values.
		for (int i = 0; i < 4; i++)
			assertEquals(values[i], text(again, FIELDS[i]));
	}

	@Test
	public void anEmptyFieldSavesNothing() {
		tabs = launch();
		MailSettings mail = openFromSettings();
		View form = mail.getWindow().getDecorView();
		((EditText) form.findViewById(R.id.host_name)).setText("smtp.example.com");
		((EditText) form.findViewById(R.id.port)).setText("587");
		((EditText) form.findViewById(R.id.username)).setText("boss");
		click(form, R.id.done_button);
		waitForToast("Fill in every field");
		assertFalse(mail.isFinishing());
		// Even the host name that was filled in is not saved.
		assertNull(mail.getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE).getString("HOST_NAME", null));
	}
}
