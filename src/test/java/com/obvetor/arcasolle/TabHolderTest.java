/*
 * Checks the tab host: its three titled tabs and the colours that mark the selected one. It also
 * checks the starting language, which comes from the stored preference or, when none is stored,
 * from the device locale.
 */
package com.obvetor.arcasolle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabWidget;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TabHolderTest extends Screens {

	@Test
	public void threeTabsAndTheSelectedOneHighlighted() {
		launch();
		TabWidget tabs = TabHolder.mTabHost.getTabWidget();
		assertEquals(3, tabs.getChildCount());
		assertEquals("Keyboard", text(tabs.getChildAt(0), R.id.tabtitle));
		assertEquals("Audit", text(tabs.getChildAt(1), R.id.tabtitle));
		assertEquals("Settings", text(tabs.getChildAt(2), R.id.tabtitle));
		assertHighlighted(tabs, 0);

		View audit = tab(1);
		assertHighlighted(tabs, 1);
		// The test ends only once the audit tab's reader has hidden its progress view.
		waitFor(() -> audit.findViewById(R.id.progress).getVisibility() == View.GONE);
	}

	/**
	 * A selected tab must show 0xBF363636 at full alpha, and every other tab opaque black at alpha
	 * 0.9. The background must be a ColorDrawable or the cast fails.
	 */
	private static void assertHighlighted(TabWidget tabs, int selected) {
		for (int i = 0; i < 3; i++) {
			View tab = tabs.getChildAt(i);
			assertEquals(i == selected ? 0xBF363636 : 0xFF000000, ((ColorDrawable) tab.getBackground()).getColor());
			assertEquals(i == selected ? 1f : 0.9f, tab.getAlpha(), 0.001f);
		}
	}

	@Test
	public void storedLanguageIsShown() {
		// The preference is committed before launch, so the app finds "de" when it starts and
		// shows German texts.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE).edit().putString("lang", "de").commit();
		launch();
		View settings = settingsTab();
		assertEquals("Übernehmen", text(settings, R.id.apply_changes));
		assertTrue(((RadioButton) settings.findViewById(R.id._de)).isChecked());
	}

	/**
	 * The qualifier runs the test under a French device locale; with no "lang" stored, the French
	 * radio button is checked.
	 */
	@Test
	@Config(qualifiers = "fr-rFR")
	public void deviceLanguageIsFollowedWithNoneStored() {
		launch();
		View settings = settingsTab();
		assertEquals("Appliquer", text(settings, R.id.apply_changes));
		assertTrue(((RadioButton) settings.findViewById(R.id._fr)).isChecked());
	}

}
