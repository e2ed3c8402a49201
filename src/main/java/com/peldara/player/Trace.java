package com.peldara.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;

import java.util.ArrayList;

/**
 * Static, in-memory buffer of time-stamped trace lines that sendEmail can send. Each logN method
 * adds to it only while tracing is enabled and its BuildOptions switch is on.
 */
public class Trace
{
	// Application trace data
	private final static String RECIPIENT = "support@audioplayer.example";
	private final static String SUBJECT_LINE = "Ambling BookPlayer TRACE REPORT";

	// General static members
	private static ArrayList<String> mTraceLog = null;
	private static Time mTime = null;
	
	private static boolean sEnabled = false;


	public static boolean isEnabled()
	{
		return sEnabled;
	} // end isEnabled (m)
	
	
	public static void initialize(Application application)
    {
		mTraceLog = new ArrayList<String>();
		mTime = new Time();

		// Enabled is set only after the buffer and clock exist, so log calls made before
		// initialize do nothing.
		sEnabled = true;
        Preferences.setDebugTraceEnabled(application, true);

		return;
    } // end initialize (m)

    
    public static void release(Application application)
    {
		// Must follow initialize, because the buffer is used without a null check.
		mTraceLog.clear();
		mTraceLog = null;
		
		mTime = null;
		
		sEnabled = false;
        Preferences.setDebugTraceEnabled(application, false);

		return;
    } // end release (m)


    public static void logGeneral(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTraceEnabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			// Lines look like "14:03:07 Tag: message" with CRLF. %T gives HH:MM:SS.
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if

		return;
    } // end logGeneral (m)


    /**
     * Logs the data to the central trace, and logs to the device system log in debug builds.
     */
    public static void log1(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace1Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if
		
		// Write trace to debug console
        if (BuildOptions.isDebugBuild())
		    Log.d(tag, message);

		return;
    } // end log1 (m)
    

    /**
     * Logs to the central trace only when trace 2 is enabled in BuildOptions
     */
    public static void log2(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace2Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if
		
		return;
    } // end log2 (m)


    /**
     * Logs to the central trace only when trace 3 is enabled in BuildOptions
     */
    public static void log3(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace3Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if
		
		return;
    } // end log3 (m)


    /**
     * Logs the data to the central trace only when trace 4 is enabled in BuildOptions
     */
    public static void log4(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace4Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if

		return;
    } // end log4 (m)


    public static void log5(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace5Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			// The delta is measured from the previous log5 entry. For example, entries at 1000 and
			// 1250 ms print "(250ms)". The first entry has no delta because mLastMilliseconds
			// starts at 0, and release does not reset it.
			long nowInMilliseconds = mTime.toMillis(true);
			String delta = " ";
			
			if (mLastMilliseconds != 0) 
			{
				long deltaInMilliseconds = nowInMilliseconds - mLastMilliseconds;
				delta = " (" + deltaInMilliseconds + "ms) ";
			} // end if
			mLastMilliseconds = nowInMilliseconds;
			
			mTraceLog.add(mTime.format("%T ") + nowInMilliseconds + delta + tag + ": " + message + "\r\n");
		} // end if

		return;
    } // end log5 (m)

    
    public static void log6(String tag, String message)
    {
		if (sEnabled && BuildOptions.debugTrace6Enabled())
		{
			// Add time-stamped trace entry
			mTime.setToNow();
			mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
		} // end if
		
		return;
    } // end log6 (m)

    
    public static void log13(String tag, String message)
    {
		// Records when either trace switch 1 or 3 is on.
		if (sEnabled)
        {
			if (sEnabled && (BuildOptions.debugTrace1Enabled() || BuildOptions.debugTrace3Enabled()))
			{
				// Add time-stamped trace entry
				mTime.setToNow();
				mTraceLog.add(mTime.format("%T ") + tag + ": " + message + "\r\n");
			} // end if
        } // end if
		
		return;
    } // end log13 (m)

    
    public static void sendEmail(Context context) 
    {
    	try
    	{
			// An empty buffer sends nothing and opens no chooser. If tracing was never
			// initialized, the failure is reported through Trap.
			if (mTraceLog.size() != 0) 
			{
	        	Intent i = new Intent(Intent.ACTION_SEND);
	
	        	String recipient = RECIPIENT;
	    		String emailText = "Ambling BookPlayer trace history\r\n";
	        	
	        	i.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
	        	// Drains the buffer oldest first. Each entry already ends in CRLF.
	        	while (mTraceLog.size() > 0) 
	        	{
	        		String data = mTraceLog.remove(0);
		        	emailText += data;
	        	} // end while (for)
	        	i.putExtra(Intent.EXTRA_SUBJECT, SUBJECT_LINE);
        	i.putExtra(Intent.EXTRA_TEXT, emailText);
	        	// message/rfc822 limits the chooser to email apps.
	        	i.setType("message/rfc822");

	        	context.startActivity(Intent.createChooser(i, "Select Email client to send BookPlayer trace"));

	        	// Clear the history
	        	mTraceLog.clear();
			} // end if
    	}
	    catch (Exception e) 
	    {
	    	Trap.display(1051, e);
	    }

    	return;
    } // end sendEmail (m)

    
    // Static members
    private static long mLastMilliseconds = 0;

} // end class
