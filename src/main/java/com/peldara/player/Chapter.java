/*
 * Holds one chapter's heading, title, sequence number and duration; the string setters ignore
 * empty input and keep the previous value.
 */
package com.peldara.player;

public class Chapter
{
	private String mHeading = null;
	private String mTitle = null;
	private long mSequence = 0;
	private long mDuration = 0;
	
	public Chapter()
	{
	}

	public void release()
	{
		mHeading = null;
		mTitle = null;
	}

	public String getHeading()
	{
		return mHeading;
	}
	
	/**
	 * A null heading throws inside the try and is reported through Trap.display, leaving the
	 * stored heading unchanged.
	 */
	public void setHeading( String heading )
	{
		try
		{
			if ( !heading.equals( "" ))
				mHeading = heading;
		}
		catch ( Exception e )
		{
			Trap.display( 811, e );
		}		
	}

	public String getTitle()
	{
		return mTitle;
	}
	
	public void setTitle( String title )
	{
		try
		{
			if ( !title.equals( "" ))
				mTitle = title;
		}
		catch ( Exception e )
		{
			Trap.display( 812, e );
		}		
	}

	public long getSequence()
	{
		return mSequence;
	}
	
	public void setSequence( long sequence )
	{
		mSequence = sequence;
	}

	public long getDuration()
	{
		return mDuration;
	}
	
	public void setDuration( long duration )
	{
		mDuration = duration;
	}
}
