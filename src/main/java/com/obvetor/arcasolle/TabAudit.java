/*
 * Reads a lock's audit entries over Bluetooth LE and shows them as a list. onActivityCreated picks
 * the characteristic from the shared TabHolder.mCharacteristics list and starts a background
 * reader. For each index the reader writes the index byte and reads the entry back through
 * TabKeyboard's static write and read calls, then turns it into a line with getAuditString and
 * getLogString. When reading stops, the result is posted to the UI thread, which shows either the
 * lines or the no_audit text and hides the progress bar in both cases.
 */
package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class TabAudit extends Fragment {
	
	private View v;
    private TextView no_audit;
	/**
	 * Replaced by the shared TabHolder list in onActivityCreated, so the list made here is not the
	 * one searched.
	 */
	private ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
	private ListView lv_audit;
	private ProgressBar progress;
	/**
	 * Filled by the reader thread and then handed to the adapter on the UI thread. onPause swaps
	 * in a new list rather than clearing this one.
	 */
	private ArrayList<String> audit_array;
	private Thread mthread;
	/**
	 * Stays null if no characteristic UUID matches, and the reader checks for that first.
	 */
	private BluetoothGattCharacteristic auditChar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Inflated without a parent. The view is kept in v because onActivityCreated looks up its
		// children there, so onCreateView must run first.
		v = LayoutInflater.from(getActivity()).inflate(R.layout.audit_tab_layout, null);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);			
        
        no_audit = (TextView) v.findViewById(R.id.no_audit);
        // The empty message stays hidden and the spinner shown until the reader posts its result.
        no_audit.setVisibility(TextView.GONE);
        progress = (ProgressBar) v.findViewById(R.id.progress);
		progress.setVisibility(View.VISIBLE);
		
		lv_audit = (ListView) v.findViewById(R.id.lv_audit);
		
		charas = TabHolder.mCharacteristics;
		
		//GET AUDIT TRIAL CHAR
		for(int i=0;i<charas.size();i++)
		{
			// The search has no break, so if several UUIDs match, the last one in the list is
			// used.
			if(charas.get(i).getUuid().toString().contains("fa07"))
			{
				auditChar = charas.get(i);
	        }
		}

		// getCaseValues serves here only as a Runnable: the new thread's run calls its run, so the
		// read loop executes on mthread.
		mthread = new Thread(getCaseValues);
		mthread.start();
	}
	
	/**
	 * Created with the fragment, but auditChar and the activity are read only when run executes,
	 * after onActivityCreated has set them.
	 */
	public Thread getCaseValues = new Thread(new Runnable() {
    	public void run() {
    		// Without it, as with no lock connected, there is nothing to read.
    		if(auditChar == null)
    			return;
    		// Kept, as the tab may be left, and the fragment lose its activity, before the end.
    		final Activity activity = getActivity();
    		//READ AUDIT ENTRIES ONE BY ONE UNTIL AN EMPTY ONE (FFFFFFFFFF) IS FOUND
    		audit_array = new ArrayList<String>();
            // At most 99 entries, indexes 0 to 98, are read, even if no empty slot turns up.
            for(int i=0;i<99;i++)
            {
            	// The index is sent as one byte: decToHex(10) gives "0000000A", and its last two
            	// digits "0A" become the single byte 0x0A.
            	auditChar.setValue(hexStringToByteArray(decToHex(i).substring(6, 8)));
        		TabKeyboard.writeCharacteristic(auditChar);
        		try{
        			// The waits give the write and then the read time to finish, since the
        			// TabKeyboard calls are not waited on here. An interrupt from onPause makes a
        			// sleep throw and ends the loop.
        			Thread.sleep(150);
        		}catch(Exception e)
        		{
        			break;
        		}
        		TabKeyboard.readCharacteristic(auditChar);
        		try{
        			Thread.sleep(150);
        		}catch(Exception e)
        		{
        			break;
        		}
        		
        		// An entry shorter than 10 hex digits (5 bytes) gets one more read after 200 ms. A
        		// null value also lands here, because bytesToHex then returns its 8-character
        		// default.
        		if(bytesToHex(auditChar.getValue()).contains("FFFFFFFFFF"))
        			break;
        		else if(bytesToHex(auditChar.getValue()).length() < 10)
        		{
        			TabKeyboard.readCharacteristic(auditChar);
            		try{
            			Thread.sleep(200);
            		}catch(Exception e)
            		{
            			break;
            		}
            		// A read that still has not come back ends the list as an empty slot does.
            		if(bytesToHex(auditChar.getValue()).contains("FFFFFFFFFF") || bytesToHex(auditChar.getValue()).length() < 10)
        				break;
            		audit_array.add(getAuditString(bytesToHex(auditChar.getValue())));
        		}
        		else
        			audit_array.add(getAuditString(bytesToHex(auditChar.getValue())));        		
        	}
            
            // Views may only be touched on the main thread, so the result is posted through the
            // activity kept at the start.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// An empty list, as when the first slot is already empty, shows the no_audit
                	// text instead of an empty list view.
                	if(audit_array.size()>0)
                	{
                		// Each line goes into R.id.text1 of the audit_lv_layout row.
                		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,R.layout.audit_lv_layout,R.id.text1,audit_array);
                		progress.setVisibility(View.GONE);
                		lv_audit.setDivider(null);
                		lv_audit.setAdapter(adapter);
                	}
                	else
                	{
                		progress.setVisibility(View.GONE);
                		no_audit.setVisibility(TextView.VISIBLE);
                	}
                }
            });
            
            mthread.interrupt();
    	}
    });
	
	/**
	 * Turns one entry's hex string, at least 10 digits long, into "id - date hour - event". Byte 0
	 * is the id, bytes 1-2 a packed date, bytes 3-4 the time and the last byte the event code.
	 */
	public String getAuditString(String value)
	{
		//GET ID
		String reg_hex = value.substring(0,2);
		// The id is shown in decimal, padded to two digits: "05" gives "05" and "0C" gives "12".
		String reg = ""+Integer.parseInt(reg_hex,16);
    	if (reg.length() < 2)
    		reg = "0" + reg;
    	
    	//GET LOG
    	String log_hex = value.substring(value.length()-2, value.length()) ;
		String log = getLogString(log_hex);
    	
    	String date_hour,hour_hour,hour_minute,hour,date_day,date_month,date_year,date;
		
    	//GET BIN DATE
    	String bin_date = HexToBinary(bytesToHex(auditChar.getValue()).substring(2, 6));
    	String hex_hour = value.substring(6, 10);
    	// toBinaryString drops leading zeros, so any packed value below 0x1000 (fewer than 13
    	// bits) gets the incorrect_date text instead of a date and hour.
    	if(bin_date.length()<13)
			date_hour = getResources().getString(R.string.incorrect_date);
		else
		{
	    	//GET HOUR
			String[] hour_array = (""+Integer.parseInt(hex_hour,16)/100.0).replace(".", ":").split(":");
			hour_hour = hour_array[0];
	    	if(hour_hour.length()<2)
	    		hour_hour = "0"+hour_hour;
	    	// Dividing by 100.0 drops a trailing zero: 930 gives "9.3", whose minute is 30.
	    	hour_minute = hour_array[1];
	    	if(hour_minute.length()<2)
	    		hour_minute = hour_minute+"0";
	    	hour = hour_hour+":"+hour_minute;
	    	
	    	//GET DATE
	    	date_day = ""+Integer.parseInt(bin_date.substring(bin_date.length()-5, bin_date.length()),2);
	    	if(date_day.length()<2)
	    		date_day = "0"+date_day;
	    	date_month = ""+Integer.parseInt(bin_date.substring(bin_date.length()-9, bin_date.length()-5),2);
	    	if(date_month.length()<2)
	    		date_month = "0"+date_month;
	    	date_year = ""+Integer.parseInt(bin_date.substring(0, bin_date.length()-9),2);
	    	if(date_year.length()<2)
	    		date_year = "0"+date_year;
	    	date = date_day+"/"+date_month+"/"+date_year;
				
			date_hour = date+" "+hour;
		}
		
		return reg+" - "+date_hour+" - "+log;
	}
	
	/**
	 * Parses the event byte and maps it to a string resource in the current locale. Codes with no
	 * case, such as 0x00, 0x0A or 0x32, give UNKNOWN_EVENT.
	 */
	public String getLogString(String log)
	{
		int log_dec = Integer.parseInt(log, 16);
		String logg = "";
		
		switch (log_dec)
		{
			case 0x02:
				logg = getResources().getString(R.string.WRONG_USER_CODE);
				break;
			case 0x03:
				logg = getResources().getString(R.string.PROG_USER_CODE);
				break;
			case 0x04:
				logg = getResources().getString(R.string.OPEN_MANAGER_CODE);
				break;
			case 0x05:
				logg = getResources().getString(R.string.PROG_MANAGER_CODE);
				break;
			case 0x06:
				logg = getResources().getString(R.string.PROG_DELAY_OPEN);
				break;
			case 0x07:
				logg = getResources().getString(R.string.OPEN_DELAY_USER);
				break;
			case 0x08:
				logg = getResources().getString(R.string.OPEN_BT_USER);
				break;
			case 0x09:
				logg = getResources().getString(R.string.OPEN_DELAY_BT_USER);
				break;
			case 0x0B:
				logg = getResources().getString(R.string.LOCK_OPEN);
				break;
			case 0x0C:
				logg = getResources().getString(R.string.PROG_PIN_CODE);
				break;
			case 0x0D:
				logg = getResources().getString(R.string.PROG_OPEN_DELAY_BT);
				break;
			case 0x0E:
				logg = getResources().getString(R.string.PROG_WINDOW_OPEN);
				break;
			case 0x28:
				logg = getResources().getString(R.string.PROG_USER0_CODE);
				break;
			case 0x29:
				logg = getResources().getString(R.string.PROG_USER1_CODE);
				break;
			case 0x2A:
				logg = getResources().getString(R.string.PROG_USER2_CODE);
				break;
			case 0x2B:
				logg = getResources().getString(R.string.PROG_USER3_CODE);
				break;
			case 0x2C:
				logg = getResources().getString(R.string.PROG_USER4_CODE);
				break;
			case 0x2D:
				logg = getResources().getString(R.string.PROG_USER5_CODE);
				break;
			case 0x2E:
				logg = getResources().getString(R.string.PROG_USER6_CODE);
				break;
			case 0x2F:
				logg = getResources().getString(R.string.PROG_USER7_CODE);
				break;
			case 0x30:
				logg = getResources().getString(R.string.PROG_USER8_CODE);
				break;
			case 0x31:
				logg = getResources().getString(R.string.PROG_USER9_CODE);
				break;
			case 0x33:
				logg = getResources().getString(R.string.DELETE_USER1_CODE);
				break;
			case 0x34:
				logg = getResources().getString(R.string.DELETE_USER2_CODE);
				break;
			case 0x35:
				logg = getResources().getString(R.string.DELETE_USER3_CODE);
				break;
			case 0x36:
				logg = getResources().getString(R.string.DELETE_USER4_CODE);
				break;
			case 0x37:
				logg = getResources().getString(R.string.DELETE_USER5_CODE);
				break;
			case 0x38:
				logg = getResources().getString(R.string.DELETE_USER6_CODE);
				break;
			case 0x39:
				logg = getResources().getString(R.string.DELETE_USER7_CODE);
				break;
			case 0x3A:
				logg = getResources().getString(R.string.DELETE_USER8_CODE);
				break;
			case 0x3B:
				logg = getResources().getString(R.string.DELETE_USER9_CODE);
				break;
			case 0x3C:
				logg = getResources().getString(R.string.OPEN_USER0_CODE);
				break;
			case 0x3D:
				logg = getResources().getString(R.string.OPEN_USER1_CODE);
				break;
			case 0x3E:
				logg = getResources().getString(R.string.OPEN_USER2_CODE);
				break;
			case 0x3F:
				logg = getResources().getString(R.string.OPEN_USER3_CODE);
				break;
			case 0x40:
				logg = getResources().getString(R.string.OPEN_USER4_CODE);
				break;
			case 0x41:
				logg = getResources().getString(R.string.OPEN_USER5_CODE);
				break;
			case 0x42:
				logg = getResources().getString(R.string.OPEN_USER6_CODE);
				break;
			case 0x43:
				logg = getResources().getString(R.string.OPEN_USER7_CODE);
				break;
			case 0x44:
				logg = getResources().getString(R.string.OPEN_USER8_CODE);
				break;
			case 0x45:
				logg = getResources().getString(R.string.OPEN_USER9_CODE);
				break;
			case 0x46:
				logg = getResources().getString(R.string.OPEN_USER0_CODE_DURESS);
				break;
			case 0x47:
				logg = getResources().getString(R.string.OPEN_USER1_CODE_DURESS);
				break;
			case 0x48:
				logg = getResources().getString(R.string.OPEN_USER2_CODE_DURESS);
				break;
			case 0x49:
				logg = getResources().getString(R.string.OPEN_USER3_CODE_DURESS);
				break;
			case 0x4A:
				logg = getResources().getString(R.string.OPEN_USER4_CODE_DURESS);
				break;
			case 0x4B:
				logg = getResources().getString(R.string.OPEN_USER5_CODE_DURESS);
				break;
			case 0x4C:
				logg = getResources().getString(R.string.OPEN_USER6_CODE_DURESS);
				break;
			case 0x4D:
				logg = getResources().getString(R.string.OPEN_USER7_CODE_DURESS);
				break;
			case 0x4E:
				logg = getResources().getString(R.string.OPEN_USER8_CODE_DURESS);
				break;
			case 0x4F:
				logg = getResources().getString(R.string.OPEN_USER9_CODE_DURESS);
				break;	
			default:  
				logg = getResources().getString(R.string.UNKNOWN_EVENT);
				break;
		}
		
		return logg;
	}
	
	/**
	 * Private constants used by decToHex alone.
	 */
	private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7','8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	private static final int sizeOfIntInHalfBytes = 8;
	private static final int numberOfBitsInAHalfByte = 4;
	private static final int halfByte = 0x0F;
	/**
	 * Always yields 8 uppercase digits, the width of an int. Each pass puts the low nibble into
	 * the rightmost free slot and then shifts: 255 gives "000000FF", and -1 gives "FFFFFFFF"
	 * because the shift keeps the sign.
	 */
	public static String decToHex(int dec) {
		StringBuilder hexBuilder = new StringBuilder(sizeOfIntInHalfBytes);
		hexBuilder.setLength(sizeOfIntInHalfBytes);
		for (int i = sizeOfIntInHalfBytes - 1; i >= 0; --i)
		{
			int j = dec & halfByte;
			hexBuilder.setCharAt(i, hexDigits[j]);
			dec >>= numberOfBitsInAHalfByte;
		}
		return hexBuilder.toString(); 
	}
	
	/**
	 * Each pair of characters becomes one byte, high digit first: "FF" is (15<<4)+15 = 255, stored
	 * as byte -1. The string needs an even length, and a non-hex character counts as -1 from
	 * Character.digit.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Masking with 0xFF keeps a negative byte from sign-extending, so -1 becomes 255 and prints as
	 * "FF". Any exception, such as a null array, returns the fixed "00000000" instead.
	 */
	public static String bytesToHex(byte[] bytes) {
		String s = "00000000";
		try{
			final char[] hexArray = "0123456789ABCDEF".toCharArray();
			char[] hexChars = new char[bytes.length * 2];
			int v;
			for ( int j = 0; j < bytes.length; j++ ) {
				v = bytes[j] & 0xFF;
				hexChars[j * 2] = hexArray[v >>> 4];
				hexChars[j * 2 + 1] = hexArray[v & 0x0F];
			}
			 s = new String(hexChars);
		}
		catch(Exception e)
		{
		}
		return s;
	}
	
	/**
	 * The result has no leading zeros, so "0001" gives "1". getAuditString depends on this for its
	 * length check and for its bit offsets counted from the right.
	 */
	public static String HexToBinary(String Hex) {
     	return Integer.toBinaryString(Integer.parseInt(Hex, 16));
    }
	
	@Override
	public void onPause()
	{	
		Log.i("ON PAUSE CALLED","OK");
		
		// Interrupting makes the reader's current or next sleep throw.
		mthread.interrupt();
		
		// A new list here makes the next creation start from an empty one, and leaves the list
		// that the reader may still be adding to, or the adapter showing, to them alone.
		if(audit_array!=null && audit_array.size()>0)
			audit_array = new ArrayList<String>();
		
		super.onPause();
	}
}
