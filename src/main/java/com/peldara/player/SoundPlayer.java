/*
 * Plays one raw sound resource at a set volume, looping or not, on a new MediaPlayer built by each
 * startPlaying call. The constructor only stores the settings; createMediaPlayer builds and
 * configures the player. Either stopPlaying or the completion listener releases the player and
 * nulls mMediaPlayer, the one field shared by all methods to track the live player. Call release
 * last, since it stops playback and clears the context that createMediaPlayer needs.
 */
package com.peldara.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundPlayer 
{
	private static final String TAG = "SoundPlayer";

	private MediaPlayer mMediaPlayer = null;
	private Context mContext = null;
	private int mResourceId = -1;
	private float mVolume = 0.5f;
	private boolean mLoop = false;


	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		public void onPrepared(MediaPlayer mediaPlayer)
		{
			try
			{
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "OnPreparedListener for resourceId " + mResourceId + " on " + mediaPlayer);
			}
	        catch (Exception e)
	        {
	        	Trap.display(746, e);
	        }

		    return;
		} // end onPrepared (m)
	}; // end mOnPreparedListener (l)

	
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() 
	{
		public void onCompletion(MediaPlayer mediaPlayer) 
		{
			try
			{
				if (BuildOptions.isDebugBuild())
					Log.v(TAG, "OnCompletionListener for resourceId " + mResourceId + " on " + mediaPlayer);

				mediaPlayer.release();

				// The field is cleared only when the finished player is still the current one; if
				// startPlaying has since replaced it, the newer player must stay referenced.
				if (mediaPlayer == mMediaPlayer)
					mMediaPlayer = null;
				else if (BuildOptions.isDebugBuild())
					Log.w(TAG, "Could not null resourceId " + mResourceId + " on " + mediaPlayer);
			}
	        catch (Exception e)
	        {
	        	Trap.display(747, e);
	        }

			return;
		} // end onCompletion (m)
    }; // end mOnCompletionListener (l)


	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener()
	{
		public boolean onError(MediaPlayer mediaPlayer, int argWhat, int argExtra)
		{
			// Returning false marks the error as unhandled, so MediaPlayer then calls the
			// completion listener, which releases the player.
			boolean handleIt = false;
			
			try
			{
				if (BuildOptions.isDebugBuild())
					Log.e(TAG, "OnErrorListener for resourceId " + mResourceId + " on " + mediaPlayer);
			}
	        catch (Exception e)
	        {
	        	Trap.display(748, e);
	        }

			return handleIt;
		} // end onError (m)
	}; // end mOnErrorListener (l)

    
	public SoundPlayer(Context context, int rawResourceId, float volume, boolean loop) 
    {
		try
		{
	        mContext = context;
	        mResourceId = rawResourceId;
	        mVolume = volume;
	        mLoop = loop;

			if (BuildOptions.isDebugBuild())
				Log.i(TAG, "New SoundPlayer for resourceId " + rawResourceId);
		}
	    catch (Exception e) 
	    {
	        Trap.display(742, e);
	    }

	    return;
	} // end SoundPlayer (c)


	public void release()
	{
		try
		{
			stopPlaying();
			mContext = null;
			mMediaPlayer = null;
			mOnPreparedListener = null;
			mOnCompletionListener = null;
			mOnErrorListener = null;
		}
	    catch (Exception e) 
	    {
	        Trap.display(743, e);
	    }

	    return;
	} // end release (m)

	 
	public void startPlaying() 
	{
	    try
	    {
			// Any earlier player is stopped and released first, so each call plays the sound from
			// its start on a new player.
			if (mMediaPlayer != null)
				stopPlaying();

    		createMediaPlayer();

		    mMediaPlayer.start();
		}
	    catch (Exception e) 
	    {
	        Trap.display(744, e);
	    }

	    return;
	} // end startPlaying (m)


	public void stopPlaying() 
	{
	    try
	    {
		    if (mMediaPlayer != null) 
		    {
		        // stop is called only on a player that is playing; a finished or never-started one
		        // goes straight to release.
		        if (mMediaPlayer.isPlaying()) 
		            mMediaPlayer.stop();
		        
	            Log.w(TAG, "Stop did release for resourceId " + mResourceId + " on " + mMediaPlayer);
	            mMediaPlayer.release();

	            // A null field means no live player, so a later stopPlaying does nothing and
	            // startPlaying skips straight to creating a new one.
	            mMediaPlayer = null;
		    } // end if
		}
	    catch (Exception e) 
	    {
	        Trap.display(765, e);
	    }

		return;
	} // end stopPlaying (m)


	private void createMediaPlayer() 
	{
	    try
	    {
	        // MediaPlayer.create returns a player that is already prepared, or null; on null the
	        // next call throws, Trap reports 830, and the start call in startPlaying then fails
	        // and reports 744.
	        mMediaPlayer = MediaPlayer.create(mContext, mResourceId);
	        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
	        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
	        mMediaPlayer.setOnErrorListener(mOnErrorListener);
	        mMediaPlayer.setVolume(mVolume, mVolume);
	        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	        // With looping on, playback never completes, so the player lives until stopPlaying or
	        // release.
	        mMediaPlayer.setLooping(mLoop);

			if (BuildOptions.isDebugBuild())
				Log.d("SoundPlayer", "Create for resourceId " + mResourceId + " " + mMediaPlayer);
		}
	    catch (Exception e) 
	    {
	        Trap.display(830, e);
	    }

	    return;
    } // end createMediaPlayer (m)

 } // end class
