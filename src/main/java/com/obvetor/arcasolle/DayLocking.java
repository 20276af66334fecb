/*
 * Lets the user switch a lock on or off for one day, named by the "DAY_NAME" intent extra, and
 * choose a from/to time range with one shared 24-hour picker. Tapping the "from" or "to" row
 * points the picker at that field, and each picker change writes an HH:mm string into it. Once
 * both fields are filled, a range whose end is not after its start is refused and both fields are
 * cleared. On done, the matching row of TabHolder.day_lock gets its "ENDIS" value set, and the
 * same list fills in the switch and fields at the end of onCreate.
 */
package com.obvetor.arcasolle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * The Class DayLocking.
 */
public class DayLocking extends Activity {
	
	/** The actv_lock. */
	private Switch actv_lock;
	
	/** The time_picker. */
	private TimePicker time_picker;
	
	/** The done. */
	private Button done;
	
	/** The day_name. */
	private String day_name;
	
	/** The which_picker. */
	private String which_picker = "";
	
	/** The from. */
	private TableRow from;
	
	/** The to. */
	private TableRow to;
	
	/** The day_header. */
	private TextView day_header;
	
	/** The from_time. */
	private TextView from_time;
	
	/** The to_time. */
	private TextView to_time;
	
	/** The from_to_dl. */
	private RelativeLayout from_to_dl;
	
	/**
	 * On create.
	 *
	 * @param savedInstanceState the saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.day_locking_activity);
		
		day_header = (TextView) findViewById(R.id.day_header);
		from_time = (TextView) findViewById(R.id.from_time);
		to_time = (TextView) findViewById(R.id.to_time);
		
		day_name = getIntent().getStringExtra("DAY_NAME");
		
		day_header.setText(day_name);
		
		//done button
		done = (Button) findViewById(R.id.done_button_dl);
		done.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				// With the lock on, both fields must be non-empty; otherwise an alert appears and
				// the activity stays open. Every row whose DAY matches ignoring case is updated
				// before the activity closes. If no row matches, nothing is written and the
				// activity stays open.
				if(actv_lock.isChecked()){
					if(from_time.getText() != null && from_time.getText().toString().length() > 0 && to_time.getText() != null && to_time.getText().toString().length() > 0){
						for(int i=0; i< TabHolder.day_lock.size(); i++){
							if(TabHolder.day_lock.get(i).get("DAY").equalsIgnoreCase(day_name)){
								// For example "08:00" and "17:30" are stored as "08:00 - 17:30",
								// the form the restore loop splits apart again.
								TabHolder.day_lock.get(i).put("ENDIS", from_time.getText().toString()+" - "+to_time.getText().toString());
								finish();
							}
						}
					}else{
						AlertDialog.Builder builder = new AlertDialog.Builder(DayLocking.this);
						builder.setMessage(getResources().getString(R.string.dialog_missing_data))
							   .setTitle(getResources().getString(R.string.dialog_alert))
						       .setPositiveButton(getResources().getString(R.string.dialog_button), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						               dialog.dismiss();
						           }
						       });
						AlertDialog dialog = builder.create();
						dialog.show();
					}					
				}else{
					for(int i=0; i< TabHolder.day_lock.size(); i++){
						if(TabHolder.day_lock.get(i).get("DAY").equalsIgnoreCase(day_name)){
							// The de_lock string is the marker the restore loop compares against
							// to show a day as unlocked.
							TabHolder.day_lock.get(i).put("ENDIS", getString(R.string.de_lock));
							finish();
						}
					}
				}
			}
		});

		from_to_dl = (RelativeLayout) findViewById(R.id.from_to_dl);
		// The range starts hidden; the switch listener and the restore loop make it visible.
		from_to_dl.setVisibility(View.INVISIBLE);
		
		// The listener is registered before the restore loop calls setChecked(true), so restoring
		// a locked day also shows the range through it.
		actv_lock = (Switch)findViewById(R.id.endis_day_lock);		
		actv_lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					if(!from_to_dl.isShown())
						from_to_dl.setVisibility(View.VISIBLE);			
				}else{
					if(from_to_dl.isShown())
						from_to_dl.setVisibility(View.INVISIBLE);

					// Turning the lock off hides the picker as well as the range.
					if(time_picker.isShown())
						time_picker.setVisibility(View.INVISIBLE);
				}
			}
		});

		//timepicker
		time_picker = (TimePicker) findViewById(R.id.timePicker1);
		time_picker.setIs24HourView(true);
		time_picker.setVisibility(View.INVISIBLE);
		
		from = (TableRow) findViewById(R.id.from_dl);
		to = (TableRow) findViewById(R.id.to_dl);
		
		from.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!time_picker.isShown())
					time_picker.setVisibility(View.VISIBLE);
				
				// The selected row turns grey; "#00aaaaaa" has zero alpha, so the other row
				// becomes transparent.
				from.setBackgroundColor(Color.parseColor("#aaaaaa"));
				to.setBackgroundColor(Color.parseColor("#00aaaaaa"));
				
				// which_picker stays empty while the picker is moved to the stored time, so the
				// hour set with the old minute is neither written nor checked; it is set after.
				which_picker = "";
				// The stored text is assumed to be "HH:mm": removing the colon leaves four digits,
				// so "07:45" becomes "0745", hour 7 and minute 45.
				if(from_time != null && from_time.length()>0){					
					String tm = from_time.getText().toString().replace(":", "");
					time_picker.setCurrentHour(Integer.parseInt(tm.substring(0, 2)));
					time_picker.setCurrentMinute(Integer.parseInt(tm.substring(2, 4)));					
				}
				which_picker = "from";
			}
		});
		
		to.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(!time_picker.isShown())
					time_picker.setVisibility(View.VISIBLE);
							
				// Cleared before the picker is moved, as in the "from" row, so moving it writes no
				// field.
				which_picker = "";
				from.setBackgroundColor(Color.parseColor("#00aaaaaa"));
				to.setBackgroundColor(Color.parseColor("#aaaaaa"));
				
				if(to_time != null && to_time.length()>0){
					String tm = to_time.getText().toString().replace(":", "");
					time_picker.setCurrentHour(Integer.parseInt(tm.substring(0, 2)));
					time_picker.setCurrentMinute(Integer.parseInt(tm.substring(2, 4)));
				}
				which_picker = "to";
			}
		});
		
		time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				
				// Only the field named by which_picker is written. While which_picker is empty the
				// range check below still runs on the existing text.
				if(which_picker.equalsIgnoreCase("from")){
					// Pads to two digits, so 9 becomes "09", keeping the four-digit form the
					// parsing relies on.
					String hour = ""+hourOfDay;
					if(hour.length() < 2)
						hour = "0"+hour;
					
					String min = ""+minute;
					if(min.length() < 2)
						min = "0"+min;
					
					from_time.setText(hour+":"+min);
				}else
					if(which_picker.equalsIgnoreCase("to")){
						String hour = ""+hourOfDay;
						if(hour.length() < 2)
							hour = "0"+hour;
						
						String min = ""+minute;
						if(min.length() < 2)
							min = "0"+min;
						
						to_time.setText(hour+":"+min);
					}
				
				if(from_time.getText()!=null && from_time.getText().toString().length()>0 && to_time.getText()!=null && to_time.getText().toString().length()>0){
					String from_txt = from_time.getText().toString().replace(":", "");
					// Both ends become milliseconds since midnight, e.g. "08:30" gives 8*3600000 +
					// 30*60000 = 30600000; the largest value, 23:59, is 86340000 and fits in an
					// int.
					int froom = Integer.parseInt(from_txt.substring(0, 2))*60*60*1000 + Integer.parseInt(from_txt.substring(2, 4))*60*1000;
					String to_txt = to_time.getText().toString().replace(":", "");
					int too = Integer.parseInt(to_txt.substring(0, 2))*60*60*1000 + Integer.parseInt(to_txt.substring(2, 4))*60*1000;
					
					// Equal times are refused, and so is any range that crosses midnight, such as
					// 22:00 to 06:00, since its end is smaller than its start.
					if(too <= froom){
						AlertDialog.Builder builder = new AlertDialog.Builder(DayLocking.this);
						builder.setMessage(getResources().getString(R.string.dialog_inc_date))
						       .setTitle(getResources().getString(R.string.dialog_alert))
						       .setPositiveButton(getResources().getString(R.string.dialog_button), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   to_time.setText("");
						        	   from_time.setText("");
						               dialog.dismiss();
						           }
						        });
						// Only OK closes the alert, so the refused times are always cleared.
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		});
		
		//Values
		for(int i=0; i<TabHolder.day_lock.size(); i++){
			// Any stored ENDIS other than the de_lock string is read as a range: spaces are
			// removed and the text is split on "-", so "08:00 - 17:30" gives "08:00" and "17:30".
			if(TabHolder.day_lock.get(i).get("DAY").equalsIgnoreCase(day_name)){
				if(TabHolder.day_lock.get(i).get("ENDIS").equalsIgnoreCase(getString(R.string.de_lock)))
					actv_lock.setChecked(false);
				else{
					actv_lock.setChecked(true);
					from_to_dl.setVisibility(View.VISIBLE);
					String[] times = TabHolder.day_lock.get(i).get("ENDIS").replace(" ", "").split("-");
					// Text set here does not go through the picker listener, and which_picker is
					// still empty, so the picker is only moved when a row is tapped.
					from_time.setText(times[0]);
					to_time.setText(times[1]);
				}
			}
		}
	}
}
