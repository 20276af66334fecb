/*
 * Shows a screen with two lock options, a calendar grid and a summary of the locks read from a
 * Bluetooth lock. onCreate wires the views, starts the getLockings scan on a background thread and
 * posts calendarUpdater to a main-thread Handler. The month arrows move the shared month calendar
 * and then call refreshCalendar. The scan finds the lock characteristic in
 * TabHolder.mCharacteristics. For each slot it writes a request, waits, reads the reply and
 * decodes it into weeklylocks and periodlocks, then builds an HTML summary on the UI thread. Back
 * clears TabHolder.day_lock and TabHolder.prds, and onPause interrupts the scan.
 */
package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class LockingPeriod extends Activity
{
	private Button done;
	private Button back;
	private ListView lp_lv;
	private TextView locksresume_tv;
	private ScrollView locksresume_sv;
	private ProgressBar locksresume_pb;
	
	/**
	 * Worker thread that runs getLockings, so the scan's sleeps execute on it and interrupting it,
	 * as onPause does, makes them throw.
	 */
	private Thread getLocks;
	/**
	 * Set by the scan to the matching characteristic; when none matches it stays null and the scan
	 * returns before the summary step, leaving the progress bar shown.
	 */
	private BluetoothGattCharacteristic wLocking;
	private ArrayList<BluetoothGattCharacteristic> charas = new ArrayList <BluetoothGattCharacteristic> ();
	/**
	 * Replaced by a new list at the start of each scan; each entry is the raw reply hex, a dash,
	 * then the day name.
	 */
	public static ArrayList<String> weeklylocks;
	/**
	 * Filled by the scan with one "DD-MM-20YY HH:MM - DD-MM-20YY HH:MM" string per period slot
	 * read.
	 */
	public static ArrayList<String> periodlocks;
	 /**
	  * month is the month on screen and is moved by the arrows; calendarUpdater advances
	  * itemmonth.
	  */
	 private GregorianCalendar month, itemmonth;// calendar instances.
     
	    private CalendarAdapter adapter;// adapter instance
	    private Handler handler;// for grabbing some event values for showing the dot
	                            // marker.
	    private ArrayList<String> items; // container to store calendar items which
	                                     // needs showing the event marker
	    
	    
	    @Override
	    @SuppressLint("SimpleDateFormat") public void onCreate(Bundle savedInstanceState)
	    {
	    	super.onCreate(savedInstanceState);
	        
	    	this.setContentView(R.layout.lockingperiod_activity);
	    	
	    	//instantiate our variables with proper values
			 month = (GregorianCalendar) GregorianCalendar.getInstance();
			 // A clone, so advancing itemmonth never moves the displayed month.
			 itemmonth = (GregorianCalendar) month.clone();
		        
				back = (Button) findViewById(R.id.back_button_lp);
				done = (Button) findViewById(R.id.done_button_lp);
				locksresume_pb = (ProgressBar) findViewById(R.id.progress2);
				locksresume_sv = (ScrollView) findViewById(R.id.locksresume_sv);
		        // Stays hidden until the scan's UI step shows it and hides the progress bar.
		        locksresume_sv.setVisibility(View.INVISIBLE);
				locksresume_tv = (TextView) findViewById(R.id.locksresume_tv);
		        // The scan starts before the adapter below exists. Its UI step goes through
		        // runOnUiThread from a background thread, so it is queued on the main thread and
		        // runs only after onCreate returns.
		        getLocks = new Thread(getLockings);
		        getLocks.start();
		        
				back.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) 
					{
						//go back to menu
						TabHolder.day_lock.clear();
				        TabHolder.prds.clear();
						finish();
					}
				});
				
				done.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) 
					{
						//done, accept the changes
						AlertDialog.Builder builder = new AlertDialog.Builder(LockingPeriod.this);
			   		 	// A confirmation only: its button just closes the screen, and unlike back
			   		 	// it leaves TabHolder.day_lock and TabHolder.prds as they are.
			   		 	builder.setMessage(LockingPeriod.this.getResources().getString(R.string.time_locks_dialog_body))
			   		 	.setTitle(LockingPeriod.this.getResources().getString(R.string.time_locks_dialog_title))
			   			.setPositiveButton(LockingPeriod.this.getResources().getString(R.string.dialog_button), new DialogInterface.OnClickListener() 
			   			{
	               	        public void onClick(DialogInterface dialog, int id) 
				    			{
	               	        	finish();
						    	  dialog.dismiss();
				    			}
			   			});
			   		 	AlertDialog dialog = builder.create();
					 	dialog.show();
					}
				});
				
				lp_lv = (ListView) findViewById(R.id.weekly_periods);
				
				//Get the different locking options
				final String lockperio = getString(R.string.weekly_locking) + "," + getString(R.string.locking_periods);
				 
	    	    //Generamos una lista con elementos
				String [] values=lockperio.split(",");
			
	    	    //Adaptador para insertarlos en la listview
	    	    final ArrayAdapter<String> _adapter = new ArrayAdapter<String>(this,R.layout.listview_buttons,R.id.weekly, values);
	    	    // The two option strings are joined with a comma and split again. Row 0 is
	    	    // therefore the weekly option and row 1 the periods one, as long as neither string
	    	    // holds a comma, and the click handler relies on that order.
	    	    lp_lv.setAdapter(_adapter);
	    	   //Set divider properties
	    		lp_lv.setDivider(new ColorDrawable(Color.parseColor("#aaaaaa")));
	            lp_lv.setDividerHeight(1);
		    	 
		    	 lp_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		    	 {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id)
					{
						// Row 0 opens WeeklyLocking; every other row opens LockingPeriods.
						if(position == 0)
						{
							//Init weekly locking
							 final Intent w_locking = new Intent(LockingPeriod.this, WeeklyLocking.class);
							 
							 //go to weekly lock activity
							 startActivity(w_locking);
						}else
						{
							//Init locking periods
							 final Intent l_periods = new Intent(LockingPeriod.this, LockingPeriods.class);
							 
							 //go to locking periods activity
							 startActivity(l_periods);
						}
						
					}
		    	 });
		    	 
		    	 // The same list object is cleared and refilled by each calendarUpdater run and
		    	 // handed to the adapter.
		    	 items = new ArrayList<String>();
			        adapter = new CalendarAdapter(this, month);

			        GridView gridview = (GridView) findViewById(R.id.gridview);
			        gridview.setAdapter(adapter);
			        // The Handler is created on the main thread here, so calendarUpdater runs
			        // there once onCreate returns.
			        handler = new Handler();
			        handler.post(calendarUpdater);

			        TextView title = (TextView) findViewById(R.id.title);
			        
			        // MONTH is zero-based and getMonthName shifts it, so MONTH 0 shows the jan
			        // string, a comma and the year.
			        title.setText( getMonthName(month.get(GregorianCalendar.MONTH)) + ", " + month.get(GregorianCalendar.YEAR)); 
			        RelativeLayout previous = (RelativeLayout) findViewById(R.id.previous);

			        previous.setOnClickListener(new View.OnClickListener() 
			        {

			            @Override
			            public void onClick(View v) 
			            {
			            	// The month is moved first, so refreshCalendar rebuilds the days and
			            	// the title for the new month.
			            	setPreviousMonth();
			                refreshCalendar();
			            }
			        });

			        RelativeLayout next = (RelativeLayout) findViewById(R.id.next);
			        next.setOnClickListener(new View.OnClickListener() 
			        {

			            @Override
			            public void onClick(View v) 
			            {
			                setNextMonth();
			                refreshCalendar();

			            }
			        });
	    	
	     
	        
	    }
	    
	    
	    /**
	     * Changes only the month field; the grid and title follow when refreshCalendar runs, as
	     * both arrow handlers do right after.
	     */
	    protected void setNextMonth() {
	    	        // From the last month this moves to the first month of the next year, day 1.
	    	        // Otherwise MONTH goes up by one, a day past its end becoming its last day.
	    	        if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
	    	            month.set((month.get(GregorianCalendar.YEAR) + 1), month.getActualMinimum(GregorianCalendar.MONTH), 1);
	    	        } else {
	    	            month.add(GregorianCalendar.MONTH, 1);
	    	        }

	    	    }

	    	    /**
	    	     * Adds one to the zero-based calendar month before matching, e.g. 11 becomes case
	    	     * 12 and gives the dec string; any value outside 0 to 11 returns null.
	    	     */
	    	    private String getMonthName(int monthnumber)
	    	    {
	    	    	String namee = null;
	    	    	 switch(monthnumber+1)
	 	    		 {
	 	    		 case 1:
	 	    			 	namee = getString(R.string.jan);
	 	    			 	break;
	 	    		 case 2:
	 	    			 	namee = getString(R.string.feb);
	 	    			 	break;
	 	    		 case 3:
	 	    			 	namee = getString(R.string.mar);
	 	    			 	break;
	 	    		 case 4:
	 	    			 	namee = getString(R.string.apr);
	 	    			 	break;
	 	    		 case 5:
	 	    			 	namee = getString(R.string.may);
	 	    			 	break;
	 	    		 case 6:
	 	    			 	namee = getString(R.string.jun);
	 	    			 	break;
	 	    		 case 7:
	 	    			 	namee = getString(R.string.jul);
	 	    			 	break;
	 	    		 case 8:
	 	    			 	namee = getString(R.string.aug);
	 	    			 	break;
	 	    		 case 9:
	 	    			 	namee = getString(R.string.sep);
	 	    			 	break;
	 	    		 case 10:
	 	    			 	namee = getString(R.string.oct);
	 	    			 	break;
	 	    		 case 11:
	 	    			 	namee = getString(R.string.nov);
	 	    			 	break;
	 	    		 case 12:
	 	    			 	namee = getString(R.string.dec);
	 	    			 	break;
	 	    		 default:
	 	    			 break;
	 	    		 }
	 	    		return namee;
	    	    	
	    	    }
	    	    
	    	  protected void setPreviousMonth() {
	    	        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
	    	            // From the first month this moves to the last month of the previous year,
	    	            // day 1. Otherwise MONTH goes down by one, a day past its end becoming its
	    	            // last day.
	    	            month.set((month.get(GregorianCalendar.YEAR) - 1), month.getActualMaximum(GregorianCalendar.MONTH), 1);
	    	        } else {
	    	            month.add(GregorianCalendar.MONTH, -1);
	    	        }
	    	    }
	    	  protected void showToast(String string) {
	    	        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();

	    	    }
	    	  /**
	    	   * Rebuilds the adapter days, reruns calendarUpdater through the main Handler, then
	    	   * sets the title from month again.
	    	   */
	    	  public void refreshCalendar() 
	    	  {

	    	        TextView title = (TextView) findViewById(R.id.title);

	    	        adapter.refreshDays();
	    	        adapter.notifyDataSetChanged();
	    	        handler.post(calendarUpdater); // generate some calendar items

	    	        title.setText(getMonthName(month.get(GregorianCalendar.MONTH)) + ", " + month.get(GregorianCalendar.YEAR)); 
	    	        
	    	    }
	    	  public Runnable calendarUpdater = new Runnable() 
	     {

	            @Override
	            public void run() 
	            {
	            	// Cleared first so repeated runs do not stack up. Each run adds 7 × 6 = 42
	            	// entries, the same six dates seven times, and moves itemmonth forward seven
	            	// days.
	            	items.clear();

	                // fixed sample dates for the event markers
	                for (int i = 0; i < 7; i++) 
	                {
	                	itemmonth.add(GregorianCalendar.DATE, 1);
	                	items.add("2012-09-12");
	                	items.add("2012-10-07");
	                	items.add("2012-10-15");
	                	items.add("2012-10-20");
	                	items.add("2012-11-30");
	                	items.add("2012-11-28");
	                }

	                adapter.setItems(items);
	                adapter.notifyDataSetChanged();
	            }
	        };
	        
	      //Check the controller info
	 	   private Thread getLockings = new Thread(new Runnable() 
	 	      {
	 	    	   // Both static lists are replaced first, so readers only ever see the results of
	 	    	   // this scan.
	 	    	   public void run() 
				   {
	 	    		  weeklylocks = new ArrayList <String> ();
	 	    		  periodlocks = new ArrayList <String> ();
	 	 			  // charas becomes the shared TabHolder list; when several UUID strings
	 	 			  // contain the fixed fragment, the loop keeps the last one.
	 	 			  charas = TabHolder.mCharacteristics;
	 	 			 for(int r=0;r<charas.size();r++)
	 				 {
	 					if(charas.get(r).getUuid().toString().contains("fa09"))
	 					{
	 						wLocking = charas.get(r);
	 					}
	 				 } 
	 				 // Without it, as with no lock connected, there is nothing to read or show.
	 				 if(wLocking == null)
	 					 return;
				    
				    	// Weekly slots 0 to 6: the request is the text "0" followed by h, so h = 3
				    	// sends "03", and the reply's first byte later names the day through
				    	// getDayName.
				    	for(int h = 0; h< 7; h++)
				    	{
				    		//prepare data bytes
								String to_write = "0" + h;
								wLocking.setValue(TabKeyboard.hexStringToByteArray(to_write));
								TabKeyboard.writeCharacteristic(wLocking);
								
								// The 200 ms pauses after the write and after the read give the
								// lock time to answer. An interrupt ends this loop, but the period
								// loop and the summary still run with what was gathered.
								try 
								{
									Thread.sleep(200);
								} catch (Exception e) 
								{
									break;
								}
								
								TabKeyboard.readCharacteristic(wLocking);
								
								try 
								{
									Thread.sleep(200);
								} catch (Exception e) 
								{
									break;
								}
								
								String vlu = TabKeyboard.bytesToHex(wLocking.getValue());
								String realVal = vlu.substring(2, vlu.length());
								// The reply after its first byte is compared with a fixed pattern.
								// Matching replies are left out; the rest are kept as raw hex plus
								// a dash and the day name, e.g. a reply starting "03" gets the wed
								// string.
								if(!realVal.equalsIgnoreCase("0000096001"))
								{
									weeklylocks.add(vlu + "-" + getDayName(vlu.substring(0, 2)));
								}
							
							
							
				    	}
				    	
				    	// Period slots: j runs from 10 to 38, which is 29 requests, and its
				    	// decimal digits are passed as hex text, so j = 10 sends "10" and j = 19
				    	// is followed by "20".
				    	for(int j = 10; j < 39; j++)
						{
							String to_write = "" + j;
							wLocking.setValue(TabKeyboard.hexStringToByteArray(to_write));
				 			TabKeyboard.writeCharacteristic(wLocking);
				 			
				 			try 
							{
								Thread.sleep(200);
							} catch (Exception e) 
							{
								break;
							}
				 			
							TabKeyboard.readCharacteristic(wLocking);
							
							try 
							{
								Thread.sleep(200);
							} catch (Exception e) 
							{
								break;
							}
				 			
							String vlu = TabKeyboard.bytesToHex(wLocking.getValue());
							
							//If there is no data go out
							if((vlu.length() <= 5) || (	(vlu.length() > 5) && (vlu.substring(vlu.length() - 2, vlu.length()).equalsIgnoreCase("08"))))
							{
								break;
							}
							
							//get hour
							String h_ini = "" + Integer.parseInt(vlu.substring(2, 6), 16);
							// Reply layout: chars 2–5 hold the start time, 6–9 the start date,
							// 10–13 the end time and 14–17 the end date. A time is a decimal HHMM
							// number stored in hex and padded to four digits: 0352 hex is 850,
							// which becomes 0850 and shows as 08:50.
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
							// The date bits are year first, then 4 month bits, then 5 day bits,
							// and fewer than 13 bits stops the scan. E.g. 11000 0011 01111 gives
							// day field 15, month field 03 and year field 24.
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
							
							
							// Both ends are formatted as DD-MM-20YY HH:MM and joined with " - ",
							// using the two-digit padding applied above.
							String date = d_ini_d + "-" + d_ini_m + "-20" + d_ini_y + " " + h_ini.substring(0, 2) + ":" + h_ini.substring(2, 4) + " - " +
										d_end_d + "-" + d_end_m + "-20" + d_end_y + " " + h_end.substring(0, 2) + ":" + h_end.substring(2, 4);
							
							
							periodlocks.add(date);
							
							
						}
				    	
				    	
				    	// Runs on the main thread because it touches views. The weekly lines
				    	// decode start and end times again from the stored raw hex (chars 2–5 and
				    	// 6–9), the same way as the period times.
				    	runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								adapter.refreshDays();
								adapter.notifyDataSetChanged();
								
								locksresume_pb.setVisibility(View.INVISIBLE);
								locksresume_sv.setVisibility(View.VISIBLE);
								
								String res = "";
								
								// Each section is added only when its list has entries, so with
								// both lists empty the summary text is blank.
								if(weeklylocks != null && weeklylocks.size() > 0)
								{
									res = "<b>" + getString(R.string.weekly_locking) + ":</b>";
									
									for(int i = 0; i < weeklylocks.size(); i++)
									{
										String[] day;
										// Splitting the stored entry on "-" gives the raw hex in
										// day[0] and the day name in day[1].
										day = weeklylocks.get(i).split("-");
										
										String s_h, e_h;
										s_h =  "" + Integer.parseInt(day[0].substring(2, 6), 16);
										while(s_h.length() < 4)
										{
											s_h = "0" + s_h;
										}
										s_h = s_h.substring(0, 2) + ":" + s_h.substring(2, 4);
										e_h =  "" + Integer.parseInt(day[0].substring(6, 10), 16);
										while(e_h.length() < 4)
										{
											e_h = "0" + e_h;
										}
										e_h = e_h.substring(0, 2) + ":" + e_h.substring(2, 4);
										
										res += "<br>   - " + day[1] + " - " + s_h + " -> " + e_h;
										
									}
									
									
								}
								if(periodlocks != null && periodlocks.size() > 0)
				 	        	{
									res += "<br><br><b>" + getString(R.string.locking_periods) + ":</b>";
									
				 	        		for(int i = 0; i < periodlocks.size(); i++)
				 		            {
				 	        			res += "<br>   - " + periodlocks.get(i);
				 	        		}
								
				 	        	}
								
								// Html.fromHtml turns the <b> and <br> tags into bold text and
								// line breaks.
								locksresume_tv.setText(Html.fromHtml(res));
								
							}
							
						});
				    	
				    	getLocks.interrupt();
	 	    	   }
	 	      });
	 	  //get day name
		   private String getDayName(String day)
		   {
			   // Maps the reply's first byte text "00" to "06" to the Sunday to Saturday strings;
			   // any other text gives an empty name.
			   String dayname = "";
			   
			   switch(day)
			   {
			   case "00":
				   dayname = getString(R.string.sun);
				   break;
			   case "01":
				   dayname = getString(R.string.mon);
				   break;
			   case "02":
				   dayname = getString(R.string.tue);
				   break;
			   case "03":
				   dayname = getString(R.string.wed);
				   break;
			   case "04":
				   dayname = getString(R.string.thu);
				   break;
			   case "05":
				   dayname = getString(R.string.fri);
				   break;
			   case "06":
				   dayname = getString(R.string.sat);
				   break;
			   }
			   
			   return dayname;
		   }
		   

		    @Override
		    public void onPause() 
		    {
		    	// Stops the scan early if it is waiting in a sleep; what it already read is still
		    	// shown.
		    	getLocks.interrupt();
		    	super.onPause();
		    }
	    	  
}
