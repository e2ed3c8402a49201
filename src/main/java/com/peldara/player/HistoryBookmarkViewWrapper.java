/*
 * Holds one list row view and finds its three history TextViews lazily. Each view is cached after
 * its first lookup, so binding a reused row does not search the layout again. When findViewById
 * returns null, the field stays null and the lookup is tried again on the next call. If the lookup
 * throws, the getter returns null.
 */
package com.peldara.player;

import android.view.View;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

public class HistoryBookmarkViewWrapper
{
	/**
	 * The root view of the row, searched by each getter.
	 */
	View mViewBase;
	TextView mHistoryPositionTextView = null;
	TextView mHistoryFirstActionTextView = null;
	TextView mHistorySecondActionTextView = null;

	public HistoryBookmarkViewWrapper(View viewBase)
	{
		this.mViewBase = viewBase;
	}

	public TextView getHistoryPositionTextView()
	{
		TextView historyPositionTextView = null;

		try
		{
			if (mHistoryPositionTextView == null)
			{
				mHistoryPositionTextView = (TextView) mViewBase.findViewById(R.id.history_position);
			}
			historyPositionTextView = mHistoryPositionTextView;
		}
		catch (Exception exception)
		{
			Trap.display(574, exception);
		}
		return historyPositionTextView;
	}

	public TextView getHistoryFirstActionTextView()
	{
		TextView historyFirstActionTextView = null;

		try
		{
			if (mHistoryFirstActionTextView == null)
			{
				mHistoryFirstActionTextView = (TextView) mViewBase.findViewById(R.id.history_first_action);
			}
			historyFirstActionTextView = mHistoryFirstActionTextView;
		}
		catch (Exception exception)
		{
			Trap.display(598, exception);
		}
		return historyFirstActionTextView;
	}

	public TextView getHistorySecondActionTextView()
	{
		TextView historySecondActionTextView = null;

		try
		{
			if (mHistorySecondActionTextView == null)
			{
				mHistorySecondActionTextView = (TextView) mViewBase.findViewById(R.id.history_second_action);
			}
			historySecondActionTextView = mHistorySecondActionTextView;
		}
		catch (Exception exception)
		{
			Trap.display(599, exception);
		}
		return historySecondActionTextView;
	}
}
