package solmerio.com.audiblealarm;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Alarm state lives in MyApplication rather than here, so Speak and a recreated activity see the
 * same values.
 */
public class MainActivity extends ActionBarActivity {
	
	TextView txtTimeString,statusText,txtIntervalBig;
     
    int curr_hh2,curr_mm2;
     
    static final int TIME_DIALOG_ID=1111;
     
    private PendingIntent pendingIntent;
    public static final int TO_MILLI_SEC = 60000;
     
    NotificationManager notificationManager;
    SimpleDateFormat df;
    
    String statusString;
	Switch mySwitch;
	CheckBox tillStopToggle;
	boolean status;
	TimePicker stopTimePicker;
	SeekBar interval;
	BroadcastReceiver stopReceiver;
	/**
	 * Minutes per seek bar step, indexed by progress/10; e.g. progress 47 gives mapping[4] = 10.
	 * The repeated 60 keeps index 10 valid when progress reaches 100.
	 */
	int[] mapping= {1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 60};
	
	/**
	 * Stores the picked stop time before displaying it, because startAlarm and the dialog read it
	 * back from MyApplication.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener=new TimePickerDialog.OnTimeSetListener() 
    {        
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minutes) 
        {                   
        	updateGlobalStopTime(hourOfDay, minutes);
            updateTime(hourOfDay,minutes);
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
        Log.e ("mahc","=========== I am in OnCreate");
        
        df = new SimpleDateFormat("h:mm a");
        
        interval = (SeekBar) findViewById(R.id.seekBar);
		mySwitch = (Switch) findViewById(R.id.switch1);
		txtIntervalBig = (TextView) findViewById(R.id.txtIntervalBig);
		statusText = (TextView) findViewById(R.id.textStatus);
		txtTimeString = (TextView) findViewById(R.id.txtStopTime);		
		
		// Initialize stop time display
		if (!((MyApplication) this.getApplication()).autoStop){
			Calendar c = Calendar.getInstance();
			updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			updateGlobalStopTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}
		else
			updateTime(((MyApplication) this.getApplication()).hrStop, ((MyApplication) this.getApplication()).minStop);
		
		
        // Speak sends this after auto-stopping, so the switch, status text and controls match the
        // stopped alarm.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                stopReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {    
                    	boolean switchStatus = intent.getBooleanExtra(Speak.EXTRA_STATUS, false);
                    	String statusTxt = intent.getStringExtra(Speak.EXTRA_STATUS_TEXT);
                		statusText.setText(statusTxt);
                		mySwitch.setChecked(switchStatus);
                		// Settings are editable only while the alarm is off.
                		enableControls(!switchStatus);
                        Log.e ("mahc","==========Received broadcast on Cancel.....");
                    }
                }, new IntentFilter(Speak.ACTION_BROADCAST)
        );
        
        //============================Event Handlers========================================================

		txtTimeString.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(TIME_DIALOG_ID);				
			}
		});
		
		interval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// startAlarm parses this text back into minutes, so it must stay a bare number with
				// spaces.
				txtIntervalBig.setText(" " + 
					mapping[progress/10] + " ");	// auto-update the text				
			}
		});

		mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Checking the stored status stops setChecked calls from onStart or the broadcast
		    	// receiver from starting or cancelling the alarm a second time.
		    	status = ((MyApplication) MainActivity.this.getApplication()).getStatus();
		        if (isChecked) {
		            if (!status){
		                startAlarm();
		                enableControls(false);
		            }
		        } else {
		        	if (status){
		        		cancel();
		        		enableControls(true);
		        	}
		        }
		    }
		});
		
		tillStopToggle = (CheckBox) findViewById(R.id.tillStopButton);
		tillStopToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    }
		});
        
	}

	@Override
	public void onStart() {
		super.onStart();
		
		boolean status = ((MyApplication) this.getApplication()).getStatus();
		boolean auto_stop = ((MyApplication) this.getApplication()).autoStop;
		int interval_global = ((MyApplication) this.getApplication()).getInterval();
		mySwitch = (Switch) findViewById(R.id.switch1);
		tillStopToggle = (CheckBox) findViewById(R.id.tillStopButton);
		// This fires the switch listener; its status check keeps it from acting.
		mySwitch.setChecked(status);
		tillStopToggle.setChecked(auto_stop);
		txtIntervalBig.setText(" " + interval_global + " ");
		// Reverses the progress-to-minutes mapping: 5 minutes is index 3, (4*100)/11 = 36, and
		// 36/10 = 3 gives 5 again. For 1 minute, 100/11 = 9 gives index 0.
		interval.setProgress(((Arrays.binarySearch(mapping,interval_global) + 1 )*100)/mapping.length);	// auto-update the progress bar
		statusText.setText(((MyApplication) this.getApplication()).statusText);
		if (!((MyApplication) this.getApplication()).autoStop){
			Calendar c = Calendar.getInstance();
			updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			updateGlobalStopTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		}
		else
			updateTime(((MyApplication) this.getApplication()).hrStop, ((MyApplication) this.getApplication()).minStop);

        enableControls(!status);
        Log.e ("mahc","=========== I am in OnStart");
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
		super.onDestroy();
	}
	
	
	/**
	 * Encodes a date as year*1000 + day of year; day 45 of year Y gives Y*1000+45. A stop time
	 * earlier than now falls on the next day; the same minute counts as today.
	 */
	public int getDay (int hr1, int min1){
		Calendar current_time = Calendar.getInstance();
		int currentHour = current_time.get(Calendar.HOUR_OF_DAY);
		int currentMin = current_time.get(Calendar.MINUTE);
		int currentDay = current_time.get(Calendar.DAY_OF_YEAR);
		int currentYear = current_time.get(Calendar.YEAR);
		// The next day by the calendar, so that on 31 December it is day 1 of the next year.
		Calendar next_day = (Calendar) current_time.clone();
		next_day.add(Calendar.DAY_OF_YEAR, 1);
		int nextDay = next_day.get(Calendar.YEAR) * 1000 + next_day.get(Calendar.DAY_OF_YEAR);
		
		if (hr1 < currentHour){
			return nextDay;
		}
		else if (hr1 == currentHour){
			if (min1 < currentMin)
				return nextDay;
		}
		return currentYear * 1000 + (currentDay);
	}
	
	/**
	 * The PendingIntent must match the one from startAlarm (same receiver, request code 0) for
	 * AlarmManager to cancel it; extras are ignored when matching.
	 */
	public void cancel() {
		// Cancel alarms
		Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		Toast.makeText(MainActivity.this, "Alarm Canceled",Toast.LENGTH_SHORT).show();

		// Update display
		statusText.setText("Start New Alarm");		
		
		// Cancel notification
		notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 is the id that startAlarm posts the notification under.
		notificationManager.cancel(0);
		
		// Update global variables
		((MyApplication) this.getApplication()).setStatus(false);
		((MyApplication) this.getApplication()).statusText = "Set New Alarm!";
		((MyApplication) this.getApplication()).autoStop = false;
		
		// Stop any running alarms
		stopService(new Intent(this, Speak.class));
	}

	
	/**
	 * Enables the settings controls when true and disables them when false; callers pass !running.
	 */
	public void enableControls(boolean enabled){
    	interval.setEnabled(enabled);
    	tillStopToggle.setEnabled(enabled);
    	txtTimeString.setEnabled(enabled);
    }
		
	public void updateGlobalStopTime(int h, int m){
		((MyApplication) this.getApplication()).hrStop = h;
		((MyApplication) this.getApplication()).minStop = m;
	}
    
	  /**
	   * Schedules a repeating broadcast that starts now and repeats at the chosen interval, then
	   * posts an ongoing notification and records the state in MyApplication.
	   */
	  public void startAlarm() {
		  AlarmManager manager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		  boolean autoStop = tillStopToggle.isChecked();
		  // Interval read from the displayed text: " 5 " gives 5 * 60000 = 300000 ms. Text that is
		  // not a number throws NumberFormatException.
		  int gap_milli = Integer.parseInt(String.valueOf(txtIntervalBig.getText()).trim()) * TO_MILLI_SEC;
		  
		  Calendar calendar = Calendar.getInstance();
		  calendar.setTimeInMillis(System.currentTimeMillis());
		  String stringStartTime = df.format(calendar.getTime());
		  String stringEndTime;
		  
		  Intent alarmIntent = new Intent(this, AlarmReceiver.class);
		  // Extras go as strings because Speak reads them with Integer.parseInt; stopValid must
		  // always be set.
		  if (autoStop == false){
			  alarmIntent.putExtra("stopValid",Integer.toString(0));
			  stringEndTime = "Till You Stop, ";
		  }
		  else{
			  alarmIntent.putExtra("stopValid",Integer.toString(1));
			  alarmIntent.putExtra("hrStop",Integer.toString(((MyApplication) this.getApplication()).hrStop));
			  alarmIntent.putExtra("minStop",Integer.toString(((MyApplication) this.getApplication()).minStop));
			  // Uses the same year*1000 + day encoding that Speak compares against.
			  alarmIntent.putExtra("dayStop",Integer.toString(getDay(((MyApplication) this.getApplication()).hrStop, ((MyApplication) this.getApplication()).minStop)));
		      // Raw "9:5" is parsed as 24-hour time and re-rendered as "9:05 AM"; on a parse
		      // failure the raw text stays.
		      stringEndTime = ((MyApplication) this.getApplication()).hrStop + ":" + ((MyApplication) this.getApplication()).minStop;
		      try {
				Date dateObj = new SimpleDateFormat("H:mm").parse(stringEndTime);
				stringEndTime = df.format(dateObj);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		  }

		  // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of any existing matching
		  // intent; cancel and CancelAlarm depend on this same identity.
		  this.pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		  // The first trigger is the current time, so the first announcement comes right away.
		  manager.setRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), gap_milli, pendingIntent);
		  
	      statusString = stringStartTime + " to " + stringEndTime + " Every " + Integer.toString(gap_milli/TO_MILLI_SEC) + " mins ";
		  
		  Intent intent = new Intent(this, MainActivity.class);  
	      PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
	      Notification n  = new Notification.Builder(this)
	      .setContentTitle("Time Reminder - Running")
	      .setContentText(statusString)
	      .setSmallIcon(R.drawable.clock_icon)
	      .setContentIntent(pIntent)
	      .setAutoCancel(true).build();
	      // Assigning replaces every flag the builder set, auto-cancel included, leaving only
	      // ongoing; the notification stays until cancel(0).
	      n.flags = Notification.FLAG_ONGOING_EVENT;
	      
	      notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	      notificationManager.notify(0, n);
			
		  ((MyApplication) this.getApplication()).interval = gap_milli/TO_MILLI_SEC;
		  ((MyApplication) this.getApplication()).setStatus(true);
		  ((MyApplication) this.getApplication()).statusText = statusString;
		  ((MyApplication) this.getApplication()).autoStop = autoStop;
		  
		  Log.e ("mahc","==========Start: " + statusString);
	      statusText.setText(statusString);
	  }
	 
	  /**
	   * Converts 24-hour to 12-hour text: 0 gives 12 AM, 12 gives 12 PM, 21 with 5 minutes gives
	   * "9:05 PM".
	   */
	  private void updateTime(int hours, int mins) {
	         
	        String timeSet = "";
	        if (hours > 12) {
	            hours -= 12;
	            timeSet = "PM";
	        } else if (hours == 0) {
	            hours += 12;
	            timeSet = "AM";
	        } else if (hours == 12) {
	            timeSet = "PM";
	        } else {
	            timeSet = "AM";
	        }
	         
	        String minutes = "";
	        if (mins < 10) {
	            minutes = "0" + mins;
	        } else {
	            minutes = String.valueOf(mins);
	        }
	         
	        String aTime = hours + ":" + minutes + " " + timeSet;        
	        
	        txtTimeString.setText(aTime);
	    }
	   
	    /**
	     * The dialog opens at the stored stop time in 12-hour mode. Managed dialogs are created
	     * once per activity and reused afterwards; unknown ids return null.
	     */
	    @Override
	    protected Dialog onCreateDialog(int id) {
	        Dialog dialog=null;
	        switch(id)
	        {
	          case TIME_DIALOG_ID:
	             dialog=new TimePickerDialog(this,
	             timePickerListener, ((MyApplication) this.getApplication()).hrStop, ((MyApplication) this.getApplication()).minStop, false);
	          break;
	        }
	        return dialog;
	    }
}
