package solmerio.com.audiblealarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Runs on every alarm tick: applies the auto-stop rule, then plays a tone and speaks the time.
 */
public class Speak extends Service {
	
	/**
	 * Local broadcast action that MainActivity listens for to update its UI.
	 */
	public static final String ACTION_BROADCAST = Speak.class.getName()+ "LocationBroadcast";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_STATUS_TEXT = "statusText";
	
	
	/**
	 * phoneState starts at 0, which equals CALL_STATE_IDLE, so speaking is allowed until the
	 * listener reports a call.
	 */
	int stopValid,hrStop,minStop,dayStop,interval_global, phoneState;
    NotificationManager notificationManager;
	
	boolean canSpeak = true;
	boolean tone_loaded = false;
	Calendar current_time;
	
	TextToSpeech tts;
	SimpleDateFormat df;
	TelephonyManager telephonyManager;
	PhoneStateListener callStateListener;
	
	private SoundPool soundPool;
   	private int soundID;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e ("mahc","============= Speak.OnCreate....");
		df = new SimpleDateFormat("h:mm");

        this.tts = new TextToSpeech(getBaseContext(), new TextToSpeech.OnInitListener() {
                 
                @Override
                public void onInit(int status) {
                    if(status != TextToSpeech.ERROR){
                    	tts.setLanguage(Locale.UK);
                    }
                }
            });
        
		telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
		callStateListener = new PhoneStateListener() {
		  @Override
		  public void onCallStateChanged(int state,String incomingNumber)
		  {
			  phoneState = state;
		  }
		};
		telephonyManager.listen(callStateListener,PhoneStateListener.LISTEN_CALL_STATE);
	}
	

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart brings no intent; the alarm's next tick brings one.
		if (intent == null)
			return;
		
	    // Kept in a field because the completion listener formats it later; the spoken time is the
	    // tick time, not the time the tone ended.
	    current_time = Calendar.getInstance();
	    int currentHour = current_time.get(Calendar.HOUR_OF_DAY);
		int currentMin = current_time.get(Calendar.MINUTE);
		// Same year*1000 + day encoding as MainActivity.getDay.
		int currentDay = (current_time.get(Calendar.YEAR) * 1000)+ current_time.get(Calendar.DAY_OF_YEAR);
		
		canSpeak = true;
		
		// The extra is required; a missing value makes parseInt throw.
		stopValid = Integer.parseInt(intent.getStringExtra("stopValid"));    
		
		// Check to see if auto-stop option is on
		if (stopValid == 1){
			
			hrStop = Integer.parseInt(intent.getStringExtra("hrStop"));
			minStop = Integer.parseInt(intent.getStringExtra("minStop"));
			dayStop = Integer.parseInt(intent.getStringExtra("dayStop"));
			interval_global = ((MyApplication) this.getApplication()).getInterval();
			
			// Ticks on earlier days always run; a tick on a later day is past the stop time.
			if (dayStop < currentDay){
				canSpeak = false;
				CancelAlarm(getApplicationContext());
			}
			else if (dayStop == currentDay){
				Log.e ("mahc","==========Stop: " + hrStop + ":" + minStop);
				Log.e ("mahc","==========Current: " + currentHour+ ":" + currentMin);
				if (currentHour > hrStop){
					Log.e ("mahc","==========Alarm expired, currentHour>stopHour.....");			
					canSpeak = false;
					CancelAlarm(getApplicationContext());
				}
				else if (currentHour == hrStop){
					Log.e ("mahc","==========Same hour");
					if (currentMin > minStop){
						Log.e ("mahc","==========Alarm Hour same, currentMin>stopMin");
						canSpeak = false;
						CancelAlarm(getApplicationContext());
					}
				}
				
				// check if next trigger is beyond stop time
				if (interval_global + currentMin >= 60){
					currentHour = currentHour + 1;
					currentMin = (interval_global + currentMin)%60;
				}
				else
					currentMin = currentMin + interval_global;
				
				if (canSpeak && currentHour > hrStop){
					Log.e ("mahc","==========Alarm expired, currentHour>stopHour.....");			
					CancelAlarm(getApplicationContext());
				}
				else if (canSpeak && currentHour == hrStop){
					Log.e ("mahc","==========Same hour");
					if (currentMin > minStop){
						Log.e ("mahc","==========Alarm Hour same, currentMin>stopMin");
						CancelAlarm(getApplicationContext());
					}
				}
			}			
		}

		// Speaks only when no call is active and the alarm has not expired.
		if (phoneState == TelephonyManager.CALL_STATE_IDLE && canSpeak){
			// Speech starts after the tone completes so the two don't overlap; QUEUE_FLUSH drops
			// any text not yet spoken.
			final MediaPlayer mp = MediaPlayer.create(this, R.raw.tone);
		    mp.start();
		    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {    
		        @Override
		        public void onCompletion(MediaPlayer mp) {
		        	String date = df.format(current_time.getTime());
		        	String timeToSpeak = "The time is, "+date;
		        	Toast.makeText(Speak.this.getBaseContext(), timeToSpeak, Toast.LENGTH_SHORT).show();
		        	tts.speak(timeToSpeak, TextToSpeech.QUEUE_FLUSH, null);		    
		        	mp.release();
		        }
		    });
		}
	}

	@Override
	public void onDestroy() {
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
	 /**
	  * Matches the PendingIntent from startAlarm, then clears the shared state and the
	  * notification, tells the UI, and stops the service.
	  */
	 public void CancelAlarm(Context context) {
		 Intent alarmIntent = new Intent(context, AlarmReceiver.class);
		 PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		 AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		 alarmManager.cancel(sender);

		 // Update global variables
		((MyApplication) this.getApplication()).setStatus(false);
		((MyApplication) this.getApplication()).statusText = "Set New Alarm!";
		
		//Stop notification
		notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(0);
		
		sendBroadcastMessage();
		stopSelf();
		Toast.makeText(context, "Alarm Stopped", Toast.LENGTH_SHORT).show();
		Log.e ("mahc","==========Alarm Stopped.....");
	 }
	 
	/**
	 * MainActivity, if its receiver is registered, unchecks the switch and shows this text.
	 */
	private void sendBroadcastMessage() {
			Intent intent = new Intent(ACTION_BROADCAST);
			intent.putExtra(EXTRA_STATUS, false);
			intent.putExtra(EXTRA_STATUS_TEXT, "Alarm auto-stopped");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	        Log.e ("mahc","==========sent broadcast on Cancel.....");
	}	
	
	/**
	 * True when both 24-hour values are on the same side of noon; 11 and 12 differ.
	 */
	private boolean isSameMeridian(int hr1, int hr2){
		if (hr1 < 12)
			return (hr2 < 12);
		else
			return (hr2 >= 12);		
	}
	
}
