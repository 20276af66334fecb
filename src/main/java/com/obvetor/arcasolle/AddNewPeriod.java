/*
 * Edits one entry of the shared TabHolder.prds list. Each entry holds a start stamp and an end
 * stamp, each shown as "dd-MM-yyyy HH:mm", joined by " - ", with " EXC" appended when the switch
 * is on. onCreate fills both ends from the "perio" extra. The from and to rows then pick which end
 * the shared date and time pickers write into, by setting which_picker. Each picker change
 * rebuilds that end's text and, once both ends are filled, checks that the end is later than the
 * start; if it is not, both are cleared behind a blocking alert. Done, when both ends are set,
 * replaces the entry at the "pos" index, Delete removes it, and both close the screen.
 */
package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AddNewPeriod extends Activity {

	/**
	 * Which end the pickers write into: "from", "to", or empty so that picker changes update
	 * neither field; compared ignoring case.
	 */
	private String which_picker = "";
	private Switch exception;
	private TableRow from, to;
	private TextView from_time, to_time;
	private TimePicker tPicker;
	private DatePicker dPicker;
	private Button delete, done;
	/**
	 * Index in TabHolder.prds that this screen edits; -1 when the launching intent has no "pos"
	 * extra.
	 */
	private int poss;
	/**
	 * Holds both pickers; stays hidden until the from or to row is first tapped.
	 */
	private RelativeLayout pickers;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_new_period_layout);

		delete = (Button) findViewById(R.id.delete_period);
		// Hidden for a new period and shown only when an existing period string is passed in.
		delete.setVisibility(View.INVISIBLE);

		exception = (Switch) findViewById(R.id.exception_switch);

		from_time = (TextView) findViewById(R.id.from_time_ap);
		to_time = (TextView) findViewById(R.id.to_time_ap);

		poss = getIntent().getIntExtra("pos", -1);
		String period = getIntent().getStringExtra("perio");
		// A period equal to the add_period text, ignoring case, is handled like no period, so both
		// ends start blank and Delete stays hidden.
		if (period != null && period.length() > 0
				&& !(period.equalsIgnoreCase(getString(R.string.add_period)))) {
			delete.setVisibility(View.VISIBLE);
			// Fixed offsets: a stamp is 16 characters and " - " takes the next three, so the end
			// stamp runs from 19 to 35; a trailing " EXC" lies past 35 and is seen only by the
			// contains check.
			from_time.setText(period.substring(0, 16));
			to_time.setText(period.substring(19, 35));
			if (period.contains("EXC"))
				exception.setChecked(true);
			else
				exception.setChecked(false);

		}

		done = (Button) findViewById(R.id.done_button_ap);
		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With either end blank the list is left unchanged and the screen just closes.
				if (from_time.getText() != null && from_time.getText().toString().length() > 0
						&& to_time.getText() != null
						&& to_time.getText().toString().length() > 0) {
					String periodo = null;
					if (exception.isChecked()) {
						periodo = from_time.getText().toString() + " - "
								+ to_time.getText().toString() + " EXC";
					} else
						periodo = from_time.getText().toString() + " - "
								+ to_time.getText().toString();

					// Removing and then adding at the same index swaps the entry in place, so the
					// other periods keep their order.
					TabHolder.prds.remove(poss);
					TabHolder.prds.add(poss, periodo);
				}
				AddNewPeriod.this.finish();
			}
		});
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the entry at poss; later periods shift down by one.
				TabHolder.prds.remove(poss);
				AddNewPeriod.this.finish();
			}
		});

		tPicker = (TimePicker) findViewById(R.id.timePicker2);
		tPicker.setIs24HourView(true); // 24 hour time format
		dPicker = (DatePicker) findViewById(R.id.datePicker);
		// The date picker starts on today; while which_picker is empty its changes write to
		// neither field.
		final Calendar c = Calendar.getInstance();
		dPicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH), dateSetListener);

		pickers = (RelativeLayout) findViewById(R.id.pickers);
		pickers.setVisibility(View.INVISIBLE);
		from = (TableRow) findViewById(R.id.from_ap);
		to = (TableRow) findViewById(R.id.to_ap);

		from.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!pickers.isShown()) {
					pickers.setVisibility(View.VISIBLE);
				}

				// The chosen row is shaded grey and the other gets the same colour with a zero
				// alpha byte, which is fully transparent.
				from.setBackgroundColor(Color.parseColor("#aaaaaa"));
				to.setBackgroundColor(Color.parseColor("#00aaaaaa"));

				// Empty while the pickers are moved to the stored end, so that they rewrite
				// neither field; set once they show it.
				which_picker = "";
				if (from_time != null && from_time.getText().length() > 0) {
					// Stripping ':', '-' and ' ' turns "dd-MM-yyyy HH:mm" into twelve digits
					// ddMMyyyyHHmm: day 0-2, month 2-4, year 4-8, hour 8-10, minute 10-12.
					String tm = from_time.getText().toString().replace(":", "")
							.replace("-", "").replace(" ", "");
					tPicker.setCurrentHour(Integer.parseInt(tm.substring(8, 10)));
					tPicker.setCurrentMinute(Integer.parseInt(tm.substring(10, 12)));

					// DatePicker months are zero-based, hence the minus one; init also attaches
					// dateSetListener again.
					dPicker.init(Integer.parseInt(tm.substring(4, 8)),
							Integer.parseInt(tm.substring(2, 4)) - 1,
							Integer.parseInt(tm.substring(0, 2)),
							dateSetListener);
				}
				// Set only after the pickers show the stored value, so from here on every change
				// rewrites the from end.
				which_picker = "from";
			}
		});
		to.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!pickers.isShown()) {
					pickers.setVisibility(View.VISIBLE);
				}

				// Cleared before the pickers are moved, as in the from row, so loading the stored
				// end rewrites neither field.
				which_picker = "";

				from.setBackgroundColor(Color.parseColor("#00aaaaaa"));
				to.setBackgroundColor(Color.parseColor("#aaaaaa"));

				if (to_time != null && to_time.getText().length() > 0) {
					String tm = to_time.getText().toString().replace(":", "")
							.replace("-", "").replace(" ", "");
					tPicker.setCurrentHour(Integer.parseInt(tm.substring(8, 10)));
					tPicker.setCurrentMinute(Integer.parseInt(tm.substring(10, 12)));

					dPicker.init(Integer.parseInt(tm.substring(4, 8)),
							Integer.parseInt(tm.substring(2, 4)) - 1,
							Integer.parseInt(tm.substring(0, 2)),
							dateSetListener);
				}
				// From here on picker changes rewrite the to end.
				which_picker = "to";
			}
		});

		tPicker.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				// Hour, minute, day and month are padded to two digits so the text keeps the fixed
				// 16-character layout that the substring offsets rely on; the date part is read
				// from the date picker, with its month plus one.
				if (which_picker.equalsIgnoreCase("from")) {
					String hour = hourOfDay + "";
					if (hour.length() < 2)
						hour = "0" + hour;
					String min = minute + "";
					if (min.length() < 2)
						min = "0" + min;
					String day = dPicker.getDayOfMonth() + "";
					if (day.length() < 2)
						day = "0" + day;
					String month = (dPicker.getMonth() + 1) + "";
					if (month.length() < 2)
						month = "0" + month;
					String year = dPicker.getYear() + "";

					from_time.setText(day + "-" + month + "-" + year + " "
							+ hour + ":" + min);
				} else
					if (which_picker.equalsIgnoreCase("to")) {
					String hour = hourOfDay + "";
					if (hour.length() < 2)
						hour = "0" + hour;
					String min = minute + "";
					if (min.length() < 2)
						min = "0" + min;
					String day = dPicker.getDayOfMonth() + "";
					if (day.length() < 2)
						day = "0" + day;
					String month = (dPicker.getMonth() + 1) + "";
					if (month.length() < 2)
						month = "0" + month;
					String year = dPicker.getYear() + "";

					to_time.setText(day + "-" + month + "-" + year + " " + hour
							+ ":" + min);
				}

				// Validation runs only once both ends have text.
				if (from_time.getText() != null && from_time.getText().toString().length() > 0
						&& to_time.getText() != null
						&& to_time.getText().toString().length() > 0) {
					String date_from = from_time.getText().toString();
					String date_to = to_time.getText().toString();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd-MM-yyyy HH:mm");

					// Same stripping as in the row handlers, giving ddMMyyyyHHmm; the first eight
					// digits identify the day.
					String df = date_from.replace(":", "").replace(" ", "")
							.replace("-", "");
					String dt = date_to.replace(":", "").replace(" ", "")
							.replace("-", "");
					Date strDateFrom = null, strDateTo = null;
					try {
						strDateFrom = sdf.parse(date_from);
						strDateTo = sdf.parse(date_to);
					} catch (ParseException e) {
					}

					// An equal ddMMyyyy prefix means the same day, so only the times are compared,
					// as milliseconds since midnight; for example 09:30 gives 9*3600000 + 30*60000
					// = 34200000.
					if (df.substring(0, 8).equalsIgnoreCase(
							dt.substring(0, 8))) {

						String from_txt = date_from.replace(":", "")
								.replace(" ", "").replace("-", "");

						int froom = (Integer.parseInt(from_txt.substring(8, 10)) * 60 * 60 * 1000)
								+ (Integer.parseInt(from_txt.substring(10, 12)) * 60 * 1000);

						String to_txt = date_to.replace(":", "")
								.replace(" ", "").replace("-", "");

						int too = (Integer.parseInt(to_txt.substring(8, 10)) * 60 * 60 * 1000)
								+ (Integer.parseInt(to_txt.substring(10, 12)) * 60 * 1000);

						// An equal time counts as invalid as well, so a same-day period must last
						// at least one minute.
						if (too <= froom) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									AddNewPeriod.this);
							builder.setMessage(
									getResources().getString(
											R.string.dialog_inc_date))
									.setTitle(
											getResources().getString(
													R.string.dialog_alert))
									.setPositiveButton(
											getResources().getString(
													R.string.dialog_button),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Clearing both ends makes the user pick them again;
													// while either is blank, this check and Done's save
													// are both skipped.
													to_time.setText("");
													from_time.setText("");
													dialog.dismiss();
												}
											});

							// Only OK, which clears both ends, closes the alert.
							builder.setCancelable(false);
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					} else
						if (strDateFrom.after(strDateTo)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AddNewPeriod.this);
						builder.setMessage(
								getResources().getString(
										R.string.dialog_inc_date))
								.setTitle(
										getResources().getString(
												R.string.dialog_alert))
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Same reset as for the same-day alert.
												to_time.setText("");
												from_time.setText("");
												dialog.dismiss();
											}
										});

						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}

				}
			}
		});

	}

	/**
	 * Set when the instance is built, before onCreate runs, so the listener passed to dPicker.init
	 * is already assigned.
	 */
	@SuppressLint("SimpleDateFormat")
	private OnDateChangedListener dateSetListener = new OnDateChangedListener() {

		@Override
		public void onDateChanged(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			// Mirrors the time listener: the date comes from the callback arguments, with
			// monthOfYear zero-based, and the time from tPicker.
			if (which_picker.equalsIgnoreCase("from")) {
				String hour = tPicker.getCurrentHour() + "";
				if (hour.length() < 2)
					hour = "0" + hour;
				String min = tPicker.getCurrentMinute() + "";
				if (min.length() < 2)
					min = "0" + min;
				String day = dayOfMonth + "";
				if (day.length() < 2)
					day = "0" + day;
				String month = (monthOfYear + 1) + "";
				if (month.length() < 2)
					month = "0" + month;

				// Written in the same padded layout as in the time listener, so both pickers
				// produce identical text.
				from_time.setText(day + "-" + month + "-" + year + " " + hour
						+ ":" + min);
			} else
				if (which_picker.equalsIgnoreCase("to")) {
				String hour = tPicker.getCurrentHour() + "";
				if (hour.length() < 2)
					hour = "0" + hour;
				String min = tPicker.getCurrentMinute() + "";
				if (min.length() < 2)
					min = "0" + min;
				String day = dayOfMonth + "";
				if (day.length() < 2)
					day = "0" + day;
				String month = (monthOfYear + 1) + "";
				if (month.length() < 2)
					month = "0" + month;

				to_time.setText(day + "-" + month + "-" + year + " " + hour
						+ ":" + min);

			}

			// The same check as in the time listener, so a change on either picker can raise the
			// alert.
			if (from_time.getText() != null && from_time.getText().toString().length() > 0
					&& to_time.getText() != null
					&& to_time.getText().toString().length() > 0) {
				String date_from = from_time.getText().toString();
				String date_to = to_time.getText().toString();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");

				String df = date_from.replace(":", "").replace(" ", "")
						.replace("-", "");
				String dt = date_to.replace(":", "").replace(" ", "")
						.replace("-", "");
				Date strDateFrom = null, strDateTo = null;
				try {
					strDateFrom = sdf.parse(date_from);
					strDateTo = sdf.parse(date_to);
				} catch (ParseException e) {
				}

				// Same-day case: compares milliseconds since midnight, as in the time listener.
				if (df.substring(0, 8).equalsIgnoreCase(dt.substring(0, 8))) {

					String from_txt = date_from.replace(":", "")
							.replace(" ", "").replace("-", "");

					int froom = (Integer.parseInt(from_txt.substring(8, 10)) * 60 * 60 * 1000)
							+ (Integer.parseInt(from_txt.substring(10, 12)) * 60 * 1000);

					String to_txt = date_to.replace(":", "").replace(" ", "")
							.replace("-", "");

					int too = (Integer.parseInt(to_txt.substring(8, 10)) * 60 * 60 * 1000)
							+ (Integer.parseInt(to_txt.substring(10, 12)) * 60 * 1000);

					// An end at or before the start on the same day is rejected.
					if (too <= froom) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AddNewPeriod.this);
						builder.setMessage(
								getResources().getString(
										R.string.dialog_inc_date))
								.setTitle(
										getResources().getString(
												R.string.dialog_alert))
								.setPositiveButton(
										getResources().getString(
												R.string.dialog_button),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												to_time.setText("");
												from_time.setText("");
												dialog.dismiss();
											}
										});

						// Only OK, which clears both ends, closes the alert.
						builder.setCancelable(false);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else
					if (strDateFrom.after(strDateTo)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AddNewPeriod.this);
					builder.setMessage(
							getResources().getString(R.string.dialog_inc_date))
							.setTitle(
									getResources().getString(
											R.string.dialog_alert))
							.setPositiveButton(
									getResources().getString(
											R.string.dialog_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Both ends are emptied, so the next save is skipped
											// until the user sets them again.
											to_time.setText("");
											from_time.setText("");
											dialog.dismiss();
										}
									});

					builder.setCancelable(false);
					AlertDialog dialog = builder.create();
					dialog.show();
				}

			}
		}

	};

}
