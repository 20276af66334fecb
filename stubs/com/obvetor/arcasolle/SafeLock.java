package com.obvetor.arcasolle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE safe lock, a device that is not rebuilt here. It runs on
 * Robolectric's Bluetooth shadows: pair() makes it the adapter's bonded device, and each
 * connectGatt gets one service with the lock's six characteristics. It answers each write by
 * setting the characteristic's value before the app reads it back.
 */
public class SafeLock implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public static final String ADDRESS = "00:11:22:33:44:55";

	private final String[] codes = new String[10];
	private final List<byte[]> audit = new ArrayList<>();
	private final Map<Integer, byte[]> records = new HashMap<>();
	private final Set<String> silent = new HashSet<>();
	private int delay, window;

	/** user 0 is the master, 1 to 9 the users. */
	public SafeLock code(int user, String code) {
		codes[user] = code;
		return this;
	}

	public SafeLock delay(int minutes) {
		delay = minutes;
		return this;
	}

	public SafeLock window(int minutes) {
		window = minutes;
		return this;
	}

	/** (year-2000)<<9 | month<<5 | day, as the lock packs its dates. */
	public static int date(int year, int month, int day) {
		return (year - 2000) << 9 | month << 5 | day;
	}

	/** Adds an audit entry: a packed date, the time as the decimal number HHMM, an event code. */
	public SafeLock audit(int date, int hhmm, int event) {
		audit.add(new byte[] {(byte) audit.size(), (byte) (date >> 8), (byte) date, (byte) (hhmm >> 8), (byte) hhmm, (byte) event});
		return this;
	}

	/** The weekly lock of a day, 0 being Sunday, from start to end as HHMM. */
	public SafeLock weekly(int day, int start, int end) {
		records.put(day, new byte[] {(byte) day, (byte) (start >> 8), (byte) start, (byte) (end >> 8), (byte) end, 1});
		return this;
	}

	/** A period in slot 0x10 to 0x38; times as HHMM, dates packed by date(). */
	public SafeLock period(int slot, int start, int startDate, int end, int endDate, boolean exception) {
		records.put(slot, new byte[] {(byte) slot, (byte) (start >> 8), (byte) start, (byte) (startDate >> 8), (byte) startDate,
				(byte) (end >> 8), (byte) end, (byte) (endDate >> 8), (byte) endDate, (byte) (exception ? 1 : 0)});
		return this;
	}

	/** Leaves the app's writes to a characteristic ("fa07", say) unanswered, as a slow lock does. */
	public SafeLock silent(String id) {
		silent.add(id);
		return this;
	}

	public int delay() {
		return delay;
	}

	public int window() {
		return window;
	}

	/** The record kept under a day (0 to 6) or a period slot (0x10 to 0x38), or null. */
	public byte[] record(int key) {
		return records.get(key);
	}

	/** The event code of each audit entry, oldest first. */
	public List<Integer> events() {
		List<Integer> events = new ArrayList<>();
		for (byte[] entry : audit) {
			events.add(entry[5] & 0xFF);
		}
		return events;
	}

	/** Makes this lock the adapter's one bonded device. */
	public SafeLock pair() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(device)).setGattConnectionInterceptor(this);
		((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(Collections.singleton(device));
		return this;
	}

	@Override
	public void onNewGattConnection(BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
		BluetoothGattService service = new BluetoothGattService(uuid("fa00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (String id : new String[] {"fa01", "fa02", "fa03", "fa07", "fa09", "fa0a"}) {
			BluetoothGattCharacteristic chara = new BluetoothGattCharacteristic(uuid(id),
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			chara.setValue(new byte[] {0});
			service.addCharacteristic(chara);
		}
		service.getCharacteristic(uuid("fa01")).setValue(new byte[] {(byte) delay});
		service.getCharacteristic(uuid("fa02")).setValue(new byte[] {(byte) window});
		int users = 0;
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] != null)
				users |= 1 << i;
		}
		service.getCharacteristic(uuid("fa0a")).setValue(new byte[] {(byte) users, (byte) (users >> 8)});
		shadow.addDiscoverableService(service);

		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chara, int status) {
				answer(chara);
				app.onCharacteristicWrite(g, chara, status);
			}
		});
		new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
	}

	private synchronized void answer(BluetoothGattCharacteristic chara) {
		String id = chara.getUuid().toString().substring(4, 8);
		byte[] in = chara.getValue();
		if (silent.contains(id))
			return;
		switch (id) {
			case "fa01":
				delay = in[0] & 0xFF;
				break;
			case "fa02":
				window = in[0] & 0xFF;
				break;
			case "fa03":
				boolean open = false;
				for (String code : codes) {
					open |= code != null && code.equals(new String(in));
				}
				Calendar now = Calendar.getInstance();
				audit(date(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
						now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE), open ? 0x08 : 0x02);
				chara.setValue(new byte[] {(byte) (open ? 1 : 0)});
				break;
			case "fa07":
				int n = in[0] & 0xFF;
				chara.setValue(n < audit.size() ? audit.get(n).clone() : new byte[] {-1, -1, -1, -1, -1, -1});
				break;
			case "fa09":
				int key = in[0] & 0xFF;
				if (in.length > 1) {
					records.put(key, in.clone());
				} else if (records.containsKey(key)) {
					chara.setValue(records.get(key).clone());
				} else if (key < 7) {
					chara.setValue(new byte[] {(byte) key, 0, 0, 0x09, 0x60, 1});
				} else {
					chara.setValue(new byte[] {(byte) key, 0, 0, 0, 0, 0, 0, 0, 0, 8});
				}
				break;
		}
	}

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}
}
