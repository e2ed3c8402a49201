package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * The app's error screen. display logs the error and, once a context is known, opens this activity
 * with the error's code and message. display never throws and may be called from any thread.
 */
public class Trap extends Activity
{
	public static final String TAG = "Trap";

	// The application context, kept for objects that have none of their own.
	private static Context sContext = null;

	public static void initializeContext(Context context)
	{
		sContext = context.getApplicationContext();
	}

	public static void display(int code, Throwable throwable)
	{
		display(code, throwable, null);
	}

	public static void display(int code, String message)
	{
		display(code, null, message);
	}

	public static void display(int code, Throwable throwable, String message)
	{
		try
		{
			String text = (message == null ? "" : message) + (message == null || throwable == null ? "" : ": ")
				+ (throwable == null ? "" : throwable.toString());
			Log.e(TAG, "Error " + code + ": " + text, throwable);

			if (sContext != null)
			{
				Intent intent = new Intent(sContext, Trap.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Extra.TRAP_CODE, code);
				intent.putExtra(Extra.TRAP_MESSAGE, text);
				sContext.startActivity(intent);
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Error " + code + " could not be shown", t);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trap);

		Intent startIntent = getIntent();
		((TextView) findViewById(R.id.trap_code)).setText(String.valueOf(startIntent.getIntExtra(Extra.TRAP_CODE, 0)));
		((TextView) findViewById(R.id.trap_message)).setText(startIntent.getStringExtra(Extra.TRAP_MESSAGE));

		((Button) findViewById(R.id.trap_ok_button)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
