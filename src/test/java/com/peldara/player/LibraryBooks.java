package com.peldara.player;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Books and series in the app's database, made through its own Db classes the way the app adds a
 * local book (one WAV file on /sdcard, one chapter) or a store book (audio not downloaded yet).
 */
final class LibraryBooks {

  private LibraryBooks() {
  }

  /** A local book: one chapter on one WAV file of the given length, all files downloaded. */
  static long localBook(Application app, String name, String author, String narrator, int durationMs)
      throws IOException {
    File wav = AppHost.writeWav(new File("/sdcard/audiobooks/" + name.replace(' ', '_') + "/01.wav"), durationMs);
    Db.openDatabase(app);
    long bookId = BookDb.createBook(name, author, narrator, null, null, null, null, null, 1, 1, durationMs,
        wav.length(), null, null, null);
    BookDb.updateAllFilesDownloaded(bookId, true);
    AudioFileDb.createAudio(bookId, "", wav.getPath(), wav.length(), 1L, durationMs);
    ChapterDb.createChapter(bookId, "Chapter 1", name, 1L, durationMs);
    Db.closeDatabase();
    return bookId;
  }

  /** A store book whose audio file is still on the store server. */
  static long storeBook(Application app, String name, String author, int durationMs) {
    String code = name.replace(' ', '_').toLowerCase();
    String site = "http://" + BuildOptions.getWebSiteHostName() + "/";
    Db.openDatabase(app);
    long bookId = BookDb.createBook(name, author, null, null, null, null, null, site + code + ".xml", 1, 1,
        durationMs, 0, code, null, null);
    AudioFileDb.createAudio(bookId, site + code + "/01.mp3", null, 0, 1L, durationMs);
    ChapterDb.createChapter(bookId, "Chapter 1", name, 1L, durationMs);
    Db.closeDatabase();
    return bookId;
  }

  /** Puts the book into the named series (made when new) at the given place; returns the series. */
  static long inSeries(Application app, long bookId, String seriesName, int sequence) {
    Db.openDatabase(app);
    long seriesId = SeriesDb.createSeries(seriesName, null);
    BookDb.updateSeriesInformation(bookId, seriesId, sequence);
    Db.closeDatabase();
    return seriesId;
  }

  /** Makes the series part of the named parent series (made when new); returns the parent. */
  static long underSeries(Application app, long seriesId, String parentName, int sequence) {
    Db.openDatabase(app);
    long parentId = SeriesDb.createSeries(parentName, null);
    SeriesDb.updateParentSeries(seriesId, parentId, sequence);
    Db.closeDatabase();
    return parentId;
  }

  /** Gives the book a cover picture, a PNG file beside its audio; returns the file. */
  static File withCover(Application app, long bookId, String name) throws IOException {
    File cover = new File("/sdcard/audiobooks/" + name.replace(' ', '_') + "/cover.png");
    Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
    picture.eraseColor(Color.BLUE);
    try (FileOutputStream out = new FileOutputStream(cover)) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    Db.openDatabase(app);
    BookDb.updateBookCoverImageFileName(bookId, cover.getPath());
    Db.closeDatabase();
    return cover;
  }

  /** Records that the book was played up to the given position now, as the player does. */
  static void played(Application app, long bookId, int positionMs) {
    Db.openDatabase(app);
    BookDb.updateLastPlayPosition(bookId, positionMs);
    Db.closeDatabase();
  }
}
