/*
 * Builds a settings tab that shows which of ten user slots a connected Bluetooth LE device marks
 * as locked, and lets the user pick two timing values, choose a language and edit a message
 * against a 160-character counter. onActivityCreated wires the views, restores the saved language
 * and message from SharedPreferences, finds three GATT characteristics in TabHolder's list by a
 * UUID fragment, and starts a background thread that reads them one after another and posts the
 * results to the UI thread. Pressing apply turns the two picks into hex strings in the static sett
 * list and copies the message into static fields. After the dialog is confirmed, it raises
 * TabHolder.apply_changes and switches to the first tab. Cancelling rereads the device so the
 * pickers show its values again.
 */
package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class TabSettings extends Fragment {

	/**
	 * Root view inflated in onCreateView; every findViewById in onActivityCreated goes through it,
	 * so it must be set first.
	 */
	private View v;
	private RadioGroup languages;
	private RadioButton _de, _en, _es, _fr;
	private ImageView mail_config;
	private Button user1, user2,user3, user4, user5, user6, user7, user8, user9, master;
	private Button l_period, apply_changes;
	private ListView td_pk, od_pk;	
	/**
	 * Replaced in onActivityCreated by a reference to TabHolder's own list, so the empty list made
	 * here is only a placeholder until then.
	 */
	private ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();
	/**
	 * Found by UUID substring: fa0a for the user bitmask, fa01 for the delay and fa02 for the
	 * second value; any of them stays null if no UUID matches.
	 */
	private BluetoothGattCharacteristic usersChar, dtChar, wtChar;
	/**
	 * Written by the reading thread and read by the runnable it posts to the UI thread; delT is -1
	 * when its read gave nothing.
	 */
	private int delT, winT;
	private EditText recipients, body;
	private TextView chars_left;
	/**
	 * Counter limit: 150 typed characters show 10. Nothing here stops typing past it, so the count
	 * can go negative.
	 */
	private int max_body = 160;
	/**
	 * Filled only when apply is pressed; the saved preference values are read in onActivityCreated
	 * but not written back here.
	 */
	public static String mRecipients = "", mBody = "";
	/**
	 * Holds exactly four hex-string entries after each apply press: delay, second value, then two
	 * "0" entries.
	 */
	public static List<String> sett = new ArrayList<String>();
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout parameters are not resolved
		// against the container.
		v = LayoutInflater.from(getActivity()).inflate(R.layout.settings_tab_layout, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		languages = (RadioGroup) v.findViewById(R.id.rg_lng);
		_en = (RadioButton) v.findViewById(R.id._en);
		_es = (RadioButton) v.findViewById(R.id._es);
		_fr = (RadioButton) v.findViewById(R.id._fr);
		_de = (RadioButton) v.findViewById(R.id._de);
		
		// The same preferences file supplies the language code and the saved message recipients
		// and body.
		SharedPreferences myPrefs = this.getActivity().getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE);
		String mLoc = myPrefs.getString("lang", null);
		
		if(mLoc==null ){
			Locale locale = Locale.getDefault();
			Log.i("DEFAULT LOCALE", locale.toString());
			Log.i("LOCALE DE", Locale.GERMANY.toString());
			Log.i("LOCALE EN", Locale.US.toString());
			Log.i("LOCALE FR", Locale.FRANCE.toString());
			Log.i("LOCALE ES", new Locale("es", "ES").toString());
			// Compares whole locale strings, so only the exact pairs match: "de_DE" selects
			// German, while "de_AT" or plain "de" falls to the English default below.
			if(locale.toString().equalsIgnoreCase(Locale.GERMANY.toString())    ||
				locale.toString().equalsIgnoreCase(Locale.FRANCE.toString())    ||
				locale.toString().equalsIgnoreCase(Locale.US.toString())        ||
				locale.toString().equalsIgnoreCase(new Locale("es", "ES").toString())){
				
				Log.i("LOCALE EQUAL TO", "");
				if(locale.toString().equalsIgnoreCase(Locale.GERMANY.toString())){
					Log.i("", "DE");
					_de.setChecked(true);
				}
				else if(locale.toString().equalsIgnoreCase(Locale.FRANCE.toString())){
					Log.i("", "FR");
					_fr.setChecked(true);
				}
				else if(locale.toString().equalsIgnoreCase(Locale.US.toString())){
					Log.i("", "US");
					_en.setChecked(true);
				}
				else if(locale.toString().equalsIgnoreCase(new Locale("es", "ES").toString())){
					Log.i("", "ES");
					_es.setChecked(true);
				}
				
			}
			else {
				_en.setChecked(true);
				Log.i("LOCALE NOT EQUAL TO ANY", "OK");
			}
		}
		else{
			// A stored code other than these four leaves every button unchecked.
			switch(mLoc){
				case "en":
					_en.setChecked(true);
					break;
				case"es":
					_es.setChecked(true);
					break;
				case"fr":
					_fr.setChecked(true);
					break;
				case"de":
					_de.setChecked(true);
					break;
			}
		}
		
		// The loop keeps the last match for each fragment; a UUID containing both fa0a and fa01
		// counts only as the users characteristic, because that branch is tested first.
		charas = TabHolder.mCharacteristics; 
		for(int i = 0; i < charas.size(); i++){
			if(charas.get(i).getUuid().toString().contains("fa0a")){
				usersChar = charas.get(i);
			}
			else if(charas.get(i).getUuid().toString().contains("fa01")){
				dtChar = charas.get(i);
			}
			else if(charas.get(i).getUuid().toString().contains("fa02")){
				wtChar = charas.get(i);
			}
		}
		
		td_pk = (ListView) v.findViewById(R.id.time_delay_pk);
		od_pk = (ListView) v.findViewById(R.id.open_delay_pk);
		recipients = (EditText) v.findViewById(R.id.recipes);
		body = (EditText) v.findViewById(R.id.body);
		// Added before the saved body is set below, so that setText already runs the watcher once.
		body.addTextChangedListener(mTextEditorWatcher);
		chars_left = (TextView) v.findViewById(R.id.char_body_left);
		
		String msg_recipients = myPrefs.getString("MSG_RECIPES", null);
		String msg_body = myPrefs.getString("MSG_BODY", null);
		
		if(msg_recipients!=null && msg_recipients.length()>0){
			recipients.setText(msg_recipients);
		}
		if(msg_body!=null && msg_body.length()>0){
			body.setText(msg_body);
		}
		
		// Set directly as well, so the counter shows 160 even when no saved body was restored and
		// the watcher never fired.
		chars_left.setText(" "+(max_body-body.getText().length()));
		
		mail_config= (ImageView) v.findViewById(R.id.set_up_mail_img);
		master = (Button) v.findViewById(R.id.masteruser);
		user1 = (Button) v.findViewById(R.id.user1);
		user2 = (Button) v.findViewById(R.id.user2);
		user3 = (Button) v.findViewById(R.id.user3);
		user4 = (Button) v.findViewById(R.id.user4);
		user5 = (Button) v.findViewById(R.id.user5);
		user6 = (Button) v.findViewById(R.id.user6);
		user7 = (Button) v.findViewById(R.id.user7);
		user8 = (Button) v.findViewById(R.id.user8);
		user9 = (Button) v.findViewById(R.id.user9);
		
		l_period = (Button) v.findViewById(R.id.lock_period);
		apply_changes = (Button) v.findViewById(R.id.apply_changes);
		
		// The thread reaches the pickers only through runOnUiThread, and those posts run after
		// this method returns on the UI thread, so the adapters set below are in place by then.
		mthread = new Thread(getCaseValues);
		mthread.start();
		
		// The first picker shows 0 to 99, so a row index equals its value. The second shows 1 to
		// 19, so row i shows i+1.
		String[] nums_td = new String[100], nums_od = new String[19];
		
		for(int i = 0; i < nums_td.length; i++){
			nums_td[i] = ""+i;
		}
		for(int i = 1; i < nums_od.length+1; i++){
			nums_od[i-1] = ""+i;
		}
		
				
		ArrayAdapter<String> adapter_td = new ArrayAdapter<>(getActivity(), R.layout.pickers, R.id.text1, nums_td);
		ArrayAdapter<String> adapter_od = new ArrayAdapter<>(getActivity(), R.layout.pickers, R.id.text1, nums_od);
		
		td_pk.setAdapter(adapter_td);
		od_pk.setAdapter(adapter_od);
				
		// Set after the initial setChecked calls, so restoring the saved language does not write
		// TabHolder.new_locale; only a later user choice records a code, and nothing here applies
		// it.
		languages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
					case R.id._en:
						TabHolder.new_locale = "en";
						break;
					case R.id._es:
						TabHolder.new_locale = "es";
						break;
					case R.id._fr:
						TabHolder.new_locale = "fr";
						break;
					case R.id._de:
						TabHolder.new_locale = "de";
						break;
				}
			}
		});
		
		mail_config.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent mail_settings = new Intent(TabSettings.this.getActivity(), MailSettings.class);
				startActivity(mail_settings);
			}
		});
		
		l_period.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent locking_period = new Intent(TabSettings.this.getActivity(), LockingPeriod.class);
				startActivity(locking_period);
			}
		});
		
		apply_changes.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("static-access")
			@Override
			public void onClick(View v) {
				// Row index is the value for the delay picker. Only characters 6 and 7 of the
				// string TabKeyboard.decToHex returns are kept.
				String dt = TabKeyboard.decToHex(TabSettings.this.td_pk.getCheckedItemPosition()).substring(6, 8);
				
				// Adds 1 because row 0 shows "1": the row showing 5 is position 4 and sends 5.
				String wt = TabKeyboard.decToHex(TabSettings.this.od_pk.getCheckedItemPosition()+1).substring(6, 8);
				mRecipients = recipients.getText().toString();
				mBody = body.getText().toString();
				// Each press replaces what an earlier one left, so the list holds these four
				// entries alone.
				sett.clear();
				sett.add(0, dt);
				sett.add(1, wt);
				sett.add(2, "0");
				sett.add(3, "0");
				TabSettings.this.getActivity().runOnUiThread(new Runnable() {
					
					@SuppressWarnings("deprecation")
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getResources().getString(R.string.dialog_setup_body)).setTitle(getResources().getString(R.string.dialog_setup_title));
						// Cancel discards the picks by starting a fresh read, which puts the
						// device's current values back into the pickers.
						builder.setNegativeButton(getResources().getString(R.string.dialog_setup_cancel), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								mthread = new Thread(getCaseValues);
								mthread.start();
								dialog.dismiss();
							}
						}).setPositiveButton(getResources().getString(R.string.dialog_setup_apply), new DialogInterface.OnClickListener() {
							
							@SuppressWarnings("deprecation")
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// This fragment writes nothing to the device itself; it only
								// leaves sett, mRecipients, mBody and this flag set, then shows
								// tab 0.
								TabHolder.apply_changes = true;
								TabHost host = (TabHost) TabSettings.this.getActivity().findViewById(android.R.id.tabhost);
								host.setCurrentTab(0);
								dialog.dismiss();
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
			}
		});
		
		// Stops the parent from taking over the touch stream, so the picker list can scroll inside
		// it. Returning false lets the list handle the event as usual.
		td_pk.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		od_pk.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		        v.getParent().requestDisallowInterceptTouchEvent(true);
		        return false;
		    }
		});
		
	}
	
	/**
	 * The latest reading thread; a new one is created on each start and on each cancel in the
	 * apply dialog.
	 */
	private Thread mthread;

	/**
	 * Turns each byte into two uppercase hex digits, high nibble first: {0x0A, 0xFF} gives "0AFF".
	 * An empty array gives "". A null array throws at bytes.length, which is caught, so the result
	 * is "00".
	 */
	public static String bytesToHex(byte[] bytes) {
		String s = "00";
		try {
			char[] hexChars = new char[bytes.length * 2];
			char[] hexArray = "0123456789ABCDEF".toCharArray();
			for (int j = 0; j < bytes.length; j++) {
				int v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			s = new String(hexChars);
		} catch (Exception e) {
		}

		return s;
	}
	
	/**
	 * Parses the hex as an int and returns its binary form without leading zeros: "0301" is 769,
	 * giving "1100000001".
	 */
	String HexToBinary(String Hex) {
		return Integer.toBinaryString(Integer.parseInt(Hex, 16));
	}
	
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {
	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	    }
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	// The counter is always 160 minus the text's current length.
	    	TabSettings.this.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					chars_left.setText(""+(max_body-s.length()));
				}
			});
	    }
	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	};
	
	/**
	 * Used only as a Runnable: each new Thread(getCaseValues) calls this Thread's run, which runs
	 * the body below on the new thread; this Thread object itself is never started.
	 */
	public Thread getCaseValues = new Thread(new Runnable() {
		
		@Override
		public void run() {
			// Without them, as with no lock connected, there is nothing to read.
			if(usersChar == null || dtChar == null || wtChar == null)
				return;
			// Kept, as the tab may be left, and the fragment lose its activity, before the end.
			final Activity activity = TabSettings.this.getActivity();
			TabKeyboard.readCharacteristic(usersChar);
			try{
				// Each read request gets 200 ms before its value is looked at, and only then is
				// the next read requested, so the three reads never overlap.
				Thread.sleep(200);
			}
			catch(Exception e){};
			// A read that has not come back leaves the tab as it is.
			if(usersChar.getValue() == null)
				return;
			String registered_users, rev;
			// swap the two bytes of the value before converting to a bit string; a value of one
			// byte has no high byte, which is taken as 00.
			String users_hex = bytesToHex(usersChar.getValue()) + "00";
			// Example: bytes {0x01, 0x03} give "010300", so rev is "0301" and the bit string is
			// "1100000001". That marks user9, user8 and master as locked.
			rev = users_hex.substring(2, 4)+users_hex.substring(0, 2);
			registered_users = HexToBinary(rev);
			// Pads up to ten digits: "101" becomes "0000000101". A longer string is left as it is,
			// and the reads below then take its first ten digits.
			while(registered_users.length()<10){
				registered_users = "0"+registered_users;
			}
			Log.i("REG USERS", registered_users);
			// The regex "(?!^)" matches between characters but not at the start, so every runtime
			// gives one element a character. Indices 1 to 10 are read below, so a blank is put
			// ahead of the ten digits. Digit 1 maps to user9, down to digit 9 for user1 and digit
			// 10 for master.
			final String user[] = (" "+registered_users).split("(?!^)");
			
			// Uses the activity kept above rather than getActivity(), and sets every button each
			// time, so a slot whose bit cleared shows unlocked again.
			activity.runOnUiThread(new Runnable() {
				
				@SuppressWarnings("deprecation")
				@Override
				public void run() {
					if(user[1].equalsIgnoreCase("1")){
						user9.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user9.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[2].equalsIgnoreCase("1")){
						user8.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user8.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[3].equalsIgnoreCase("1")){
						user7.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user7.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[4].equalsIgnoreCase("1")){
						user6.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user6.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[5].equalsIgnoreCase("1")){
						user5.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user5.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[6].equalsIgnoreCase("1")){
						user4.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user4.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[7].equalsIgnoreCase("1")){
						user3.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user3.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[8].equalsIgnoreCase("1")){
						user2.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user2.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[9].equalsIgnoreCase("1")){
						user1.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						user1.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );
					}
					if(user[10].equalsIgnoreCase("1")){
						master.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.locked) ,null ,null ,null );
					}
					else{
						master.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable( R.drawable.unlocked) ,null ,null ,null );	
					}
				}
			});
			
			TabKeyboard.readCharacteristic(dtChar);
			try{
				Thread.sleep(200);
			}
			catch(Exception e){};
				// A read that has not come back gives -1, which leaves the picker unset.
				delT = dtChar.getValue() == null ? -1 : Integer.parseInt(bytesToHex(dtChar.getValue()), 16);
			
			
			TabKeyboard.readCharacteristic(wtChar);
			try{
				Thread.sleep(200);
			}
			catch(Exception e){};
			// With no value, bytesToHex catches the failure and returns "00", so winT becomes 0
			// and the second picker is cleared below.
			winT = Integer.parseInt(bytesToHex(wtChar.getValue()), 16);
			
			
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(delT>-1){
						td_pk.setItemChecked(delT, true);
					}
					if(winT>0){
						// Value n selects row n-1, matching the 1 to 19 labels; value 0 clears any
						// choice.
						od_pk.setItemChecked(winT-1, true);
					}
					else{
						od_pk.clearChoices();
					}
				}
			});
			mthread.interrupt();
		}
		
	});
	
	/**
	 * Reads two hex digits per byte, high digit first: "0AFF" gives {0x0A, (byte)0xFF}. The string
	 * must have even length, or charAt(i + 1) throws on the last odd digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
	
}
