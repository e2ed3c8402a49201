package com.peldara.player;

import android.text.format.Time;

import java.util.Comparator;

/**
 * Reads the sort preference on every compare, so it must not change while a sort is running.
 * Preference 1 orders by last play and 3 by time added, newest first. All other preferences use
 * only sequence, then name.
 */
public class LibraryItemComparator implements Comparator<LibraryItem>
{
	public LibraryItemComparator()
	{
	}

	@Override
	public int compare(LibraryItem seriesItem1, LibraryItem seriesItem2)
	{
		int answer = 0;
		
		try
		{
			int sortPreference = Preferences.getLibrarySortPreference();
			
			// Check if playback time needs to be compared (most recent first)
			if (sortPreference == 1)
			{
				// Time.compare throws on a null time. The exception is reported and 0 is returned,
				// so such items compare as equal.
				answer = -Time.compare(seriesItem1.getLastPlayTime(), seriesItem2.getLastPlayTime());
			}
			// Check if date added time needs to be compared (most recent first)
			else if (sortPreference == 3)
			{
				answer = -Time.compare(seriesItem1.getBookAddedTime(), seriesItem2.getBookAddedTime());
			}

			// If time isn't being compared or the items have the same timestamp, compare sequence and names.
			if (answer == 0)
			{
				int sequence1 = seriesItem1.getSequence();
				int sequence2 = seriesItem2.getSequence(); 
				if (sequence1 == sequence2)
				{
					// Same sequence -- compare the names ignoring case.
					answer = seriesItem1.getNameWithoutLeadingThe().compareToIgnoreCase(seriesItem2.getNameWithoutLeadingThe());
					if (answer == 0)
					{
						// The names differ only in case (if at all) -- compare them case-sensitively.
						answer = seriesItem1.getNameWithoutLeadingThe().compareTo(seriesItem2.getNameWithoutLeadingThe());
					}
				}
				else
				{
					// Compares rather than subtracts; Integer.MIN_VALUE minus 1 would overflow and
					// flip the order.
					if (sequence1 < sequence2)
					{
						answer = -1;
					}
					else // sequence1 > sequence2
					{
						answer = 1;
					}
				}
			}
		}
		catch (Exception exception)
		{
			Trap.display(583, exception);
		}
		
		return answer;
	}
}
