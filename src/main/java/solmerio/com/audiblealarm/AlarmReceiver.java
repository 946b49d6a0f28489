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
		Intent service1 = new Intent(context, Speak.class);
		service1.putExtras(intent);
		context.startService(service1);
	}
}
