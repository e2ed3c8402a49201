/*
 * Wraps one library item's row view and caches its child views, looking each one up with
 * findViewById only when its getter finds the cached field still null. Every getter follows the
 * same pattern: check the cached field, look the view up from mViewBase if needed, then return it.
 * Any exception goes to Trap.display with that getter's code, and the getter then returns null.
 * release clears every cached child and the attached LibraryItem but keeps mViewBase, so later
 * getter calls simply look the children up again. The LibraryItem slot is a plain holder filled by
 * setLibraryItem.
 */
package com.peldara.player;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;

/**
 * LibraryItemViewWrapper is used to efficiently store
 * view childs defined in a library item's view. Storing
 * view childs in a variable ensures that the findViewById()
 * method will only be called once; if called more than once,
 * the resulting performance will be degraded.
 *
 */
public class LibraryItemViewWrapper
{
  // The wrapped view
  View		mViewBase;

  // Wrapped views
  ImageView	mImage						= null;
  /**
   * Each child field starts null and is filled by its getter on first use; a null field means
   * either not yet looked up or not found in the row layout.
   */
  TextView	mSeriesSequenceTextView		= null;
  TextView	mNameTextView				= null;
  TextView	mAuthorTextView				= null;
  TextView	mNarratorTextView			= null;
  LinearLayout	mBookDurationLayout		= null;
  TextView		mBookDurationTimeTextView		= null;
  TextView		mBookDurationTimeLabelTextView	= null;
  TextView	mPercentCompleteTextView	= null;
  TextView	mTimePlayedOrAddedLabelTextView	= null;
  TextView	mTimePlayedOrAddedTextView	= null;
  ImageButton	mDownloadImageButton	= null;

  // Library item object
  LibraryItem	mLibraryItem		= null;


  /**
   * Only stores the row view; no lookups happen here. With a null base every getter throws inside
   * its try block, reports to Trap.display and returns null.
   */
  public LibraryItemViewWrapper (View base)
  {
    mViewBase	= base;
  }


  /**
   * Drops the cached children and the item while mViewBase stays set, so calling a getter
   * afterwards repeats the findViewById lookup instead of failing.
   */
  public void release ()
  {
    try
    {
      mImage						= null;
      mSeriesSequenceTextView		= null;
      mNameTextView					= null;
      mAuthorTextView				= null;
      mNarratorTextView				= null;
      mBookDurationLayout			= null;
      mBookDurationTimeTextView		= null;
      mPercentCompleteTextView		= null;
      mBookDurationTimeLabelTextView = null;
      mTimePlayedOrAddedLabelTextView = null;
      mTimePlayedOrAddedTextView	= null;
      mDownloadImageButton			= null;
      mLibraryItem					= null;
    }
    catch (Exception e)
    {
      Trap.display (584, e);
    }
  }


  /**
   * Returns the cached cover image, fetching it from the row on the first call; later calls with
   * the field already set do no lookup.
   */
  public ImageView getCoverImageView ()
  {
    ImageView cover		= null;


    try
    {
      // If findViewById returned null because the id is absent, the field stays null and the
      // lookup is repeated on every call.
      if (mImage == null)
      {
        // If a view with this id is not an ImageView, the cast throws ClassCastException; the
        // catch reports it and the method returns null.
        mImage	= (ImageView) mViewBase.findViewById (R.id.image_view);
      }

      cover	= mImage;
    }
    catch (Exception e)
    {
      Trap.display (562, e);
    }

    return cover;
  }


  public TextView getSeriesSequenceTextView ()
  {
    TextView textView		= null;


    try
    {
      if (mSeriesSequenceTextView == null)
      {
        mSeriesSequenceTextView	= (TextView) mViewBase.findViewById (R.id.series_sequence);
      }

      textView	= mSeriesSequenceTextView;
    }
    catch (Exception e)
    {
      Trap.display (585, e);
    }

    return textView;
  }


  public TextView getNameTextView ()
  {
    TextView textView		= null;


    try
    {
      if (mNameTextView == null)
      {
        // Name, author and narrator all use ids prefixed by_series_; if the row layout lacks them,
        // these getters keep returning null.
        mNameTextView	= (TextView) mViewBase.findViewById (R.id.by_series_book_name);
      }

      textView	= mNameTextView;
    }
    catch (Exception e)
    {
      Trap.display (586, e);
    }

    return textView;
  }


  public TextView getAuthorTextView ()
  {
    TextView textView		= null;


    try
    {
      if (mAuthorTextView == null)
      {
        mAuthorTextView	= (TextView) mViewBase.findViewById (R.id.by_series_author_name);
      }

      textView	= mAuthorTextView;
    }
    catch (Exception e)
    {
      Trap.display (587, e);
    }

    return textView;
  }


  public TextView getNarratorTextView ()
  {
    TextView textView		= null;


    try
    {
      if (mNarratorTextView == null)
      {
        mNarratorTextView	= (TextView) mViewBase.findViewById (R.id.by_series_narrator_name);
      }

      textView	= mNarratorTextView;
    }
    catch (Exception e)
    {
      Trap.display (1064, e);
    }

    return textView;
  }


  public LinearLayout getBookDurationLayout ()
  {
    LinearLayout bookDurationLayout;


    bookDurationLayout	= null;


    try
    {
      if (mBookDurationLayout == null)
      {
        mBookDurationLayout	= (LinearLayout) mViewBase.findViewById (R.id.book_duration_layout);
      }

      bookDurationLayout	= mBookDurationLayout;
    }
    catch (Exception e)
    {
      // Trap code 1070 is shared by this getter and the duration time, duration label and percent
      // complete getters, so a report with that code can come from any of the four.
      Trap.display (1070, e);
    }

    return bookDurationLayout;
  }


  public TextView getBookDurationTimeTextView ()
  {
    TextView bookDurationTimeTextView;


    bookDurationTimeTextView	= null;


    try
    {
      if (mBookDurationTimeTextView == null)
      {
        mBookDurationTimeTextView	= (TextView) mViewBase.findViewById (R.id.book_duration_time);
      }

      bookDurationTimeTextView	= mBookDurationTimeTextView;
    }
    catch (Exception e)
    {
      Trap.display (1070, e);
    }

    return bookDurationTimeTextView;
  }


  public TextView getBookDurationTimeLabelTextView ()
  {
    TextView bookDurationTimeLabelTextView;


    bookDurationTimeLabelTextView	= null;


    try
    {
      if (mBookDurationTimeLabelTextView == null)
      {
        mBookDurationTimeLabelTextView	= (TextView) mViewBase.findViewById (R.id.book_duration_time_label);
      }

      bookDurationTimeLabelTextView	= mBookDurationTimeLabelTextView;
    }
    catch (Exception e)
    {
      Trap.display (1070, e);
    }

    return bookDurationTimeLabelTextView;
  }


  public TextView getPercentCompleteTextView ()
  {
    TextView percentCompleteTextView;


    percentCompleteTextView		= null;


    try
    {
      if (mPercentCompleteTextView == null)
      {
        mPercentCompleteTextView	= (TextView) mViewBase.findViewById (R.id.percent_complete);
      }

      percentCompleteTextView		= mPercentCompleteTextView;
    }
    catch (Exception e)
    {
      Trap.display (1070, e);
    }

    return percentCompleteTextView;
  }


  public TextView getTimePlayedOrAddedLabelTextView ()
  {
    TextView timePlayedOrAddedLabelTextView;


    timePlayedOrAddedLabelTextView	= null;


    try
    {
      if (mTimePlayedOrAddedLabelTextView == null)
      {
        mTimePlayedOrAddedLabelTextView	= (TextView) mViewBase.findViewById (R.id.time_played_or_added_label);
      }

      timePlayedOrAddedLabelTextView	= mTimePlayedOrAddedLabelTextView;
    }
    catch (Exception e)
    {
      Trap.display (784, e);
    }

    return timePlayedOrAddedLabelTextView;
  }


  public TextView getTimePlayedOrAddedTextView ()
  {
    TextView timePlayedOrAddedTextView;


    timePlayedOrAddedTextView	= null;


    try
    {
      if (mTimePlayedOrAddedTextView == null)
      {
        mTimePlayedOrAddedTextView	= (TextView) mViewBase.findViewById (R.id.time_played_or_added);
      }

      timePlayedOrAddedTextView	= mTimePlayedOrAddedTextView;
    }
    catch (Exception e)
    {
      Trap.display (1063, e);
    }

    return timePlayedOrAddedTextView;
  }


  public ImageButton getDownloadImageButton ()
  {
    ImageButton downloadImageButton;


    downloadImageButton		= null;


    try
    {
      if (mDownloadImageButton == null)
      {
        // The result is cast to ImageButton, so download_button must name an ImageButton or a
        // subclass in the row layout for a non-null result.
        mDownloadImageButton	= (ImageButton) mViewBase.findViewById (R.id.download_button);
      }

      downloadImageButton		= mDownloadImageButton;
    }
    catch (Exception e)
    {
      Trap.display (1071, e);
    }

    return downloadImageButton;
  }


  public LibraryItem getLibraryItem ()
  {
    // Returns the item last passed to setLibraryItem, or null before any set and after release.
    return mLibraryItem;
  }

  public void setLibraryItem (LibraryItem libraryItem)
  {
    // Stores the reference as given; release sets it back to null.
    mLibraryItem	= libraryItem;
  }
}
