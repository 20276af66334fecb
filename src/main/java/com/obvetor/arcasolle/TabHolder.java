/*
 * Hosts the keyboard, audit and settings tabs in a FragmentTabHost and applies the user's chosen
 * language. Its public statics are shared with the tab fragments; for example, TabAudit searches
 * mCharacteristics for its characteristic. onCreate builds and styles the tabs, onTabChanged
 * restyles them whenever the selection moves, and onResume reapplies the language from the lang
 * preference each time the activity comes back.
 */
package com.obvetor.arcasolle;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("InflateParams")
public class TabHolder extends FragmentActivity implements TabHost.OnTabChangeListener{
	
	public static FragmentTabHost mTabHost;
	public static boolean apply_changes = false;
	public static String new_locale,actual_locale;
	/**
	 * TabAudit takes this same list object, so its contents must be in place before that tab is
	 * created.
	 */
	public static ArrayList<BluetoothGattCharacteristic> mCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	public static ArrayList<HashMap<String, String>> day_lock = new ArrayList<HashMap<String, String>>(2);
	public static List<String> prds = new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle dato)
	{
		super.onCreate(dato);
		setContentView(R.layout.bottom_tabs);
		//SET TABS
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		//REMOVE DIVIDER BETWEEN TABS
		mTabHost.getTabWidget().setDividerDrawable(null);			
		//ADD ALL TABS
		mTabHost.addTab(mTabHost.newTabSpec("keyboard").setIndicator(getTabView(getResources().getDrawable(R.drawable.keyboard),getResources().getString(R.string.tab_key))), TabKeyboard.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("audit").setIndicator(getTabView(getResources().getDrawable(R.drawable.clock),getResources().getString(R.string.tab_audit))), TabAudit.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("settings").setIndicator(getTabView(getResources().getDrawable(R.drawable.settings),getResources().getString(R.string.tab_sett))), TabSettings.class, null);
		
		// Every tab is first reset to black at 0.9 alpha, then the current one gets the lighter
		// color at full alpha. onTabChanged repeats the same steps.
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) 
		{
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000"));
			mTabHost.getTabWidget().getChildAt(i).setAlpha(0.9f);
		}
		//SET COLOR SELECTED TAB
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#BF363636"));
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setAlpha(1);
		
		mTabHost.setOnTabChangedListener(this);
	}
	
	@Override
	protected void onResume() {
		SharedPreferences prefs = getSharedPreferences("ArcasOllePrefs", Context.MODE_PRIVATE);
		String mLocale = prefs.getString("lang", null);
		// With no saved choice, the device language is followed.
		if(mLocale == null)
			mLocale = "default";
		// The configuration is set on each resume, so a choice saved elsewhere takes effect on
		// return here. Text already set into views, such as the tab titles, keeps its old
		// language.
		setLocale(mLocale, getBaseContext());
		super.onResume();
	}
	
	private void setLocale(String mLocale, Context context) {
		//LANGUAGES
		Locale myLocale = null;
		// Locale.toString compares language and country, so a device on de_AT matches none of the
		// four and falls back to "en", while myLocale stays the device locale.
		if(mLocale.equalsIgnoreCase("default"))
		{
			myLocale = Locale.getDefault();
			if(myLocale.toString().equalsIgnoreCase(Locale.GERMANY.toString()) || myLocale.toString().equalsIgnoreCase(Locale.FRANCE.toString()) || myLocale.toString().equalsIgnoreCase(Locale.US.toString()) || myLocale.toString().equalsIgnoreCase(new Locale("es","ES").toString()))
			{
				if(myLocale.toString().equalsIgnoreCase(Locale.GERMANY.toString()))
					actual_locale = "de";
				else if(myLocale.toString().equalsIgnoreCase(Locale.FRANCE.toString()))
					actual_locale = "fr";
				else if(myLocale.toString().equalsIgnoreCase(Locale.US.toString()))
					actual_locale = "en";
				else if(myLocale.toString().equalsIgnoreCase(new Locale("es","ES").toString()))
					actual_locale = "es";
			}
			else
				actual_locale = "en";
		}
		else
		{
			// Only these four codes are handled, so the lang preference is expected to hold one of
			// them or "default".
			switch(mLocale) {
			case "en":
				myLocale = Locale.US;
				actual_locale = "en";
				break;
			case "fr":
				myLocale = Locale.FRANCE;
				actual_locale = "fr";
				break;
			case "de":
				myLocale = Locale.GERMANY;
				actual_locale = "de";
				break;
			case "es":
				myLocale = new Locale("es", "ES");
				actual_locale = "es";
				break;
			}
		}
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		// updateConfiguration changes the resources of the given context, so later getString calls
		// and inflations use the chosen locale.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	//GET TABS ELEMENTS
	private View getTabView(Drawable icon, String title)
	{
		// Inflated without a parent because the tab widget attaches it when the tab is added.
		View v = LayoutInflater.from(getBaseContext()).inflate(R.layout.tab_customtab, null);
		ImageView imageView = (ImageView) v.findViewById(R.id.icon);
		TextView textView = (TextView) v.findViewById(R.id.tabtitle);
		imageView.setImageDrawable(icon);
		textView.setText(title);
		return v;
	}
		
    //DETECT TAB CHANGE
    @Override
    public void onTabChanged(String tabId) 
	{
		for(int i=0;i<mTabHost.getTabWidget().getChildCount();i++) 
		{
			mTabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor("#000000"));
			mTabHost.getTabWidget().getChildAt(i).setAlpha(0.9f);
		}
		//SET COLOR SELECTED TAB
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#BF363636"));
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).setAlpha(1);
    }
	
	@Override
	protected void onDestroy() {
		// The list is cleared before it is dropped, so any other holder of the same list object
		// sees it empty as well.
		if(day_lock!=null)
		{
			day_lock.clear();
			day_lock = null;
		}
		super.onDestroy();
	}
}
