package com.peldara.player;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

/**
 * Books in the library as the app stores a local book (AddNewLocalBook, AddAudioFilesService):
 * the book row, one WAV file on /sdcard and one chapter per audio file, sequences from 1.
 */
public final class BookFixture {

  private BookFixture() {
  }

  /** A book of files WAV files /sdcard/name/partN.wav of msEach ms, chapters "Chapter N". */
  public static long makeBook(String name, int files, int msEach) throws IOException {
    Db.openDatabase(RuntimeEnvironment.getApplication());
    try {
      long bookId = BookDb.createBook(name, "An Author", "A Reader", null, null, null, null, null,
          files, files, files * msEach, 0, null, null, null);
      BookDb.updateAllFilesDownloaded(bookId, true);
      long size = 0;
      for (int i = 1; i <= files; i++) {
        File wav = AppHost.writeWav(new File("/sdcard/" + name + "/part" + i + ".wav"), msEach);
        AudioFileDb.createAudio(bookId, "", wav.getAbsolutePath(), wav.length(), i, msEach);
        ChapterDb.createChapter(bookId, "Chapter " + i, null, i, msEach);
        size += wav.length();
      }
      BookDb.updateBookDurationAndSize(bookId, files * msEach, size);
      return bookId;
    } finally {
      Db.closeDatabase();
    }
  }

  /** Puts the book into the series (made when new) at the sequence, as EditBookSeriesInfo does. */
  public static void putInSeries(long bookId, String series, int sequence) {
    Db.openDatabase(RuntimeEnvironment.getApplication());
    try {
      BookDb.updateSeriesInformation(bookId, SeriesDb.createSeries(series, "An Author"), sequence);
    } finally {
      Db.closeDatabase();
    }
  }

  /** Makes the book the last played one, stopped at the book position. */
  public static void setLastPlayed(long bookId, int position) {
    Db.openDatabase(RuntimeEnvironment.getApplication());
    try {
      BookDb.updateLastPlayPosition(bookId, position);
      Preferences.setPlayingBookId(RuntimeEnvironment.getApplication(), bookId);
    } finally {
      Db.closeDatabase();
    }
  }

  /** The book's stored last play position. */
  public static int lastPlayPosition(long bookId) {
    Db.openDatabase(RuntimeEnvironment.getApplication());
    try {
      return BookDb.getLastPlayPosition(bookId, new android.text.format.Time());
    } finally {
      Db.closeDatabase();
    }
  }
}
