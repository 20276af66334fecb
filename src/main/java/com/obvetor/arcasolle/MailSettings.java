/*
 * Edits four mail account values (host name, port, user name, password), kept as strings in the
 * private ArcasOllePrefs preferences, the same file TabHolder reads its lang key from. onCreate
 * fills each field from its stored key. The done button writes all four back together and closes
 * the screen, while back closes it without writing.
 */
package com.obvetor.arcasolle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class MailSettings extends Activity {
	
	private SharedPreferences myPrefs;
	private SharedPreferences.Editor editor;
	private EditText host_name,port,username,password;
	private Button back,done;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_settings_activity);
        
        // The editor is made once here and reused by the done handler, and nothing is written
        // until its commit.
        myPrefs = getSharedPreferences("ArcasOllePrefs", MODE_PRIVATE);
    	editor = myPrefs.edit();
        
        host_name = (EditText) findViewById(R.id.host_name);
        port = (EditText) findViewById(R.id.port);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        
        // A key that was never saved returns null and leaves its field as inflated, so a first
        // visit shows the fields unfilled.
        if(myPrefs.getString("HOST_NAME", null)!=null)
        	host_name.setText(myPrefs.getString("HOST_NAME", null));
        if(myPrefs.getString("PORT", null)!=null)
        	port.setText(myPrefs.getString("PORT", null));
        if(myPrefs.getString("USERNAME", null)!=null)
        	username.setText(myPrefs.getString("USERNAME", null));
        if(myPrefs.getString("PASSWORD", null)!=null)
        	password.setText(myPrefs.getString("PASSWORD", null));
        
        back = (Button) findViewById(R.id.back_button);
        done = (Button) findViewById(R.id.done_button);
     
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without touching the stored values, even if fields were edited.
				finish();
			}
		});
        
        done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String _hostname = host_name.getText().toString();
				String _port = port.getText().toString();
				String _username = username.getText().toString();
				String _password = password.getText().toString();
				
				// All four must be non-empty. A single blank field, such as an empty port, saves
				// nothing, shows the mail_empty message and keeps the screen open so the user can
				// complete it.
				if(_hostname.length()>0 && _port.length()>0 && _username.length()>0 && _password.length()>0)
				{
					editor.putString("HOST_NAME", _hostname);
					editor.putString("PORT", _port);
					editor.putString("USERNAME", _username);
					editor.putString("PASSWORD", _password);
					// commit writes synchronously, so the values are stored before finish ends the
					// activity.
					editor.commit();
					Toast.makeText(MailSettings.this, getResources().getString(R.string.mail_sett_saved), Toast.LENGTH_SHORT).show();
					finish();
				}
				else
					Toast.makeText(MailSettings.this, getResources().getString(R.string.mail_empty), Toast.LENGTH_SHORT).show();
			}
		});
	}

}
