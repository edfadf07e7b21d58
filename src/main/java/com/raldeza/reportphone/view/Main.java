/*
 * Shows the settings screen for a caller-number announcer. It loads preference widgets from an XML
 * resource, places an ad banner over them, and keeps each list's summary showing the chosen
 * option. onCreate fills the summaries from stored values, and onPreferenceChange fills them from
 * new values; both go through the same four setVoice methods. The run-service checkbox mirrors the
 * static ReportPhone.isrun flag and starts or stops the ReportPhone service when toggled.
 */
package com.raldeza.reportphone.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.raldeza.services.ReportPhone;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class Main extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	private ListPreference typelistPreference;
	
	private ListPreference rangelistPreference;
	
	private ListPreference spacelistPreference;
	
	private ListPreference timeslistPreference;
	
	private CheckBoxPreference  runService;
	
	private CheckBoxPreference  autorun;
	
	private AdView adView;
	
	static {
                // Runs once when the class loads, so the ad library is set up before any AdView is
                // built in onCreate.
                AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.1");          
        }
    public void onCreate(Bundle savedInstanceState) {
        
    	
        super.onCreate(savedInstanceState);
        // Must come before every findPreference call below, since those look up preferences
        // defined in this resource.
        addPreferencesFromResource (R.xml.setting);
        
        
        adView = new AdView(this, Color.GRAY, Color.WHITE, 160);
       LinearLayout linear = new LinearLayout(this);
        linear.addView(adView);
        // Adds the banner as an extra view over the preference list, filling the width at a fixed
        // height of 60.
        super.addContentView(linear, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,60));
      
        
        
        typelistPreference = (ListPreference) findPreference("voicetype");
        typelistPreference.setOnPreferenceChangeListener (this);
        
        timeslistPreference = (ListPreference) findPreference("voicetimes");
        timeslistPreference.setOnPreferenceChangeListener (this);
        
        spacelistPreference = (ListPreference) findPreference("voicespace");
        spacelistPreference.setOnPreferenceChangeListener (this);
        
        rangelistPreference = (ListPreference) findPreference("voicerange");
        rangelistPreference.setOnPreferenceChangeListener (this);
        
        runService =(CheckBoxPreference) findPreference("runservice");
        runService.setOnPreferenceChangeListener (this);
        
         autorun =(CheckBoxPreference) findPreference("autorun");
         autorun.setOnPreferenceChangeListener (this);
         
         // The checkbox follows the service's static flag rather than the stored preference, so it
         // shows whether ReportPhone is running now.
         if(ReportPhone.isrun){
         	this.runService.setChecked(true);
         }else{
        	 this.runService.setChecked(false);
         }
 
        // "-1" is returned when a key has never been stored. Any other value is parsed with
        // Integer.valueOf, which throws NumberFormatException on a non-numeric string.
        String theType = getPreferenceManager ().getSharedPreferences ().getString ("voicetype","-1");
        String theSpace = getPreferenceManager ().getSharedPreferences ().getString ("voicespace","-1");
        String theRange = getPreferenceManager ().getSharedPreferences ().getString ("voicerange", "-1");
        String theTime = getPreferenceManager ().getSharedPreferences ().getString ("voicetimes", "-1");
       
       
        
        // With nothing stored, each summary shows the first option of its list, such as 1 time or
        // all calls.
        if("-1".equals(theType)){
        	typelistPreference.setSummary("当前选择：温柔女声");
        	
        } else {
        	setVoiceType(Integer.valueOf(theType));
        }
        
        if("-1".equals(theSpace)){
        	spacelistPreference.setSummary("当前选择：快速");
        	
        } else {
        	setVoiceSpace(Integer.valueOf(theSpace));
        }
        if("-1".equals(theRange)){
        	rangelistPreference.setSummary("当前选择：所有来电");
        	
        } else {
        	setVoiceRange(Integer.valueOf(theRange));
        }
        if("-1".equals(theTime)){
        	timeslistPreference.setSummary("当前选择：1次");
        	
        } else {
        	setVoiceTimes(Integer.valueOf(theTime));
        }
    }
    public void setVoiceTimes(int voiceTimes){
    	
    	// Values 1 to 3 name a count. Any other value, such as 0 or 4, falls to the default and
    	// shows looped announcing.
    	switch (voiceTimes) {
		case 1:
			timeslistPreference.setSummary("当前选择：1次");
			break;
		case 2:
			timeslistPreference.setSummary("当前选择：2次");
			break;
		case 3:
			timeslistPreference.setSummary("当前选择：3次");
			break;
		default:
			timeslistPreference.setSummary("当前选择：循环报号");
			break;
		}
    }
    public void setVoiceRange(int voiceRange){
    	
    	// There is no default branch, so a value outside 1 to 3 leaves the previous summary in
    	// place.
    	switch (voiceRange) {
    	case 1:
			rangelistPreference.setSummary("当前选择：所有来电");
			break;
		case 2:
			rangelistPreference.setSummary("当前选择：陌生来电");
			break;
		case 3:
			rangelistPreference.setSummary("当前选择：联系人来电");
			break;
		
		
		}
    }
    public void setVoiceSpace(int voiceSpace){
    
    	// Values are matched exactly: only 0, 200 and 500 map to fast, medium and slow, while 300
    	// leaves the summary unchanged.
    	switch (voiceSpace) {
    	case 0:
			spacelistPreference.setSummary("当前选择：快速");
			break;
		case 200:
			spacelistPreference.setSummary("当前选择：中速");
			break;
		case 500:
			spacelistPreference.setSummary("当前选择：慢速");
			break;
		
		
		}
    }
	public void setVoiceType(int voicetype) {
		// Values 1 to 5 have labels, and any other value leaves the summary as it was.
		switch (voicetype) {
		case 1:
			typelistPreference.setSummary("当前选择：温柔女声");
			break;
		case 2:
			typelistPreference.setSummary("当前选择：女童声");
			break;
		case 3:
			typelistPreference.setSummary("当前选择：清脆女声");
			break;
		case 4:
			typelistPreference.setSummary("当前选择：一般女声");
			break;
		case 5:
			typelistPreference.setSummary("当前选择：女声（英文）");
			break;
		
		}
		
	}
	@Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		// List values arrive as strings and are parsed before being mapped to summaries.
		if(preference.getKey().equals("voicetype")){
			setVoiceType(Integer.valueOf(newValue.toString()));
			
		}
		else if(preference.getKey().equals("voicespace")){
			System.out.println(newValue.toString());
			setVoiceSpace(Integer.valueOf(newValue.toString()));
			
		}else if(preference.getKey().equals("voicerange")){
			
			setVoiceRange(Integer.valueOf(newValue.toString()));
			
		}else if(preference.getKey().equals("runservice")){
			// The checkbox delivers a Boolean, so the cast holds for this key. Each branch builds
			// an explicit Intent for ReportPhone and shows a short toast.
			boolean isrun = (Boolean)newValue;
		
		
			if(isrun){
				
			
				Intent serviceIntent = new Intent(Main.this, ReportPhone.class);
				startService(serviceIntent);
				Toast.makeText(Main.this, "语音报号已打开", Toast.LENGTH_SHORT).show();
			}else{
				Intent serviceIntent = new Intent(Main.this, ReportPhone.class);
				stopService(serviceIntent);
				Toast.makeText(Main.this, "语音报号已关闭", Toast.LENGTH_SHORT).show();
			}
		}else if(preference.getKey().equals("voicetimes")){
			setVoiceTimes(Integer.valueOf(newValue.toString()));
		}
		// Returning true for every key, including autorun, which has no branch, lets the framework
		// store the new value.
		return true;
	
    }
    
}
