/*
 * Lists the lock's period slots and opens AddNewPeriod for a tapped row. Each onResume runs getLP
 * on a new thread. When TabHolder.prds is empty, getLP reads the slots from the lock
 * characteristic and decodes each reply into a period string; otherwise it reuses TabHolder.prds.
 * Either way the add-period row is kept last and prds_lock points at that shared list. Two
 * UI-thread posts then bind the list and swap the progress bar for the separator.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class LockingPeriods extends Activity {
	
	private ListView periods;
	private ArrayAdapter<String> prds_adapter;
	private View separator;
	private ProgressBar progr;
	/**
	 * Once getLP finishes it is the same list object as TabHolder.prds, so the adapter shows the
	 * shared list itself.
	 */
	public static List<String> prds_lock;
	private Button done;
	
	private ArrayList<BluetoothGattCharacteristic> charas = new ArrayList <BluetoothGattCharacteristic> ();
	private BluetoothGattCharacteristic wLocking;
	/**
	 * Created anew on each resume around getLP; getLP's run executes on this thread, so onPause's
	 * interrupt reaches its sleeps.
	 */
	private Thread getLockingPeriods;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.locking_periods_activity);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The views are looked up again on every resume, because all setup happens here.
		periods = (ListView) findViewById(R.id.periods);
		separator = findViewById(R.id.separator3_lps);
		separator.setVisibility(View.INVISIBLE);
		progr = (ProgressBar) findViewById(R.id.progress2);
		
		//check locking from device
		getLockingPeriods = new Thread(getLP);
        // Each resume starts a new scan thread, but it only talks to the lock when TabHolder.prds
        // is empty.
        getLockingPeriods.start();
		
        periods.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				//go to locking period
				// The tapped row is read from the list shown, as a resume may have started a new
				// prds_lock before the shown one is replaced.
				if(parent.getItemAtPosition(position).toString().length() > 1)
				 {
					 Intent intent = new Intent(LockingPeriods.this, AddNewPeriod.class);
					
					// A period row passes its text as perio along with its position; the
					// add-period row passes only its position.
					if(!parent.getItemAtPosition(position).toString().equalsIgnoreCase(getString(R.string.add_period)))
					{
						intent.putExtra("perio", parent.getItemAtPosition(position).toString());
						intent.putExtra("pos", position);
						startActivity(intent);
					}else
					{
						intent.putExtra("pos", position);
						startActivity(intent);
					}
				 }
				
			}
		});
        
        done = (Button) findViewById(R.id.done_button_lps);
        done.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				//close activity
				finish();
			}
        	
        });
	}
	
	public Thread getLP = new Thread(new Runnable() 
    {
    	public void run() 
		{
    		// A new list on each run; it is replaced by TabHolder.prds before the UI step.
    		prds_lock = new ArrayList<String>();
    		// TabHolder.prds works as a cache: LockingPeriod's back button clears it, which makes
    		// the next visit read from the lock.
    		if(TabHolder.prds == null || TabHolder.prds.size() <= 0 )
			{
				 			charas = TabHolder.mCharacteristics;
				 			for(int r=0;r<charas.size();r++)
							 {
								if(charas.get(r).getUuid().toString().contains("fa09"))
								{
									wLocking = charas.get(r);
								}
							 } 
							// Without it, as with no lock connected, nothing is read or kept.
							if(wLocking == null)
								return;
							
							// Same slot requests as in LockingPeriod: j from 10 to 38 sent as hex
							// text, with a 200 ms wait after the write and after the read.
							for(int j = 10; j < 39; j++)
							{
								//prepare data bytes
								String to_write = "" + j;
								wLocking.setValue(TabKeyboard.hexStringToByteArray(to_write));
				
								TabKeyboard.writeCharacteristic(wLocking);
								try 
								{
									Thread.sleep(200);
								} catch (Exception e) 
								{
									// Left before the scan ended: what was read is dropped, so the
									// next resume reads every slot again.
									TabHolder.prds.clear();
									return;
								}
								TabKeyboard.readCharacteristic(wLocking);
								
								try 
								{
									Thread.sleep(200);
								} catch (Exception e) 
								{
									TabHolder.prds.clear();
									return;
								}
								
								String vlu = TabKeyboard.bytesToHex(wLocking.getValue());
								
								//If there is no data go out
								if((vlu.length() <= 5) || (	(vlu.length() > 5) && (vlu.substring(vlu.length() - 2, vlu.length()).equalsIgnoreCase("08"))))
								{
									// The slots read so far are kept; the add-period row is still
									// appended below.
									break;
								}
								
								//get hour
								String h_ini = "" + Integer.parseInt(vlu.substring(2, 6), 16);
								while(h_ini.length() < 4)
								{
									h_ini = "0" + h_ini;
								}
								String h_end = "" + Integer.parseInt(vlu.substring(10, 14), 16);
								while(h_end.length() < 4)
								{
									h_end = "0" + h_end;
								}
								
								//get the data
								String d_ini = TabKeyboard.HexToBinary(vlu.substring(6, 10));
								if(d_ini.length() < 13)
									break;
								String d_ini_d = "" + Integer.parseInt(d_ini.substring(d_ini.length() - 5, d_ini.length()), 2);
									if(d_ini_d.length() < 2)
									{
										d_ini_d = "0" + d_ini_d;
									}
								String d_ini_m = "" + Integer.parseInt(d_ini.substring(d_ini.length() - 9, d_ini.length() - 5), 2);
									if(d_ini_m.length() < 2)
									{
										d_ini_m = "0" + d_ini_m;
									}
								String d_ini_y = "" + Integer.parseInt(d_ini.substring(0, d_ini.length() - 9), 2);
									if(d_ini_y.length() < 2)
									{
										d_ini_y = "0" + d_ini_y;
									}
						
								String d_end = TabKeyboard.HexToBinary(vlu.substring(14, 18));
								if(d_end.length() < 13)
									break;
								String d_end_d = "" + Integer.parseInt(d_end.substring(d_end.length() - 5, d_end.length()), 2);
									if(d_end_d.length() < 2)
									{
										d_end_d = "0" + d_end_d;
									}
								String d_end_m = "" + Integer.parseInt(d_end.substring(d_end.length() - 9, d_end.length() - 5), 2);
									if(d_end_m.length() < 2)
									{
										d_end_m = "0" + d_end_m;
									}
								String d_end_y = "" + Integer.parseInt(d_end.substring(0, d_end.length() - 9), 2);
									if(d_end_y.length() < 2)
									{
										d_end_y = "0" + d_end_y;
									}
									
								// A last byte of 01 adds the " EXC" suffix to the period text; any
								// other last byte leaves the text plain.
								if(vlu.substring(vlu.length() - 2, vlu.length()).equalsIgnoreCase("01"))
								{
									String date = d_ini_d + "-" + d_ini_m + "-20" + d_ini_y + " " + h_ini.substring(0, 2) + ":" + h_ini.substring(2, 4) + " - " +
											d_end_d + "-" + d_end_m + "-20" + d_end_y + " " + h_end.substring(0, 2) + ":" + h_end.substring(2, 4) +
											" EXC";
									
									//put period on array
									TabHolder.prds.add(date);
									
								}else
								{
									String date = d_ini_d + "-" + d_ini_m + "-20" + d_ini_y + " " + h_ini.substring(0, 2) + ":" + h_ini.substring(2, 4) + " - " +
											d_end_d + "-" + d_end_m + "-20" + d_end_y + " " + h_end.substring(0, 2) + ":" + h_end.substring(2, 4);
									
									//put period on array
									TabHolder.prds.add(date);
								}
								
							}
							
							//Agregar boton de añadir periodo
	    	            	 	TabHolder.prds.add(getString(R.string.add_period));
	    	            	 	
	    	            	 	prds_lock = TabHolder.prds;
	    	            	 	
	    	            	 }else
	    	            	 {
	    	            		 prds_lock.clear();
	    	            		 // The list is non-empty in this branch, so its last entry can be
	    	            		 // read. The add-period row is appended only when it is not
	    	            		 // already last, keeping exactly one at the end across resumes.
	    	            		 if(!TabHolder.prds.get(TabHolder.prds.size() - 1).equalsIgnoreCase(getString(R.string.add_period)))
	    	            		 {
	    	            			 TabHolder.prds.add(getString(R.string.add_period));
	    	            		 }
	    	            		prds_lock = TabHolder.prds;
	    	            		 
	    	            	 }
	    	            	 
		            	
	    	            	  // Both posts are queued in order on the main thread, so the list is
	    	            	  // bound before the progress bar is hidden.
	    	            	  runOnUiThread(new Runnable() 
	    	            	  {

	    	        			@Override
	    	        			public void run() 
	    	        			{
	    	        				prds_adapter = new ArrayAdapter<String>(LockingPeriods.this, R.layout.listview_periods, R.id.periodd, prds_lock);
	    	        				periods.setAdapter(prds_adapter);
	    	        				
	    	        				//Set divider properties
	    	    	        		periods.setDivider(new ColorDrawable(Color.parseColor("#808080")));
	    	    	                periods.setDividerHeight(1);
	    	                  			
	    	        			}
	    	                  
	    	                  });
	    	            	  
	    	            	  runOnUiThread(new Runnable() 
	    	            	  {

	    	        			@Override
	    	        			public void run() 
	    	        			{
	    	        				separator.setVisibility(View.VISIBLE);
	    	        				progr.setVisibility(View.INVISIBLE);
	    	                  			
	    	        			}
	    	                  
	    	                  });
	    	            	 
						
	    	            	 getLockingPeriods.interrupt();
    	   }
      });
    	 
	@Override
	protected void onPause() 
	{
		// Interrupting makes a pending Thread.sleep in getLP throw, which ends the slot scan
		// early and leaves the periods to be read again.
		getLockingPeriods.interrupt();
		super.onPause();
	}

}
