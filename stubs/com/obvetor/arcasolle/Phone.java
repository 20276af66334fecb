package com.obvetor.arcasolle;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a phone paired with the stand-in lock opens the app as Android would, and the texts
 * of its first screen are printed. Run with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

	@Test
	public void start() throws Exception {
		new SafeLock().code(0, "1234").code(1, "1111").code(3, "3333").delay(5).window(10)
				.audit(SafeLock.date(2026, 12, 1), 930, 0x08).audit(SafeLock.date(2026, 12, 2), 1815, 0x02)
				.weekly(6, 900, 1400).period(0x10, 800, SafeLock.date(2026, 12, 24), 2000, SafeLock.date(2026, 12, 26), false)
				.pair();
		TabHolder screen = Robolectric.buildActivity(TabHolder.class).setup().get();
		for (int i = 0; i < 100 && TabHolder.mCharacteristics.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("Connected, " + TabHolder.mCharacteristics.size() + " characteristics.");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
