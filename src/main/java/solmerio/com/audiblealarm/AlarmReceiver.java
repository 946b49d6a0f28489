package solmerio.com.audiblealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e ("mahc","============= Broadcast OnReceiver....");
		Log.e ("mahc","==========Extras in Reciver....."+intent.getStringExtra("hrStop"));
		
		// Forwards every extra (stopValid, hrStop, minStop, dayStop) so Speak can decide whether
		// to auto-stop.
		Intent speakIntent = new Intent(context, Speak.class);
		speakIntent.putExtras(intent);
		context.startService(speakIntent);
	}
}
