package com.peldara.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.android.internal.os.BackgroundThread;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's media store as MediaScannerConnection reaches it (authority "media"): the
 * "scan_file" call enters the file's row, read from the file itself (a WAV's length from its
 * header, its title, artist, album and track from its LIST/INFO chunk; a picture's kind from its
 * pixels), and answers with the row's Uri; rows are queried and deleted by that Uri. The scanner
 * runs on the device's background thread, which the tests run with {@link #settle}.
 */
public class MediaStoreHost extends ContentProvider {

  private static final String UNKNOWN = "<unknown>";

  private final Map<Uri, Object[]> mRows = new HashMap<Uri, Object[]>();
  private final Map<Uri, String[]> mColumns = new HashMap<Uri, String[]>();
  private int mNextId = 1;

  /** Registers the media store, holds the scanner's thread for {@link #settle}, and lets a file that is no audio fail in MediaPlayer as it does on the device. */
  public static void install() {
    Robolectric.setupContentProvider(MediaStoreHost.class, "media");
    shadowOf(BackgroundThread.get().getLooper()).pause();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = AppHost.mediaInfo(source);
      return info.duration < 0 ? null : info;
    });
  }

  /** Runs the scanner's thread and the main thread until neither has work left. */
  public static void settle() {
    ShadowLooper scanner = shadowOf(BackgroundThread.get().getLooper());
    ShadowLooper main = shadowOf(android.os.Looper.getMainLooper());
    do {
      scanner.idle();
      main.idle();
    } while (!scanner.isIdle() || !main.isIdle());
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public synchronized Bundle call(String method, String arg, Bundle extras) {
    Bundle out = new Bundle();
    if ("scan_file".equals(method)) {
      out.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
    }
    return out;
  }

  /** Enters the file's row as the device's scanner does and returns its Uri. */
  private Uri scan(File file) {
    String name = file.getName();
    String title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
    String[] columns;
    Object[] row;
    String kind;
    Map<String, String> riff = readRiff(file);
    if (riff != null) {
      kind = "audio/media";
      columns = new String[] {"_id", "_data", "title", "artist", "album", "track", "duration"};
      long ms = Long.parseLong(riff.get("size")) * 1000L / Long.parseLong(riff.get("rate"));
      row = new Object[] {mNextId, file.getPath(), or(riff.get("INAM"), title), or(riff.get("IART"), UNKNOWN),
          or(riff.get("IPRD"), UNKNOWN), riff.get("ITRK"), String.valueOf(ms)};
    } else {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      kind = bounds.outWidth > 0 ? "images/media" : "file";
      columns = new String[] {"_id", "_data", "title"};
      row = new Object[] {mNextId, file.getPath(), title};
    }
    Uri uri = Uri.parse("content://media/external/" + kind + "/" + mNextId++);
    mRows.put(uri, row);
    mColumns.put(uri, columns);
    return uri;
  }

  private static String or(String value, String otherwise) {
    return value == null ? otherwise : value;
  }

  /** A WAV file's byte rate, data size and INFO tags; null when the file is no WAV. */
  static Map<String, String> readRiff(File file) {
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      byte[] head = new byte[12];
      in.readFully(head);
      if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
          || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) {
        return null;
      }
      Map<String, String> riff = new HashMap<String, String>();
      readChunks(in, in.length(), riff);
      return riff.containsKey("rate") && riff.containsKey("size") ? riff : null;
    } catch (IOException e) {
      return null;
    }
  }

  private static void readChunks(RandomAccessFile in, long end, Map<String, String> riff) throws IOException {
    while (in.getFilePointer() + 8 <= end) {
      byte[] id = new byte[4];
      in.readFully(id);
      String chunk = new String(id, StandardCharsets.US_ASCII);
      long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
      long next = in.getFilePointer() + size + (size & 1);
      if (chunk.equals("fmt ")) {
        in.skipBytes(8);
        riff.put("rate", String.valueOf(Integer.reverseBytes(in.readInt())));
      } else if (chunk.equals("data")) {
        riff.put("size", String.valueOf(size));
      } else if (chunk.equals("LIST")) {
        in.readFully(id);
        if (new String(id, StandardCharsets.US_ASCII).equals("INFO")) {
          readChunks(in, in.getFilePointer() + size - 4, riff);
        }
      } else if (chunk.startsWith("I")) {
        byte[] text = new byte[(int) size];
        in.readFully(text);
        riff.put(chunk, new String(text, StandardCharsets.UTF_8).replace("\0", "").trim());
      }
      in.seek(next);
    }
  }

  /** Appends a LIST/INFO chunk with the given tags (INAM title, IART artist, IPRD album, ITRK track) to a WAV file. */
  public static File tag(File wav, String... idsAndValues) throws IOException {
    java.io.ByteArrayOutputStream info = new java.io.ByteArrayOutputStream();
    info.write("INFO".getBytes(StandardCharsets.US_ASCII));
    for (int i = 0; i < idsAndValues.length; i += 2) {
      byte[] text = (idsAndValues[i + 1] + "\0").getBytes(StandardCharsets.UTF_8);
      info.write(idsAndValues[i].getBytes(StandardCharsets.US_ASCII));
      info.write(le(text.length));
      info.write(text);
      if ((text.length & 1) == 1) {
        info.write(0);
      }
    }
    try (RandomAccessFile out = new RandomAccessFile(wav, "rw")) {
      out.seek(out.length());
      out.write("LIST".getBytes(StandardCharsets.US_ASCII));
      out.write(le(info.size()));
      out.write(info.toByteArray());
      out.seek(4);
      out.write(le((int) out.length() - 8));
    }
    return wav;
  }

  private static byte[] le(int v) {
    return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    Object[] row = mRows.get(uri);
    if (row == null) {
      return null;
    }
    MatrixCursor cursor = new MatrixCursor(mColumns.get(uri));
    cursor.addRow(row);
    return cursor;
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    mColumns.remove(uri);
    return mRows.remove(uri) == null ? 0 : 1;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
