package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

/**
 * First tab. It holds the Bluetooth connection to the lock, fills TabHolder.mCharacteristics, and
 * sends the code typed on its keypad through the characteristic whose UUID contains "fa03". A code
 * accepted while TabHolder.apply_changes is set also writes what the settings tab and the locking
 * period screens left behind.
 */
@SuppressLint("InflateParams")
public class TabKeyboard extends Fragment {
	
	private View v;
	private TextView code_tv;
	private GridView keypad;
	private String code = "";
	private Thread mthread;
	private final String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0", "OK"};
	/**
	 * Static so that the other tabs and screens reach the lock through the statics below.
	 */
	private static BluetoothGatt mGatt;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = LayoutInflater.from(getActivity()).inflate(R.layout.keyboard_tab_layout, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		code_tv = (TextView) v.findViewById(R.id.code);
		keypad = (GridView) v.findViewById(R.id.keypad);
		
		//CONNECT TO THE PAIRED LOCK
		if(mGatt == null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> paired = adapter == null ? null : adapter.getBondedDevices();
			if(paired == null || paired.isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_lock), Toast.LENGTH_SHORT).show();
			}
			else {
				mGatt = paired.iterator().next().connectGatt(getActivity(), false, mGattCallback);
			}
		}
		
		ArrayAdapter<String> adapter_keys = new ArrayAdapter<>(getActivity(), R.layout.keyboard_key, R.id.text1, keys);
		keypad.setAdapter(adapter_keys);
		keypad.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch(keys[position]) {
					case "C":
						code = "";
						break;
					case "OK":
						if(code.length() == 0) {
							Toast.makeText(getActivity(), getResources().getString(R.string.code_empty), Toast.LENGTH_SHORT).show();
						}
						// Connected but with no code characteristic found yet counts as no lock too.
						else if(mGatt == null || getCharacteristic("fa03") == null) {
							Toast.makeText(getActivity(), getResources().getString(R.string.no_lock), Toast.LENGTH_SHORT).show();
						}
						else {
							mthread = new Thread(new SendCode(getActivity(), code));
							mthread.start();
							code = "";
						}
						break;
					default:
						code += keys[position];
						break;
				}
				// One * per digit typed.
				code_tv.setText(code.replaceAll(".", "*"));
			}
		});
	}
	
	private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			//KEEP EVERY CHARACTERISTIC FOR THE TABS
			TabHolder.mCharacteristics.clear();
			for(BluetoothGattService service : gatt.getServices()) {
				TabHolder.mCharacteristics.addAll(service.getCharacteristics());
			}
		}
	};
	
	/**
	 * Writes the code, reads the lock's answer back, and on 01 applies the pending changes.
	 * The activity is kept, as the tab may be left before the answer comes.
	 */
	private static class SendCode implements Runnable {
		
		private final Activity activity;
		private final String typed;
		
		SendCode(Activity activity, String typed) {
			this.activity = activity;
			this.typed = typed;
		}
		
		@Override
		public void run() {
			BluetoothGattCharacteristic codeChar = getCharacteristic("fa03");
			// The digits go as text.
			codeChar.setValue(typed);
			writeCharacteristic(codeChar);
			pause();
			readCharacteristic(codeChar);
			pause();
			final boolean accepted = bytesToHex(codeChar.getValue()).equals("01");
			final boolean applied = accepted && TabHolder.apply_changes;
			if(applied) {
				applyChanges();
			}
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(activity, activity.getResources().getString(accepted ? R.string.code_ok : R.string.code_wrong), Toast.LENGTH_SHORT).show();
					if(applied) {
						Toast.makeText(activity, activity.getResources().getString(R.string.settings_sent), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		private void applyChanges() {
			//TIME DELAY AND OPENING WINDOW
			write(getCharacteristic("fa01"), TabSettings.sett.get(0));
			write(getCharacteristic("fa02"), TabSettings.sett.get(1));
			
			BluetoothGattCharacteristic wLocking = getCharacteristic("fa09");
			//WEEKLY LOCKS: [day][start HHMM][end HHMM][01]
			if(TabHolder.day_lock != null && TabHolder.day_lock.size() == 7) {
				for(int row = 0; row < 7; row++) {
					// Rows 0 to 5 are Monday to Saturday, device days 01 to 06; row 6 is Sunday, 00.
					String day = "0" + ((row + 1) % 7);
					String endis = TabHolder.day_lock.get(row).get("ENDIS");
					// A day whose read was cut short has no state, and is left as it is.
					if(endis == null)
						continue;
					if(endis.matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"))
						write(wLocking, day + hourHex(endis.substring(0, 5)) + hourHex(endis.substring(8, 13)) + "01");
					else
						write(wLocking, day + "0000096001");
				}
			}
			//PERIODS: [slot][start HHMM][start date][end HHMM][end date][flag]
			if(TabHolder.prds != null && TabHolder.prds.size() > 0) {
				int k = 0;
				String add_label = activity.getResources().getString(R.string.add_period);
				for(String period : TabHolder.prds) {
					if(period.equalsIgnoreCase(add_label))
						continue;
					// "dd-MM-yyyy HH:mm - dd-MM-yyyy HH:mm", with " EXC" for an exception.
					write(wLocking, (10 + k) + periodEndHex(period.substring(0, 16)) + periodEndHex(period.substring(19, 35)) + (period.contains("EXC") ? "01" : "00"));
					k++;
				}
				// An empty slot after the last period stops the scan there.
				write(wLocking, (10 + k) + "000000000000000008");
			}
			
			SharedPreferences.Editor editor = activity.getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE).edit();
			if(TabHolder.new_locale != null)
				editor.putString("lang", TabHolder.new_locale);
			editor.putString("MSG_RECIPES", TabSettings.mRecipients);
			editor.putString("MSG_BODY", TabSettings.mBody);
			editor.commit();
			TabHolder.apply_changes = false;
		}
	}
	
	/**
	 * "HH:mm" to the four hex digits of the decimal HHMM, e.g. "09:30" is 930, "03A2".
	 */
	private static String hourHex(String hour) {
		return decToHex(Integer.parseInt(hour.replace(":", ""))).substring(4, 8);
	}
	
	/**
	 * "dd-MM-yyyy HH:mm" to the time, then the date packed as (yyyy-2000)<<9 | MM<<5 | dd.
	 */
	private static String periodEndHex(String end) {
		int date = ((Integer.parseInt(end.substring(6, 10)) - 2000) << 9) | (Integer.parseInt(end.substring(3, 5)) << 5) | Integer.parseInt(end.substring(0, 2));
		return hourHex(end.substring(11, 16)) + decToHex(date).substring(4, 8);
	}
	
	private static void write(BluetoothGattCharacteristic chara, String hex) {
		chara.setValue(hexStringToByteArray(hex));
		writeCharacteristic(chara);
		pause();
	}
	
	private static void pause() {
		try {
			Thread.sleep(200);
		}
		catch(Exception e) {
		}
	}
	
	private static BluetoothGattCharacteristic getCharacteristic(String uuid) {
		BluetoothGattCharacteristic found = null;
		for(BluetoothGattCharacteristic chara : TabHolder.mCharacteristics) {
			if(chara.getUuid().toString().contains(uuid))
				found = chara;
		}
		return found;
	}
	
	public static void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// A reader that outlives the screen, and so the connection, reads nothing.
		if(mGatt != null)
			mGatt.readCharacteristic(characteristic);
	}
	
	public static void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if(mGatt != null)
			mGatt.writeCharacteristic(characteristic);
	}
	
	public static String decToHex(int dec) {
		return TabAudit.decToHex(dec);
	}
	
	public static byte[] hexStringToByteArray(String s) {
		return TabAudit.hexStringToByteArray(s);
	}
	
	public static String bytesToHex(byte[] bytes) {
		return TabAudit.bytesToHex(bytes);
	}
	
	public static String HexToBinary(String Hex) {
		return TabAudit.HexToBinary(Hex);
	}
	
	@Override
	public void onDestroy() {
		// The connection goes with the screen that made it.
		if(mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
		super.onDestroy();
	}
}
