package com.peldara.player;

import android.app.Application;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Books in the database made through the app's own Db calls, with WAV files under /sdcard. */
final class TestBooks {

  static final String TITLE = "The Quiet Harbour";
  static final String AUTHOR = "Ann Author";
  static final String NARRATOR = "Ned Narrator";

  private TestBooks() {
  }

  /**
   * A store book with a cover and three 2-second files and chapters: the first downloaded, the second partly,
   * the third not yet. Returns its id.
   */
  static long storeBook(Application app) throws IOException {
    Db.openDatabase(app);
    File dir = new File(DownloadService.getSdCardDirectory("QH01"));
    File first = AppHost.writeWav(new File(dir, "001.wav"), 2000);
    File second = AppHost.writeWav(new File(dir, "002.wav"), 2000);
    long size = first.length();
    try (RandomAccessFile partial = new RandomAccessFile(second, "rw")) {
      partial.setLength(size / 2);
    }
    File cover = new File(dir, "cover.png");
    try (FileOutputStream out = new FileOutputStream(cover)) {
      Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    long bookId = BookDb.createBook(TITLE, AUTHOR, NARRATOR, "Peldara", "2026", null, cover.getPath(),
        "http://bookplayer.example/books/QH01.xml", 3, 3, 6000, 3 * size, "QH01", "uuid-qh01", null);
    String[] local = {first.getPath(), second.getPath(), null};
    for (int i = 0; i < 3; i++) {
      AudioFileDb.createAudio(bookId, "http://bookplayer.example/audio/QH01/00" + (i + 1) + ".wav",
          local[i], size, i + 1, 2000);
      ChapterDb.createChapter(bookId, "Chapter " + (i + 1), "Part " + (i + 1), i + 1, 2000);
    }
    Db.closeDatabase();
    return bookId;
  }
}
