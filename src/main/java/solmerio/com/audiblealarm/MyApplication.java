package solmerio.com.audiblealarm;

import android.app.Application;

/**
 * Process-wide alarm state shared by MainActivity and Speak; it is kept only in memory, so it is
 * lost with the process.
 */
public class MyApplication extends Application {
	
	public boolean status;
	public boolean autoStop;
	public int interval;
	public String statusText;
	public int hrStop, minStop;
	
	public MyApplication(){
		status = false;
		autoStop = false;
		interval = 1;
		statusText = "Set and Start!";
	}

	public boolean getStatus() {
		return status;
	}

    public void setStatus(boolean status) {
      this.status = status;
    }
    
    public int getInterval() {
		return interval;
	}

    public void setInterval(int interval) {
      this.interval = interval;
    }   

}
