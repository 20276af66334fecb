package com.obvetor.arcasolle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Cells of the month grid in LockingPeriod. The calendar is shared with the screen, which moves
 * it and then calls refreshDays.
 */
public class CalendarAdapter extends BaseAdapter {
	
	private Context mContext;
	private GregorianCalendar month;
	// One "yyyy-MM-dd" per cell, "" for the blank cells ahead of the 1st.
	private ArrayList<String> days = new ArrayList<String>();
	// Dates that show the marker, in the same form.
	private ArrayList<String> items = new ArrayList<String>();
	
	public CalendarAdapter(Context c, GregorianCalendar monthCalendar) {
		mContext = c;
		month = monthCalendar;
		refreshDays();
	}
	
	public void setItems(ArrayList<String> items) {
		this.items = items;
	}
	
	public void refreshDays() {
		days.clear();
		GregorianCalendar day = (GregorianCalendar) month.clone();
		day.set(GregorianCalendar.DAY_OF_MONTH, 1);
		// The 1st goes under its weekday, counted from the calendar's first day of the week.
		int blanks = (day.get(GregorianCalendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
		for(int i = 0; i < blanks; i++) {
			days.add("");
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		int last = day.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);
		for(int d = 1; d <= last; d++) {
			day.set(GregorianCalendar.DAY_OF_MONTH, d);
			days.add(df.format(day.getTime()));
		}
	}
	
	@Override
	public int getCount() {
		return days.size();
	}
	
	@Override
	public Object getItem(int position) {
		return days.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.calendar_item, parent, false);
		}
		TextView date = (TextView) v.findViewById(R.id.date);
		View marker = v.findViewById(R.id.date_icon);
		String day = days.get(position);
		if(day.length() > 0) {
			date.setText("" + Integer.parseInt(day.substring(8, 10)));
		}
		else {
			date.setText("");
		}
		marker.setVisibility(day.length() > 0 && items.contains(day) ? View.VISIBLE : View.INVISIBLE);
		return v;
	}
}
