/*
 * Shows the live state of the shared book download service and lets the user cancel, play or retry
 * from it. onResume registers with the service through an active count and starts a Handler loop
 * that reruns updateDisplay every 800 ms; onPause stops the loop and hands the count back. Each
 * update reads the service fresh from DownloadService.getBookDownloadService(), which may be null,
 * and picks the status text, colour and visible rows from its flags and counters. The three button
 * listeners act on that same service instance. Most methods catch every exception and pass it to
 * Trap.display with a number used by no other handler here.
 */
package com.peldara.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.text.NumberFormat;

public class DownloadManager extends Activity
{
  // Menu IDs
  private static final int EDIT_PREFERENCES_MENU_ID = 1;
  /**
   * The IDs only need to be distinct; every item is added with order 0, so the menu shows them in
   * the order onCreateOptionsMenu adds them (library, about, preferences), not in ID order.
   */
  private static final int AUDIOBOOK_LIBRARY_MENU_ID = 2;
  private static final int ABOUT_MENU_ID = 3;

  /**
   * Static, so one formatter is shared by every instance of this screen; onCreate turns grouping
   * on each time, so in a comma-grouping locale 1234567 is shown as "1,234,567".
   */
  private static NumberFormat sGroupingNumberFormat = NumberFormat.getIntegerInstance();
  /**
   * The view fields are filled by initializeViews and stay null before onCreate; most are set back
   * to null in onDestroy.
   */
  private TextView mDownloaderStatus = null;
  private TextView mRecommendedActionMessage = null;
  private TextView mBookName = null;
  private TextView mErrorMessage = null;
  private ProgressBar mAllFilesProgressBar = null;
  private TextView mFilesProcessed = null;
  private TextView mTotalFiles = null;
  private TextView mFilesRemaining = null;
  private ProgressBar mCurrentFileProgressBar = null;
  private TextView mFileDownloadedSize = null;
  private TextView mFileTotalSize = null;
  private TextView mFileRemainingSize = null;
  private TextView mDownloadSpeed = null;
  private TextView mSuccessCount = null;
  private TextView mResumedCount = null;
  private TextView mFailureCount = null;
  private TextView mPreviouslyDownloadedCount = null;
  private TextView mBookDownloadedSize = null;
  private TextView mBookPreviouslyDownloadedSize = null;
  private TextView mBookDownloadedDuration = null;
  private Button mCancelButton = null;
  private Button mPlayButton = null;
  private Button mRetryButton = null;
  /**
   * Stays 0 when no service existed at resume time, and onPause only hands back a value above 0,
   * so a resume without a service never causes a decrement.
   */
  private int mDecrementDownloadManagerActiveCountValue = 0; // Value returned by incrementDownloadManagerActiveCount() in onResume, handed back in onPause
  /**
   * Created while the activity is constructed on the main thread, so the posted update task runs
   * on the UI thread and may touch views directly.
   */
  private Handler mHandler = new Handler();
  /**
   * Forms a polling loop: each run updates the screen and posts itself again, until
   * cancelBackgroundDisplayUpdate removes it.
   */
  private Runnable mUpdateDisplayTask = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        updateDisplay();
        // updateDisplay catches its own exceptions, so a failed update still reaches this line and
        // the loop keeps going; only a failure in posting ends the loop. The 800 ms gap is counted
        // from the end of one update, not at a fixed rate.
        scheduleBackgroundDisplayUpdate();
      }
      catch (Exception e)
      {
        Trap.display(532, e);
      }
    }
  };
  private static final int DISPLAY_UPDATE_INTERVAL = 800; // milliseconds

  /**
   * Cancels the current downloads, then sends the service a start intent; if no service exists,
   * the click does nothing.
   */
  private View.OnClickListener mCancelListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View theView)
    {
      try
      {
        DownloadService downloaderService = DownloadService.getBookDownloadService();

        if (downloaderService != null)
        {
          downloaderService.cancelDownloads();
          Intent downloadServiceIntent = new Intent(DownloadManager.this, DownloadService.class);
          // The cast makes the extra a long rather than an int, so reading it with getLongExtra
          // finds it; -1 is the same no-book value used throughout this class.
          downloadServiceIntent.putExtra("book_id", (long)-1);
          DownloadManager.this.startService(downloadServiceIntent);
        }
      }
      catch (Exception e)
      {
        Trap.display(391, e);
      }
    }
  };
  /**
   * Looks the book up again at click time, because the service state can have changed since the
   * last display update up to 800 ms earlier.
   */
  private View.OnClickListener mPlayListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View theView)
    {
      try
      {
        DownloadService downloaderService = DownloadService.getBookDownloadService();

        if (downloaderService == null)
        {
          // Sanity check that should never occur
          mPlayButton.setVisibility(View.GONE);
        }
        else
        {
          long lastBookId = getBookIdIfSomeFilesAreDownloaded(downloaderService);

          // Hands the book to the player and closes this screen; with no book that has a
          // downloaded file, the button is just hidden.
          if (lastBookId != -1)
          {
            BookPlayer.setPlayingBook(DownloadManager.this, lastBookId, false);
            DownloadManager.this.finish();
          }
          else
          {
            mPlayButton.setVisibility(View.GONE);
          }
        }
      }
      catch (Exception e)
      {
        Trap.display(392, e);
      }
    }
  };
  /**
   * Starts the download of the last book again through Preferences when the service knows one.
   */
  private View.OnClickListener mRetryListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View theView)
    {
      try
      {
        DownloadService downloaderService = DownloadService.getBookDownloadService();

        if (downloaderService != null)
        {
          long lastBookId = downloaderService.getLastBookId();

          if (lastBookId != -1)
          {
            Preferences.startNewBookDownload(getApplication(), lastBookId, true, false);
          }
        }

        // Hidden whatever happened above; the next display update shows it again if the service
        // state still calls for a retry.
        mRetryButton.setVisibility(View.GONE);
      }
      catch (Exception e)
      {
        Trap.display(393, e);
      }
    }
  };

  /**
   * Returns the result of the superclass call; if adding items throws, it returns false, and
   * Android then does not show the menu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu theMenu)
  {
    boolean optionsMenuCreated = false;

    try
    {
      theMenu.add(Menu.NONE, AUDIOBOOK_LIBRARY_MENU_ID, 0, getString(R.string.menu_audiobook_library));
      theMenu.add(Menu.NONE, ABOUT_MENU_ID, 0, getString(R.string.menu_about));
      theMenu.add(Menu.NONE, EDIT_PREFERENCES_MENU_ID, 0, getString(R.string.menu_edit_preferences));
      optionsMenuCreated = super.onCreateOptionsMenu(theMenu);
    }
    catch (Exception e)
    {
      Trap.display(385, e);
    }

    return optionsMenuCreated;
  }

  /**
   * Returns true for the three IDs handled here, defers any other ID to the superclass, and
   * returns false if handling throws.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean succeeded = true;

    try
    {
      switch (item.getItemId())
      {
        case EDIT_PREFERENCES_MENU_ID:
        {
          startActivity(new Intent(this, com.peldara.player.Preferences.class));
          break;
        }

        case AUDIOBOOK_LIBRARY_MENU_ID:
        {
          // The library takes over, so this screen is finished after the library is shown.
          Library.displayAudiobookLibrary(this, -1, false);
          this.finish();
          break;
        }

        case ABOUT_MENU_ID:
        {
          AboutDialog aboutDialog = new AboutDialog(this);
          aboutDialog.show();
          break;
        }

        default:
        {
          succeeded = super.onOptionsItemSelected(item);
          break;
        }
      }
    }
    catch (Exception e)
    {
      Trap.display(386, e);
      succeeded = false;
    }

    return succeeded;
  }

  /**
   * The order is required: Font must be set up before initializeViews reads its typefaces, and
   * setContentView must run before any findViewById lookup.
   */
  @Override
  protected void onCreate(Bundle theSavedState)
  {
    try
    {
      super.onCreate(theSavedState);

      Font.initialize(this);

      setContentView(R.layout.download_manager);

      // The listener fields were set when the object was built, so they are non-null when
      // initializeViews attaches them.
      initializeViews();
      
      sGroupingNumberFormat.setGroupingUsed(true);
    }
    catch (Exception e)
    {
      Trap.display(387, e);
    }
  }

  /**
   * onStart and onStop bracket one analytics session; unlike the other callbacks they have no
   * try/catch, so an exception here propagates.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
  }

  /**
   * Registers this screen with the service and draws once at once, so the screen is not stale for
   * the first 800 ms before the polling loop takes over.
   */
  @Override
  protected void onResume()
  {
    try
    {
      super.onResume();

      DownloadService downloaderService = DownloadService.getBookDownloadService();

      if (downloaderService != null)
      {
        // Keep the value returned here; onPause hands exactly this value back.
        mDecrementDownloadManagerActiveCountValue = downloaderService.incrementDownloadManagerActiveCount();
      }

      updateDisplay();
      scheduleBackgroundDisplayUpdate();
    }
    catch (Exception e)
    {
      Trap.display(389, e);
    }
  }

  /**
   * Stops polling first so no update runs while paused, then gives back the count taken in
   * onResume.
   */
  @Override
  protected void onPause()
  {
    try
    {
      super.onPause();

      cancelBackgroundDisplayUpdate();

      if (mDecrementDownloadManagerActiveCountValue > 0)
      {
        DownloadService downloaderService = DownloadService.getBookDownloadService();

        if (downloaderService != null)
        {
          downloaderService.decrementDownloadManagerActiveCount(mDecrementDownloadManagerActiveCountValue);
        }

        // Reset so a second pause without a new resume does not decrement again; the value is also
        // cleared when the service has disappeared.
        mDecrementDownloadManagerActiveCountValue = 0;
      }
    }
    catch (Exception e)
    {
      Trap.display(388, e);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    FlurryAgent.onEndSession(this);
  }

  /**
   * Android calls onPause before onDestroy, so the update task has already been removed from the
   * Handler before mHandler and mUpdateDisplayTask are cleared here. The null checks in
   * displayActiveDownloadFields guard against views that have been cleared.
   */
  @Override
  protected void onDestroy()
  {
    try
    {
      super.onDestroy();

      mDownloaderStatus = null;
      mBookName = null;
      mErrorMessage = null;
      mAllFilesProgressBar = null;
      mFilesProcessed = null;
      mTotalFiles = null;
      mFilesRemaining = null;
      mCurrentFileProgressBar = null;
      mFileDownloadedSize = null;
      mFileTotalSize = null;
      mFileRemainingSize = null;
      mDownloadSpeed = null;
      mSuccessCount = null;
      mResumedCount = null;
      mFailureCount = null;
      mPreviouslyDownloadedCount = null;
      mBookDownloadedSize = null;
      mBookPreviouslyDownloadedSize = null;
      mBookDownloadedDuration = null;
      mCancelButton = null;
      mPlayButton = null;
      mRetryButton = null;
      mUpdateDisplayTask = null;
      mHandler = null;
      mCancelListener = null;
      mPlayListener = null;
      mRetryListener = null;

      // Pairs with Font.initialize in onCreate.
      Font.release();
    }
    catch (Exception e)
    {
      Trap.display(390, e);
    }
  }

  /**
   * Looks up each view, gives titles and the status a bold typeface, labels a light one and values
   * a regular one, and attaches the button listeners. If any lookup returns null, the resulting
   * exception skips every later assignment, leaving those fields null.
   */
  private void initializeViews()
  {
    try
    {
      TextView screenTitle = (TextView)findViewById(R.id.screen_title);
      screenTitle.setTypeface(Font.getSansationBoldTypeface());
      screenTitle.setText(R.string.download_manager);

      mDownloaderStatus = (TextView)findViewById(R.id.download_status);
      mDownloaderStatus.setTypeface(Font.getSansationBoldTypeface());

      mRecommendedActionMessage = (TextView)findViewById(R.id.recommended_action);
      mRecommendedActionMessage.setTypeface(Font.getSansationRegularTypeface());

      mBookName = (TextView)findViewById(R.id.book_name);
      mBookName.setTypeface(Font.getSansationRegularTypeface());

      mErrorMessage = (TextView)findViewById(R.id.error_message);
      mErrorMessage.setTypeface(Font.getSansationRegularTypeface());

      mAllFilesProgressBar = (ProgressBar)findViewById(R.id.all_files_progress_bar);

      mFilesProcessed = (TextView)findViewById(R.id.files_processed);
      mFilesProcessed.setTypeface(Font.getSansationRegularTypeface());

      mTotalFiles = (TextView)findViewById(R.id.files_to_process);
      mTotalFiles.setTypeface(Font.getSansationRegularTypeface());

      mFilesRemaining = (TextView)findViewById(R.id.files_remaining);
      mFilesRemaining.setTypeface(Font.getSansationRegularTypeface());

      mCurrentFileProgressBar = (ProgressBar)findViewById(R.id.current_file_progress_bar);

      mFileDownloadedSize = (TextView)findViewById(R.id.file_downloaded_size);
      mFileDownloadedSize.setTypeface(Font.getSansationRegularTypeface());

      mFileTotalSize = (TextView)findViewById(R.id.file_total_size);
      mFileTotalSize.setTypeface(Font.getSansationRegularTypeface());

      mFileRemainingSize = (TextView)findViewById(R.id.file_remaining_size);
      mFileRemainingSize.setTypeface(Font.getSansationRegularTypeface());

      TextView downloadSpeedLabel = (TextView)findViewById(R.id.download_speed_label);
      downloadSpeedLabel.setTypeface(Font.getSansationLightTypeface());

      mDownloadSpeed = (TextView)findViewById(R.id.download_speed);
      mDownloadSpeed.setTypeface(Font.getSansationRegularTypeface());

      TextView successCountLabel = (TextView)findViewById(R.id.success_count_label);
      successCountLabel.setTypeface(Font.getSansationLightTypeface());

      mSuccessCount = (TextView)findViewById(R.id.success_count);
      mSuccessCount.setTypeface(Font.getSansationRegularTypeface());

      TextView previouslyDownoadedCountLabel = (TextView)findViewById(R.id.already_exists_count_label);
      previouslyDownoadedCountLabel.setTypeface(Font.getSansationLightTypeface());

      mPreviouslyDownloadedCount = (TextView)findViewById(R.id.already_exists_count);
      mPreviouslyDownloadedCount.setTypeface(Font.getSansationRegularTypeface());

      TextView resumedCountLabel = (TextView)findViewById(R.id.resumed_count_label);
      resumedCountLabel.setTypeface(Font.getSansationLightTypeface());

      mResumedCount = (TextView)findViewById(R.id.resumed_count);
      mResumedCount.setTypeface(Font.getSansationRegularTypeface());

      TextView failureCountLabel = (TextView)findViewById(R.id.failure_count_label);
      failureCountLabel.setTypeface(Font.getSansationLightTypeface());

      mFailureCount = (TextView)findViewById(R.id.failure_count);
      mFailureCount.setTypeface(Font.getSansationRegularTypeface());

      TextView bookDownloadedSizeLabel = (TextView)findViewById(R.id.book_downloaded_size_label);
      bookDownloadedSizeLabel.setTypeface(Font.getSansationLightTypeface());

      mBookDownloadedSize = (TextView)findViewById(R.id.book_downloaded_size);
      mBookDownloadedSize.setTypeface(Font.getSansationRegularTypeface());

      TextView bookPreviouslyDownloadedSizeLabel = (TextView)findViewById(R.id.previously_downloaded_size_label);
      bookPreviouslyDownloadedSizeLabel.setTypeface(Font.getSansationLightTypeface());

      mBookPreviouslyDownloadedSize = (TextView)findViewById(R.id.previously_downloaded_size);
      mBookPreviouslyDownloadedSize.setTypeface(Font.getSansationRegularTypeface());

      TextView bookDownloadedDurationLabel = (TextView)findViewById(R.id.book_downloaded_duration_label);
      bookDownloadedDurationLabel.setTypeface(Font.getSansationLightTypeface());

      mBookDownloadedDuration = (TextView)findViewById(R.id.book_downloaded_duration);
      mBookDownloadedDuration.setTypeface(Font.getSansationRegularTypeface());

      // The buttons get their listeners here; before this the layout's buttons do nothing.
      mCancelButton = (Button)findViewById(R.id.download_cancel_button);
      mCancelButton.setTypeface(Font.getSansationRegularTypeface());
      mCancelButton.setOnClickListener(mCancelListener);

      mPlayButton = (Button)findViewById(R.id.download_play_button);
      mPlayButton.setTypeface(Font.getSansationRegularTypeface());
      mPlayButton.setOnClickListener(mPlayListener);

      mRetryButton = (Button)findViewById(R.id.download_retry_button);
      mRetryButton.setTypeface(Font.getSansationRegularTypeface());
      mRetryButton.setOnClickListener(mRetryListener);
    }
    catch (Exception e)
    {
      Trap.display(394, e);
    }
  }

  /**
   * Posts the task once; repetition comes from the task posting itself again after each run.
   */
  private void scheduleBackgroundDisplayUpdate()
  {
    try
    {
      mHandler.postDelayed(mUpdateDisplayTask, DISPLAY_UPDATE_INTERVAL);
    }
    catch (Exception e)
    {
      Trap.display(396, e);
    }
  }

  /**
   * removeCallbacks drops every pending post of the task, so one call ends the loop.
   */
  private void cancelBackgroundDisplayUpdate()
  {
    try
    {
      mHandler.removeCallbacks(mUpdateDisplayTask);
    }
    catch (Exception e)
    {
      Trap.display(397, e);
    }
  }

  /**
   * Chooses the status text and colour from the service state, shows the matching rows and sets
   * the play button. Colours are ARGB: 0xff00ff00 green, 0xffffff00 yellow, 0xffff0000 red.
   */
  private void updateDisplay()
  {
    try
    {
      DownloadService downloaderService = DownloadService.getBookDownloadService();

      // With no service, only the status line keeps content, reading "no downloads" in yellow.
      if (downloaderService == null)
      {
        mDownloaderStatus.setText(getString(R.string.no_downloads));
        mDownloaderStatus.setTextColor(0xffffff00);
        hideAllFields();
      }
      else
      {
        // When not active, the first true case wins: cancelled (red), then paused (yellow), then
        // no failures (green), else completed with errors (red). For example, a finished run with
        // 2 failures that was neither cancelled nor paused shows red "completed with errors".
        if (downloaderService.isActive() == false)
        {
          if (downloaderService.wasCancelled() == true)
          {
            mDownloaderStatus.setText(getString(R.string.download_cancelled));
            mDownloaderStatus.setTextColor(0xffff0000);
          }
          else if (downloaderService.isPaused())
          {
            mDownloaderStatus.setText(getString(R.string.download_paused));
            mDownloaderStatus.setTextColor(0xffffff00);
          }
          else if (downloaderService.getFileDownloadFailureCount() == 0)
          {
            mDownloaderStatus.setText(getString(R.string.download_completed));
            mDownloaderStatus.setTextColor(0xff00ff00);
          }
          else
          {
            mDownloaderStatus.setText(getString(R.string.download_completed_with_errors));
            mDownloaderStatus.setTextColor(0xffff0000);
          }

          displayBookFields(downloaderService);
          // The second flag is true when successes differ from files to process: 10 to process
          // with 8 successes gives true, and retry is shown unless the download is paused.
          hideActiveDownloadFields(downloaderService.isPaused(), downloaderService.getFileDownloadSuccessCount() != downloaderService.getNumberOfAudioFilesToProcess());
        }
        else
        {
          // While active, only the failure count chooses between green "in progress" and red "in
          // progress with errors".
          if (downloaderService.getFileDownloadFailureCount() == 0)
          {
            mDownloaderStatus.setText(getString(R.string.download_in_progress));
            mDownloaderStatus.setTextColor(0xff00ff00);
          }
          else
          {
            mDownloaderStatus.setText(getString(R.string.download_in_progress_with_errors));
            mDownloaderStatus.setTextColor(0xffff0000);
          }

          displayBookFields(downloaderService);
          displayActiveDownloadFields(downloaderService);
          mRetryButton.setVisibility(View.GONE);
        }

        // Decided the same way for active and inactive downloads: the button shows whenever the
        // last book has at least one downloaded file.
        if (getBookIdIfSomeFilesAreDownloaded(downloaderService) != -1)
        {
          mPlayButton.setVisibility(View.VISIBLE);
        }
        else
        {
          mPlayButton.setVisibility(View.GONE);
        }
      }
    }
    catch (Exception e)
    {
      Trap.display(398, e);
    }
  }

  /**
   * Returns the service's last book ID only when that book has a success counted either from its
   * last download or in the current run; otherwise, or on an exception, returns -1.
   */
  private long getBookIdIfSomeFilesAreDownloaded(DownloadService theDownloadService)
  {
    long bookId = -1;

    try
    {
      bookId = theDownloadService.getLastBookId();

      if (bookId != -1)
      {
        boolean someFilesAreDownloaded = false;

        if (theDownloadService.getLastBookFileDownloadSuccessCount() > 0 || theDownloadService.getFileDownloadSuccessCount() > 0)
        {
          someFilesAreDownloaded = true;
        }
          
        if (someFilesAreDownloaded == false)
        {
          bookId = -1;
        }
      }
    }
    catch (Exception e)
    {
      Trap.display(399, e);
      bookId = -1;
    }

    return bookId;
  }

  /**
   * Used when no service exists: hides the book, totals and per-file rows and all three buttons,
   * while the status line stays visible.
   */
  private void hideAllFields()
  {
    try
    {
      mBookName.setVisibility(View.GONE);
      mErrorMessage.setVisibility(View.GONE);
      mAllFilesProgressBar.setVisibility(View.GONE);
      mFilesProcessed.setVisibility(View.GONE);
      mTotalFiles.setVisibility(View.GONE);
      mFilesRemaining.setVisibility(View.GONE);
      mSuccessCount.setVisibility(View.GONE);
      mPreviouslyDownloadedCount.setVisibility(View.GONE);
      mResumedCount.setVisibility(View.GONE);
      mFailureCount.setVisibility(View.GONE);
      mBookDownloadedSize.setVisibility(View.GONE);
      mBookPreviouslyDownloadedSize.setVisibility(View.GONE);
      mBookDownloadedDuration.setVisibility(View.GONE);
      // With both flags false, this hides the per-file rows, the cancel button and the retry
      // button.
      hideActiveDownloadFields(false, false);
      mPlayButton.setVisibility(View.GONE);
      mRetryButton.setVisibility(View.GONE);
    }
    catch (Exception e)
    {
      Trap.display(400, e);
    }
  }

  /**
   * Always hides the per-file rows. When paused, cancel is shown and retry hidden; otherwise
   * cancel is hidden and retry follows the failures flag.
   */
  private void hideActiveDownloadFields(boolean theIsPaused, boolean theFailuresOccurredFlag)
  {
    try
    {
      mCurrentFileProgressBar.setVisibility(View.GONE);
      mFileDownloadedSize.setVisibility(View.GONE);
      mFileTotalSize.setVisibility(View.GONE);
      mFileRemainingSize.setVisibility(View.GONE);

      if (theIsPaused == true)
      {
        mCancelButton.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
      }
      else
      {
        mCancelButton.setVisibility(View.GONE);

        if (theFailuresOccurredFlag == true)
        {
          mRetryButton.setVisibility(View.VISIBLE);
        }
        else
        {
          mRetryButton.setVisibility(View.GONE);
        }
      }
    }
    catch (Exception e)
    {
      Trap.display(401, e);
    }
  }

  /**
   * Fills the rows that describe the whole book: name, suggested action, error text, file totals,
   * speed, counters, byte totals and duration.
   */
  private void displayBookFields(DownloadService theDownloaderService)
  {
    try
    {
      String bookName = theDownloaderService.getBookName();
      if (bookName != null)
      {
        mBookName.setText(bookName);
        mBookName.setVisibility(View.VISIBLE);
      }
      else
      {
        // Sanity check that should never occur
        mBookName.setVisibility(View.GONE);
      }

      // Recommended Action (Connect to WiFi or switch to Data network)
      String recommendedActionMessage = null;

      // When paused, the suggestion depends on the WiFi-only preference; while active without a
      // WiFi connection, it suggests WiFi for speed; in every other case the row is hidden.
      if (theDownloaderService.isPaused())
      {
        if (Preferences.downloadOnlyOverWiFi())
        {
          recommendedActionMessage = getString(R.string.recommend_connect_to_wifi_network);
        }
        else
        {
          recommendedActionMessage = getString(R.string.recommend_connect_to_data_network);
        }
      }
      else if (theDownloaderService.isActive() && Preferences.hasActiveWiFiConnection() == false)
      {
        recommendedActionMessage = getString(R.string.recommend_wifi_for_faster_downloads);
      }

      if (recommendedActionMessage != null)
      {
        mRecommendedActionMessage.setText(recommendedActionMessage);
        mRecommendedActionMessage.setTextColor(0xffffff00);
        mRecommendedActionMessage.setVisibility(View.VISIBLE);
      }
      else
      {
        mRecommendedActionMessage.setVisibility(View.GONE);
      }

      // Error Message
      String errorMessage = theDownloaderService.getErrorMessage();
      // A null error from the service hides the row, so an old message never lingers.
      if (errorMessage != null)
      {
        mErrorMessage.setText(errorMessage);
        mErrorMessage.setTextColor(0xffffff00);
        mErrorMessage.setVisibility(View.VISIBLE);
      }
      else
      {
        mErrorMessage.setVisibility(View.GONE);
      }

      int totalFileCount = theDownloaderService.getNumberOfAudioFilesToProcess();
      int fileProgressCount = theDownloaderService.getNumberOfAudioFilesProcessed();

      // The bar's maximum is the number of files to process and its progress the number processed,
      // so 5 of 12 fills it to 5/12.
      mAllFilesProgressBar.setMax(totalFileCount);
      mAllFilesProgressBar.setProgress(fileProgressCount);
      mAllFilesProgressBar.setVisibility(View.VISIBLE);

      mTotalFiles.setText(Integer.toString(totalFileCount));
      mTotalFiles.setVisibility(View.VISIBLE);
      mFilesProcessed.setText(Integer.toString(fileProgressCount));
      mFilesProcessed.setVisibility(View.VISIBLE);

      // Shown as a negative count after three spaces: 12 total with 5 processed gives "   -7";
      // zero is shown as "   0" without a sign.
      int filesRemaining = totalFileCount - fileProgressCount;
      if (filesRemaining == 0)
      {
        mFilesRemaining.setText("   0");
      }
      else
      {
        mFilesRemaining.setText("   -" + Integer.toString(filesRemaining));
      }
      mFilesRemaining.setVisibility(View.VISIBLE);

      long totalSizeOfDownloadedFiles = theDownloaderService.getTotalBytesDownloaded();
      Time downloadStartTime = theDownloaderService.getDownloadStartTime();

      if (downloadStartTime == null)
      {
        mDownloadSpeed.setVisibility(View.GONE);
      }
      else
      {
        Time downloadStopTime = theDownloaderService.getDownloadStopTime();
        // A null stop time means the download is still running, so the current time is used and
        // the speed covers the time elapsed so far.
        if (downloadStopTime == null)
        {
          downloadStopTime = new Time();
          downloadStopTime.setToNow();
        }

        long downloadDurationInMilliseconds = downloadStopTime.toMillis(false) - downloadStartTime.toMillis(false);

        // A zero duration, for example when the start and stop times are equal, hides the speed
        // rather than dividing.
        if (downloadDurationInMilliseconds == 0)
        {
          // Prevent a division by zero error
          mDownloadSpeed.setVisibility(View.GONE);
        }
        else
        {
          // Bytes times 8 over milliseconds gives bits per millisecond, which equals kilobits per
          // second: 1,000,000 bytes over 4,000 ms gives 8,000,000 / 4,000 = 2000 kbps. The cast
          // truncates any fraction.
          int downloadSpeedInKilobitsPerSecond = (int)((totalSizeOfDownloadedFiles * 8) / downloadDurationInMilliseconds);

          mDownloadSpeed.setText(Integer.toString(downloadSpeedInKilobitsPerSecond) + " kbps");
          mDownloadSpeed.setVisibility(View.VISIBLE);
        }
      }

      // Counts use the grouping formatter, so 1234 successes show as "1,234" in a comma-grouping
      // locale.
      mSuccessCount.setText(sGroupingNumberFormat.format(theDownloaderService.getFileDownloadSuccessCount()));
      mSuccessCount.setVisibility(View.VISIBLE);
      mPreviouslyDownloadedCount.setText(sGroupingNumberFormat.format(theDownloaderService.getFileDownloadAlreadyExistsCount()));
      mPreviouslyDownloadedCount.setVisibility(View.VISIBLE);
      mResumedCount.setText(sGroupingNumberFormat.format(theDownloaderService.getFileDownloadResumedCount()));
      mResumedCount.setVisibility(View.VISIBLE);
      mFailureCount.setText(sGroupingNumberFormat.format(theDownloaderService.getFileDownloadFailureCount()));
      mFailureCount.setVisibility(View.VISIBLE);

      // Byte totals are shown in plain bytes with grouping, for example 52428800 as "52,428,800".
      mBookDownloadedSize.setText(sGroupingNumberFormat.format(totalSizeOfDownloadedFiles));
      mBookPreviouslyDownloadedSize.setText(sGroupingNumberFormat.format(theDownloaderService.getTotalBytesPreviouslyDownloaded()));
      mBookDownloadedSize.setVisibility(View.VISIBLE);
      mBookPreviouslyDownloadedSize.setVisibility(View.VISIBLE);

      mBookDownloadedDuration.setText(Utility.convertToTimeString(theDownloaderService.getBookDuration()));
      mBookDownloadedDuration.setVisibility(View.VISIBLE);
    }
    catch (Exception e)
    {
      Trap.display(402, e);
    }
  }

  /**
   * Shows progress for the file being downloaded and sets the buttons for an active download; a
   * null view at any step finishes the activity instead of writing to it, and the later steps are
   * skipped.
   */
  private void displayActiveDownloadFields(DownloadService theDownloaderService)
  {
    try
    {
      long sizeOfCurrentFile = theDownloaderService.getAudioFileSize();
      long downloadSizeOfCurrentFile = theDownloaderService.getLocalFileSize();

      // If the local file is larger than the reported size, the larger value becomes the total, so
      // progress never passes the bar's maximum and the remaining size never goes negative:
      // reported 5,000,000 with 5,100,000 local gives a total of 5,100,000 and 0 remaining.
      if (downloadSizeOfCurrentFile > sizeOfCurrentFile)
      {
        sizeOfCurrentFile = downloadSizeOfCurrentFile;
      }

      if (mCurrentFileProgressBar == null)
      {
        this.finish();
      }
      else
      {
        // The bar takes int values, so both sizes are cast; the bar scales correctly only for
        // sizes that fit in an int.
        mCurrentFileProgressBar.setMax((int)sizeOfCurrentFile);
        mCurrentFileProgressBar.setProgress((int)downloadSizeOfCurrentFile);
        mCurrentFileProgressBar.setVisibility(View.VISIBLE);

        if (mFileDownloadedSize == null)
        {
          this.finish();
        }
        else
        {
          mFileDownloadedSize.setText(Utility.getMegaByteString(downloadSizeOfCurrentFile));
          mFileDownloadedSize.setVisibility(View.VISIBLE);

          if (mFileTotalSize == null)
          {
            this.finish();
          }
          else
          {
            mFileTotalSize.setText(Utility.getMegaByteString(sizeOfCurrentFile));
            mFileTotalSize.setVisibility(View.VISIBLE);
            if (mFileRemainingSize == null)
            {
              this.finish();
            }
            else
            {
              // For example, 3,000,000 total with 1,000,000 local leaves 2,000,000, shown as "
              // -" followed by the megabyte string; exactly zero shows "    0mb".
              long fileRemainingSize = sizeOfCurrentFile - downloadSizeOfCurrentFile;
              if (fileRemainingSize == 0)
              {
                mFileRemainingSize.setText("    0mb");
              }
              else
              {
                mFileRemainingSize.setText("   -" + Utility.getMegaByteString(fileRemainingSize));
              }
              mFileRemainingSize.setVisibility(View.VISIBLE);

              if (mCancelButton == null)
              {
                this.finish();
              }
              else
              {
                // During an active download cancel is always offered and retry is hidden, matching
                // the branch in updateDisplay.
                mCancelButton.setVisibility(View.VISIBLE);

                if (mRetryButton == null)
                {
                  this.finish();
                }
                else
                {
                  mRetryButton.setVisibility(View.GONE);
                }
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      Trap.display(403, e);
    }
  }
}
