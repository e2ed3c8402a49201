/*
 * Reads ID3 tag fields from an MP3 file in the background while an indeterminate progress dialog
 * is shown, then passes them to whichever screen started the task. The constructor keeps either
 * the AddNewLocalBook or the EditChapterName screen and uses it as the dialog context.
 * doInBackground fills the tag fields, and onPostExecute either delivers them or shows a failure
 * dialog. After that it clears every reference.
 */
package com.peldara.player;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.peldara.bookplayerpro.R;

import java.io.File;

import org.farng.mp3.MP3File;

public class ReadId3TagsTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "ReadId3Tags";
	/**
	 * Tag fields start as empty strings, so any field the read does not set is delivered empty;
	 * the ID3v2 branch sets only four of the seven.
	 */
	private String mAlbumTitle1 = "";
	private String mAlbumTitle2 = "";
	private String mSongTitle1 = "";
	private String mSongTitle2 = "";
	private String mArtist1 = "";
	private String mArtist2 = "";
	private String mArtist3 = "";
	private String mFilePath = null;
	private ProgressDialog mProgressDialog = null;
	private AddNewLocalBook mAddNewLocalBook = null;
	private EditChapterName mEditChapterName = null;
	private Context mContext = null;
	private String mErrorMessage = null;

	ReadId3TagsTask(AddNewLocalBook addNewLocalBook, EditChapterName editChapterName, String filePath) {
		super();
		try {
			// If both screens are given, only addNewLocalBook is kept and receives the results.
			if (addNewLocalBook != null) {
				mAddNewLocalBook = addNewLocalBook;
				mContext = addNewLocalBook;
			} else if (editChapterName != null) {
				mEditChapterName = editChapterName;
				mContext = editChapterName;
			}
			mFilePath = filePath;
		} catch (Exception e) {
			Trap.display(488, e);
		}
	}

	protected void onPreExecute() {
		try {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
			StringBuffer dialogMsg = new StringBuffer(mContext.getString(R.string.progress_dialog_id3_tags));
			dialogMsg.append("\n");
			dialogMsg.append(mContext.getString(R.string.progress_dialog_loading));
			dialogMsg.append("...");
			mProgressDialog.setMessage(dialogMsg.toString());
			mProgressDialog.show();
		} catch (Exception e) {
			Trap.display(489, e);
		}		
	}

	protected void onPostExecute(Boolean success) {
		try {
			mProgressDialog.dismiss();
			if (success.booleanValue()) {
				if (mAddNewLocalBook != null) {
					mAddNewLocalBook.setId3TagData(mAlbumTitle1, mAlbumTitle2, mSongTitle1, mSongTitle2, mArtist1, mArtist2, mArtist3);
				} else if (mEditChapterName != null) {
					mEditChapterName.setId3TagData(mAlbumTitle1, mAlbumTitle2, mSongTitle1, mSongTitle2, mArtist1, mArtist2, mArtist3);
				}
			} else {
				showDialog("Failure", "Could not read ID3 tags: error message " + mErrorMessage);
			}
			// Nulling every field after delivery drops the task's references to the screen, its
			// context and the dialog.
			mAlbumTitle1 = null;
			mAlbumTitle2 = null;
			mSongTitle1 = null;
			mSongTitle2 = null;
			mArtist1 = null;
			mArtist2 = null;
			mArtist3 = null;
			mFilePath = null;
			mAddNewLocalBook = null;
			mEditChapterName = null;
			mContext = null;
			mProgressDialog = null;
			mErrorMessage = null;
		} catch (Exception e) {
			Trap.display(490, e);
		}
	}

	protected Boolean doInBackground(Void... unused) {
		Boolean success = null;
		try {
			File file = new File(mFilePath);
			MP3File mp3 = new MP3File(file.getAbsoluteFile());
			boolean onSuccess = true;
			// ID3v1 takes precedence: when it is present, the ID3v2 tag is not read even if it
			// exists.
			if (mp3.hasID3v1Tag()) {
				mAlbumTitle1 = mp3.getID3v1Tag().getAlbumTitle();
				mAlbumTitle2 = mp3.getID3v1Tag().getAlbum();
				mSongTitle1 = mp3.getID3v1Tag().getSongTitle();
				mSongTitle2 = mp3.getID3v1Tag().getTitle();
				mArtist1 = mp3.getID3v1Tag().getLeadArtist();
				mArtist2 = mp3.getID3v1Tag().getArtist();
				// The composer lookup on a v1 tag is isolated, so if it throws, the other fields
				// still count as a success and the composer is left empty.
				try {
					mArtist3 = mp3.getID3v1Tag().getAuthorComposer();
				} catch (Exception e) {
					if (BuildOptions.isDebugBuild()) {
						Log.v(TAG, "Cannot read composer " + e.getMessage());
					}
					mArtist3 = "";
				}
			} else if (mp3.hasID3v2Tag()) {
				mAlbumTitle1 = mp3.getID3v2Tag().getAlbumTitle();
				mSongTitle1 = mp3.getID3v2Tag().getSongTitle();
				mArtist1 = mp3.getID3v2Tag().getLeadArtist();
				mArtist2 = mp3.getID3v2Tag().getAuthorComposer();
			}
			// A file with neither tag still reports success and delivers every field as an empty
			// string.
			success = new Boolean(onSuccess);
		} catch (Exception e) {
			if (BuildOptions.isDebugBuild()) {
				Log.e(TAG, "Error " + e.getMessage());
			}
			// The message is kept for the failure dialog built in onPostExecute.
			mErrorMessage = e.getMessage();
			success = new Boolean(false);
		}
		return success;
	}

	private void showDialog(String title, String msg) {
		try {
			AlertDialog alert = new AlertDialog.Builder(mContext).create();
			// The OK button does nothing beyond the dialog's default dismissal.
			alert.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}
			});
			alert.setTitle(title);
			alert.setMessage(msg);
			alert.show();
		} catch (Exception e) {
			Trap.display(491, e);
		}		
	}
}
