/*
 * In-memory model of one audiobook: its text metadata, numeric duration, size and series data,
 * plus ordered lists of AudioFile and Chapter objects. The string setters trim their input and
 * ignore blank values, so a blank never overwrites an earlier value, and a null input throws
 * inside the setter and is reported through Trap. The book code is the set value or, when none is
 * set, is built from the UUID and book name; downloadImage uses it to pick the directory where the
 * cover image is written. release empties both lists, releasing each entry, and nulls every
 * reference, so the object cannot be used afterwards.
 */
package com.peldara.player;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;

public class Book {
	private static final String TAG = "Book";

	private String mBookName = null;
	private String mFullBookName = null;
	private String mAuthorName = null;
	private String mNarratorName = null;
	private String mPublisherName = null;
	private String mCopyright = null;
  private String mImageUrl = null;
  private String mImageFileName = null;

  // book item identification
	private String mLastModifiedTime = null;
	private String mUuid = null;
	private String mBookCode = null;
	private String mBookDescriptionXmlUrl = null;
	/**
	 * Stored and returned as given; no method here computes it from the audio files.
	 */
	private int mBookDuration = 0;
  private long mBookSize = 0;

	// series the book belongs to, sequence defaults to zero
	private String mSeriesName = null;
	/**
	 * Zero unless set, as the comment above notes; setSeriesSequence stores any int without
	 * checks.
	 */
	private int mSeriesSequence = 0;
	
	// individual audio files
	private List<AudioFile> mAudioFileList;
	private List<Chapter> mChapterList;

	// *********************************************************************
	// Constructor
	// *********************************************************************
	public Book() {
		try {
			// Vectors start with capacity zero and grow on the first add; each add keeps insertion
			// order, which becomes the index order for the getters.
			mAudioFileList = new Vector<AudioFile>(0);
			mChapterList = new Vector<Chapter>(0);
		} catch (Exception e) {
			Trap.display(792, e);
		}
	}

	// ************************************************
	// Release
	// ************************************************
	public void release() {
		try {

		  // release strings
			mBookName = null;
			mFullBookName = null;
			mAuthorName = null;
			mNarratorName = null;
			mPublisherName = null;
			mCopyright = null;
	    mImageUrl = null;
	    mImageFileName = null;
	    mLastModifiedTime = null;
	    mUuid = null;
			mBookCode = null;
			mBookDescriptionXmlUrl = null;
	    mSeriesName = null;

	    // remove audio files and release them
	    while (mAudioFileList.size() > 0) {
	      AudioFile audioFile = mAudioFileList.remove(0);
	      audioFile.release();
	    }
      mAudioFileList = null;

      // remove chapters and release them
      while (mChapterList.size() > 0) {
        Chapter chapter = mChapterList.remove(0);
        chapter.release();
      }
      mChapterList = null;
		} catch (Exception e) {
			Trap.display(793, e);
		}
	}

	// ************************************************
	// Get the book name
	// ************************************************
	public String getBookName() {
		return mBookName;
	}

	// ************************************************
	// Set the book name
	// ************************************************
	public void setBookName(String bookName) {
		try {
			// Trimmed, and a blank result keeps the previous name; a null argument throws on trim,
			// which Trap reports, and the field is left unchanged.
			String strip = bookName.trim();
			if (!strip.equals("")) {
				mBookName = strip;
			}
		} catch (Exception e) {
			Trap.display(797, e);
		}
	}

	// ************************************************
	// Get the full book name
	// ************************************************
	public String getFullBookName() {
		return mFullBookName;
	}

	// ************************************************
	// Set the full book name
	// ************************************************
	public void setFullBookName(String fullBookName) {
		try {
			String strip = fullBookName.trim();
			if (!strip.equals("")) {
				mFullBookName = strip;
			}
		} catch (Exception e) {
			Trap.display(798, e);
		}
	}

	// ************************************************
	// Get the author
	// ************************************************
	public String getAuthorName() {
		return mAuthorName;
	}

	// ************************************************
	// Set the author
	// ************************************************
	public void setAuthorName(String authorName) {
		try {
			String strip = authorName.trim();
			if (!strip.equals("")) {
				mAuthorName = strip;
			}
		} catch (Exception e) {
			Trap.display(799, e);
		}
	}

	// ************************************************
	// Get the narrator
	// ************************************************
	public String getNarratorName() {
		return mNarratorName;
	}

	// ************************************************
	// Set the narrator
	// ************************************************
	public void setNarratorName(String narratorName) {
		try {
			String strip = narratorName.trim();
			if (!strip.equals("")) {
				mNarratorName = strip;
			}
		} catch (Exception e) {
			Trap.display(800, e);
		}
	}

	// ************************************************
	// Get the publisher name
	// ************************************************
	public String getPublisher() {
		return mPublisherName;
	}

	// ************************************************
	// Set the publisher name
	// ************************************************
	public void setPublisher(String publisherName) {
		try {
			String strip = publisherName.trim();
			if (!strip.equals("")) {
				mPublisherName = strip;
			}
		} catch (Exception e) {
			Trap.display(801, e);
		}
	}

	// ************************************************
	// Get the copyright
	// ************************************************
	public String getCopyright() {
		return mCopyright;
	}

	// ************************************************
	// Set the copyright
	// ************************************************
	public void setCopyright(String copyright) {
		try {
			String strip = copyright.trim();
			if (!strip.equals("")) {
				mCopyright = strip;
			}
		} catch (Exception e) {
			Trap.display(802, e);
		}
	}

	// ************************************************
	// Get the image URL
	// ************************************************
	public String getImageUrl() {
		return mImageUrl;
	}

	// ************************************************
	// Set the image URL
	// ************************************************
	public void setImageUrl(String imageUrl) {
		try {
			String strip = imageUrl.trim();
			if (!strip.equals("")) {
		    // Only a non-blank URL is stored, so downloadImage stays a no-op until one has been
		    // set.
		    mImageUrl = strip;
		    if (BuildOptions.isDebugBuild()) Log.d(TAG, "Image file URL is " + mImageUrl);
			}
		} catch (Exception e) {
			Trap.display(803, e);
		}
	}

	// ************************************************
	// Set the image file name
	// ************************************************
  public void setImageFileName(String imageFileName) {
    try {
      String strip = imageFileName.trim();
      if (!strip.equals("")) {
        mImageFileName = strip;
      }
    } catch (Exception e) {
      Trap.display(804, e);
    }
  }

	// ************************************************
	// Get the image file name
	// ************************************************
  public String getImageFileName() {
    return mImageFileName;
  }

  // ********************************************************************
  // Download an image from its URL and save it with the book
  // ********************************************************************
  public void downloadImage() {
    try {
      // Without an image URL the method returns at once and mImageFileName is left as it is.
      if (mImageUrl != null) {
        Bitmap bitmap = Utility.downloadImage(mImageUrl);
        if (bitmap != null) {
          // make sure the download directory exists
          String path = DownloadService.getSdCardDirectory(getBookCode());
          boolean directoryCreated = Utility.createDirectory(path);
          if (directoryCreated) {

            // delete any existing file and open the new file
            String fullImageFileName = path.concat("/").concat("image.png");
            File file = new File (fullImageFileName);
            if (file.exists()) file.delete();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect; the file name is recorded
            // only when compress reports success.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
              mImageFileName = fullImageFileName;
            }
            out.close();
          }
          else {
            if (BuildOptions.isDebugBuild()) Log.e(TAG, "downloadImage unable to create directory " + path);
          }
        }
      }
    } catch (Exception e) {
      // Failures here are only logged in debug builds and not passed to Trap, so a release build
      // fails silently with mImageFileName unchanged.
      if (BuildOptions.isDebugBuild()) Log.e(TAG, "downloadImage image could not be downloaded " + e.getMessage());
    }
  }

  // ************************************************
  // Get the last modified time
  // ************************************************
  public String getLastModifiedTime() {
    return mLastModifiedTime;
  }

  // ************************************************
  // Set the last modified time
  // ************************************************
  public void setLastModifiedTime(String lastModifiedTime) {
    try {
      String strip = lastModifiedTime.trim();
      if (!strip.equals("")) {
        mLastModifiedTime = strip;
      }
    } catch (Exception e) {
      Trap.display(927, e);
    }
  }

  // ************************************************
  // Get the UUID
  // ************************************************
  public String getUuid() {
    return mUuid;
  }

  // ************************************************
  // Set the UUID
  // ************************************************
  public void setUuid(String uuid) {
    try {
      String strip = uuid.trim();
      if (!strip.equals("")) {
        mUuid = strip;
      }
    } catch (Exception e) {
      Trap.display(928, e);
    }
  }

  // ************************************************
  // Get the book code, building one from the UUID and
  // book name if none was set
  // ************************************************
  public String getBookCode() {
    // When no code has been set, one is derived on each call: a UUID of "12345678abcd" gives
    // "AB12345678" followed by the book name with spaces and symbols removed. A UUID shorter than
    // 8 characters is left out entirely.
    if (mBookCode == null) {
      if (mUuid != null && mUuid.length() >= 8) {
        return "AB" + mUuid.substring(0, 8) + Utility.removeSpacesAndSymbols(mBookName);
      }
      else {
        return "AB" + Utility.removeSpacesAndSymbols(mBookName);
      }
    }
    else return mBookCode;
  }
  
  // ************************************************
  // Get the old book code we used to use
  // ************************************************
  public String getOldBookCode1() {
  	String oldBookCode = null;
    if (mUuid != null && mUuid.length() >= 8) {
      // Same result as the derived branch of getBookCode, but computed even when a book code has
      // been set.
      oldBookCode = "AB" + mUuid.substring(0, 8) + Utility.removeSpacesAndSymbols(mBookName);
    }
    else {
    	oldBookCode = "AB" + Utility.removeSpacesAndSymbols(mBookName);
    }
    return oldBookCode;
  }
  
  // ************************************************
  // Get the old book code we used to use
  // ************************************************
  public String getOldBookCode2() {
  	String oldBookCode = null;
    if (mUuid != null && mUuid.length() >= 8) {
      // Takes the last 8 UUID characters instead of the first: "12345678abcd" gives "AB5678abcd"
      // followed by the stripped book name.
      oldBookCode = "AB" + mUuid.substring(mUuid.length() - 8) + Utility.removeSpacesAndSymbols(mBookName);
    }
    else {
    	oldBookCode = "AB" + Utility.removeSpacesAndSymbols(mBookName);
    }
    return oldBookCode;
  }

  // ************************************************
	// Set the book code
	// ************************************************
	public void setBookCode(String bookCode) {
		try {
			String strip = bookCode.trim();
			if (!strip.equals("")) {
				// Once set, this value replaces the derived code in getBookCode.
				mBookCode = strip;
			}
		} catch (Exception e) {
			Trap.display(805, e);
		}
	}

  // ************************************************
  // Get the book description XML URL
  // ************************************************
  public String getBookDescriptionUrl() {
	return mBookDescriptionXmlUrl;
  }

	// ************************************************
	// Set the book description XML URL
	// ************************************************
	public void setBookDescriptionXmlUrl(String bookDescriptionXmlUrl) {
		try {
			String strip = bookDescriptionXmlUrl.trim();
			if (!strip.equals("")) {
				mBookDescriptionXmlUrl = strip;
			}
		} catch (Exception e) {
			Trap.display(806, e);
		}
	}

	// ************************************************
	// Get the book duration
	// ************************************************
	public int getBookDuration() {
		return mBookDuration;
	}

	// ************************************************
	// Set the book duration
	// ************************************************
	public void setBookDuration(int bookDuration) {
		mBookDuration = bookDuration;
	}

	// ************************************************
	// Get the book size
	// ************************************************
	public long getBookSize() {
		return mBookSize;
	}

	// ************************************************
	// Set the book size
	// ************************************************
	public void setBookSize(long bookSize) {
		mBookSize = bookSize;
	}

	// ************************************************
	// Get the series name
	// ************************************************
	public String getSeriesName() {
		return mSeriesName;
	}

	// ************************************************
	// Set the series name
	// ************************************************
	public void setSeriesName(String seriesName) {
		try {
			String strip = seriesName.trim();
			if (!strip.equals("")) {
				mSeriesName = strip;
			}
		} catch (Exception e) {
			Trap.display(807, e);
		}
	}

	// ************************************************
	// Get the series sequence
	// ************************************************
	public int getSeriesSequence() {
		return mSeriesSequence;
	}

	// ************************************************
	// Set the series sequence
	// ************************************************
	public void setSeriesSequence(int seriesSequence) {
		mSeriesSequence = seriesSequence;
	}

	// ************************************************
	// Add an audio file to the end of the list
	// ************************************************
	public void addAudioFile(AudioFile audio) {
		// Appended at the end, so the list index gives the order in which files were added.
		mAudioFileList.add(audio);
	}

	// ************************************************
	// Get an individual audio
	// ************************************************
	public AudioFile getAudioFile(int location) {
		// The location is zero-based; a value outside 0 to getNumberOfAudioFiles minus one makes
		// Vector.get throw ArrayIndexOutOfBoundsException.
		return mAudioFileList.get(location);
	}

	// ************************************************
	// Get number of audiofiles
	// ************************************************
	public int getNumberOfAudioFiles() {
		return mAudioFileList.size();
	}

  // ************************************************
  // Add a chapter
  // ************************************************
  public void addChapter(Chapter chapter) {
    mChapterList.add(chapter);
  }

  // ************************************************
  // Get an individual chapter
  // ************************************************
  public Chapter getChapter(int location) {
    // Same zero-based bounds rule as getAudioFile, checked against getNumberOfChapters.
    return mChapterList.get(location);
  }

  // ************************************************
  // Get number of chapters
  // ************************************************
  public int getNumberOfChapters() {
    return mChapterList.size();
  }
}
