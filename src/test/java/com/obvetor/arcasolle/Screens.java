package com.obvetor.arcasolle;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What every test starts from: a phone paired with the stand-in lock, the app's shared state as a
 * fresh start leaves it, and the screens it opens closed afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {

	protected final SafeLock lock = new SafeLock();
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/** Exceptions that no thread caught: on a phone, each one ends the app. */
	protected final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void freshStart() {
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		TabHolder.day_lock = new ArrayList<>();
		TabHolder.prds.clear();
		TabHolder.apply_changes = false;
		TabHolder.new_locale = null;
		TabHolder.mCharacteristics.clear();
		TabSettings.sett.clear();
	}

	@After
	public void closeScreens() {
		for (ActivityController<?> screen : opened)
			if (!screen.get().isDestroyed())
				screen.destroy();
	}

	/** The controller of a screen opened here, to pause, resume or leave it. */
	protected ActivityController<?> controller(Activity screen) {
		for (ActivityController<?> controller : opened)
			if (controller.get() == screen)
				return controller;
		throw new AssertionError("not opened here");
	}

	/** Pairs the lock, launches the tab screen and waits for the connection. */
	protected TabHolder launch() {
		lock.pair();
		TabHolder tabs = open(TabHolder.class, new Intent());
		waitFor(() -> !TabHolder.mCharacteristics.isEmpty());
		return tabs;
	}

	protected <T extends Activity> T open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)).setup();
		opened.add(controller);
		return controller.get();
	}

	/** The screen that the given one has just asked for. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	/** Runs the main looper until the condition holds, while the app's readers sleep. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out");
	}

	/** Shows a tab and gives its view. */
	protected static View tab(int index) {
		TabHolder.mTabHost.setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return TabHolder.mTabHost.findViewById(R.id.realtabcontent);
	}

	/** The settings tab once it has read the lock. */
	protected static View settingsTab() {
		View settings = tab(2);
		waitFor(() -> ((ListView) settings.findViewById(R.id.time_delay_pk)).getCheckedItemPosition() != ListView.INVALID_POSITION);
		return settings;
	}

	/** Sets a picker's time, moving it first so that its listener hears each change. */
	protected static void setTime(TimePicker picker, int hour, int minute) {
		picker.setHour((hour + 1) % 24);
		picker.setHour(hour);
		picker.setMinute((minute + 1) % 60);
		picker.setMinute(minute);
	}

	protected static void tap(AdapterView<?> list, int position) {
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(View from, int id) {
		from.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(View from, int id) {
		return ((TextView) from.findViewById(id)).getText().toString();
	}

	protected static String latestAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
