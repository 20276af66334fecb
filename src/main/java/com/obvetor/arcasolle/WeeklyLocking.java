/*
 * Shows the seven weekdays, each with a lock window read from the Bluetooth characteristic whose
 * UUID contains "fa09". Each resume starts a background thread. If TabHolder.day_lock is empty,
 * the thread writes each day index to the device, reads back the value, formats it and caches the
 * rows in TabHolder.day_lock. The rows are then bound to the list on the UI thread. Tapping a row
 * opens DayLocking with that day's name, and pausing interrupts the thread.
 */
package com.obvetor.arcasolle;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class WeeklyLocking extends Activity {
	private BluetoothGattCharacteristic wLocking;
	private Thread getWeeklyLocking;
	private View separator;
	private ProgressBar progr;
	private ListView days_lv;
	private Button done;
	/**
	 * Rows shown by the list, each with a DAY name and an ENDIS text; after loading, this is the
	 * same list object as TabHolder.day_lock.
	 */
	private ArrayList<HashMap<String, String>> days_lock;
	private ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.weekly_locking_activity);
	}

	@Override
	protected void onResume() {
		super.onResume();

		days_lv = (ListView) findViewById(R.id.week_days);

		separator = findViewById(R.id.separator3);
		separator.setVisibility(View.INVISIBLE);

		progr = (ProgressBar) findViewById(R.id.progress1);

		// A new thread wraps getWL on every resume, but it reads the device only when the shared
		// cache is empty.
		getWeeklyLocking = new Thread(getWL);
		getWeeklyLocking.start();
		
		days_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent day_locking = new Intent(WeeklyLocking.this, DayLocking.class);
				// The position indexes the list the adapter shows, so that row's DAY value is
				// passed on.
				day_locking.putExtra("DAY_NAME", days_lock.get(position).get("DAY"));
				startActivity(day_locking);
			}
		});

		done = (Button) findViewById(R.id.done_button_wl);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Interrupting makes any sleep in the loading thread throw, which ends the load early.
		getWeeklyLocking.interrupt();
	}

	public Thread getWL = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(300);
			} catch (Exception ex) {
			}
			days_lock = new ArrayList<HashMap<String, String>>(2);
			// A filled cache is reused as is, with no device reads.
			if ((TabHolder.day_lock == null) ||
				(TabHolder.day_lock.size() <= 0)) {
				charas = TabHolder.mCharacteristics;
				for (int i = 0; i < charas.size(); i++) {
					// If several UUIDs match, the last one wins.
					if (charas.get(i).getUuid().toString().contains("fa09")) {
						wLocking = charas.get(i);
					}
				}
				// Without it, as with no lock connected, no day is read or kept.
				if (wLocking == null)
					return;
				
				// Fill weekly locking data.
				String[] allDays = (getString(R.string.mon)+","+getString(R.string.tue)+","+getString(R.string.wed)+","+getString(R.string.thu)+","+getString(R.string.fri)+","+getString(R.string.sat)+","+getString(R.string.sun)).split(",");
				// The rows are added to the cache, Monday first, before any value is read, so the
				// switch below can fill them by index.
				for (int i = 0; i < 7; i++) {
					HashMap<String, String> dayy = new HashMap<String, String>();
					dayy.put("DAY", allDays[i]);
					if (TabHolder.day_lock != null) {
						TabHolder.day_lock.add(dayy);
					}
				}

				for (int i = 0; i < 7; i++) {
					// Each pass selects one day by writing its index as a single byte: "0"+i gives
					// 00 to 06.
					wLocking.setValue(TabKeyboard.hexStringToByteArray("0"+i));
					TabKeyboard.writeCharacteristic(wLocking);
					// The pause lets the write, and later the read, finish before the value is
					// used. An interrupt here, as the screen is left, drops the days, so that the
					// next resume asks for all of them again.
					try {
						Thread.sleep(200);
					} catch (Exception ex) {
						TabHolder.day_lock.clear();
						return;
					}
					TabKeyboard.readCharacteristic(wLocking);
					try {
						Thread.sleep(200);
					} catch (Exception ex) {
						TabHolder.day_lock.clear();
						return;
					}
					
					// Every check below skips the first two hex characters, which are the first
					// byte.
					String vlu = TabKeyboard.bytesToHex(wLocking.getValue());
					
					// Fill weekly locking data.
					if (vlu.substring(2, vlu.length()).equalsIgnoreCase("0000096001")) {
						vlu = getString(R.string.de_lock);
					} else if (vlu.length() > 3) {
						// The start time is a decimal HHMM number stored in hex: 0320 is 800,
						// padded to 0800, shown as 08:00.
						String s_h = ""+Integer.parseInt(vlu.substring(2, 6), 16);
						while (s_h.length() < 4) {
							s_h = "0"+s_h;
						}
						s_h = s_h.substring(0, 2)+":"+s_h.substring(2, 4);
						
						// The end time uses the same encoding: 0640 is 1600, shown as 16:00.
						String e_h = ""+Integer.parseInt(vlu.substring(6, 10), 16);
						while (e_h.length() < 4) {
							e_h = "0"+e_h;
						}
						e_h = e_h.substring(0, 2)+":"+e_h.substring(2, 4);
						
						vlu = s_h+" - "+e_h;
					} else {
						vlu = getString(R.string.de_lock);
					}
	
					// Device index 0 fills the seventh row (sun), and indexes 1 to 6 fill rows 0
					// to 5 (mon to sat).
					switch (i) {
						case 0: {
							TabHolder.day_lock.get(6).put("ENDIS", vlu);
							break;
						}
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6: {
							TabHolder.day_lock.get(i-1).put("ENDIS", vlu);
							break;
						}
						default: {
							break;
						}
					}
				}
				
				// Sharing the cache object means later resumes show these rows without reading the
				// device.
				days_lock = TabHolder.day_lock;
			} else {
				days_lock.clear();
				days_lock = TabHolder.day_lock;
			}

			// Fill list view.
			WeeklyLocking.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String[] from = { "DAY", "ENDIS" };
					// DAY fills week_day and ENDIS fills endis_lock in each row layout.
					adapter = new SimpleAdapter(getBaseContext(), days_lock, R.layout.listview_week_days, from, new int[] { R.id.week_day, R.id.endis_lock });
					days_lv.setAdapter(adapter);
					days_lv.setDivider(new ColorDrawable(Color.parseColor("#808080")));
					days_lv.setDividerHeight(1);
				}
			});

			// Show list.
			WeeklyLocking.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Once the rows are bound, the separator appears and the progress bar hides.
					separator.setVisibility(View.VISIBLE);
					progr.setVisibility(View.INVISIBLE);
				}
			});
			getWeeklyLocking.interrupt();
		}
	});
}
