/*
 * A timer task whose volatile pending flag clears when the timer runs it.
 */
import java.util.TimerTask;

//TimeoutTask class
class TimeoutTask extends TimerTask
{
	public volatile boolean pending;
    
    public TimeoutTask()
    {
        pending = true;
    }
    
    public void run()
    {
        pending = false;
    }
}
