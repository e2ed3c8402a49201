/*
 * Exports one book's record, its audio files and its chapters as an XML file under a fixed SD card
 * directory. writeBookDescriptionFile checks that the card is mounted, brackets a call to
 * writeXmlFile with Db.openDatabase and Db.closeDatabase, and shows a toast when the write fails.
 * writeXmlFile reads the book, series name, audio file and chapter cursors in that order, wrapping
 * each value in CDATA, then stores the finished file path back on the book record. Failures inside
 * writeXmlFile become a false return, while exceptions raised elsewhere in
 * writeBookDescriptionFile are passed to Trap.display.
 */
package com.peldara.player;

import android.app.Application;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class WriteLocalBookDescriptionFile
{
	private static final String TAG = "WriteLocalBookDescriptionFile";
	/**
	 * Every description file is written directly into this directory, which writeXmlFile creates
	 * first and gives up on if it cannot.
	 */
	private static final String BOOK_DESCRIPTION_FILE_DIRECTORY = "/sdcard/audiobooks/descriptions/";
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

	/**
	 * Values are wrapped in CDATA sections so characters such as < and & in names are written as
	 * they are instead of being escaped.
	 */
	private static final String DATA_START = "<![CDATA[";
	private static final String DATA_END = "]]>";
	/**
	 * A CRLF follows each element line except the final closing root tag.
	 */
	private static final String NEW_LINE = "\r\n";
	/**
	 * Used as the context for every toast and for Db.openDatabase.
	 */
	Application mApplication = null;

	public WriteLocalBookDescriptionFile(Application application)
	{
		mApplication = application;
	}

	/**
	 * Shows a toast when the card is unmounted or when writeXmlFile returns false, and returns
	 * nothing, so callers cannot see which of these happened.
	 */
	public void writeBookDescriptionFile(long aBookId)
	{
		try
		{
			if (!Utility.isSdCardMounted())
			{
				Toast.makeText(mApplication, "Unable to access SD card", Toast.LENGTH_LONG).show();
			}
			else
			{
				// The BookDb, SeriesDb, AudioFileDb and ChapterDb calls inside writeXmlFile run
				// between these two Db calls. Because writeXmlFile catches its own exceptions,
				// Db.closeDatabase is still reached when the write fails.
				Db.openDatabase(mApplication);

				boolean result = writeXmlFile(aBookId);

				Db.closeDatabase();

				if (!result)
				{
					Toast.makeText(mApplication, "Unable to write book description file", Toast.LENGTH_LONG).show();
				}
			}
		}
		catch (Exception exception)
		{
			Trap.display(647, exception);
		}
	}

	/**
	 * Returns true only after the file is closed and its path saved. It returns false when the
	 * directory cannot be created, when there is no book row, when the name is null, or on any
	 * exception.
	 */
	private boolean writeXmlFile(long aBookId)
	{
		// Both are declared outside the try so the catch block can close whatever is still open.
		Cursor bookRecord = null;
		OutputStreamWriter bookDescriptionWriter = null;
		try
		{

			boolean directoriesCreated = Utility.createDirectory(BOOK_DESCRIPTION_FILE_DIRECTORY);

			if (!directoriesCreated)
			{
				return false;
			}

			// Get the book record.
			bookRecord = BookDb.getBook(aBookId);

			// Only generate a book description file if there is a book record
			if (bookRecord.isAfterLast())
			{
				// Each early return closes the cursor itself because the catch block is not
				// reached on these paths.
				bookRecord.close();
				return false;
			}

			String bookName = bookRecord.getString(bookRecord.getColumnIndex("book_name"));

			// Only generate a book description file if the book has a name
			if (bookName == null)
			{
				bookRecord.close();
				return false;
			}

			// FileOutputStream truncates an existing file, so a book whose cleaned name matches an
			// earlier one replaces that file.
			String fileName = BOOK_DESCRIPTION_FILE_DIRECTORY + Utility.removeSpacesAndSymbols(bookName) + ".xml";

			File bookDescriptionFile = new File(fileName);

			FileOutputStream bookDescriptionStream = new FileOutputStream(bookDescriptionFile);
			BufferedOutputStream bufferedBookDescriptionStream = new BufferedOutputStream(bookDescriptionStream);
			// The charset named here matches the encoding stated in the XML declaration written
			// next.
			bookDescriptionWriter = new OutputStreamWriter(bufferedBookDescriptionStream, "utf8");

			// Write the XML declaration into the book description file  "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
			bookDescriptionWriter.write(XML_DECLARATION);
			bookDescriptionWriter.write(NEW_LINE);

			// Write the root '<audiobook>'
			bookDescriptionWriter.write("<audiobook>");
			bookDescriptionWriter.write(NEW_LINE);

			// Write the book name
			bookDescriptionWriter.write("<book_name>");
			bookDescriptionWriter.write(DATA_START);
			bookDescriptionWriter.write(bookName);
			bookDescriptionWriter.write(DATA_END);
			bookDescriptionWriter.write("</book_name>");
			bookDescriptionWriter.write(NEW_LINE);

			// Write the author name if there is one
			String authorName = bookRecord.getString(bookRecord.getColumnIndex("author_name"));

			// Null and empty values both leave the element out. The book name is only checked for
			// null, so an empty name still produces an empty book_name element.
			if (authorName != null && !authorName.equals(""))
			{
				bookDescriptionWriter.write("<author_name>");
				bookDescriptionWriter.write(DATA_START);
				bookDescriptionWriter.write(authorName);
				bookDescriptionWriter.write(DATA_END);
				bookDescriptionWriter.write("</author_name>");
				bookDescriptionWriter.write(NEW_LINE);
			}

			// Write the narrator name if there is one
			String narratorName = bookRecord.getString(bookRecord.getColumnIndex("narrator_name"));

			if (narratorName != null && !narratorName.equals(""))
			{
				bookDescriptionWriter.write("<narrator_name>");
				bookDescriptionWriter.write(DATA_START);
				bookDescriptionWriter.write(narratorName);
				bookDescriptionWriter.write(DATA_END);
				bookDescriptionWriter.write("</narrator_name>");
				bookDescriptionWriter.write(NEW_LINE);
			}

			// Write the publisher if there is one
			String publisher = bookRecord.getString(bookRecord.getColumnIndex("publisher"));

			if (publisher != null && !publisher.equals(""))
			{
				bookDescriptionWriter.write("<publisher>");
				bookDescriptionWriter.write(DATA_START);
				bookDescriptionWriter.write(publisher);
				bookDescriptionWriter.write(DATA_END);
				bookDescriptionWriter.write("</publisher>");
				bookDescriptionWriter.write(NEW_LINE);
			}

			// Write the copyright if there is one
			String copyright = bookRecord.getString(bookRecord.getColumnIndex("copyright"));

			if (copyright != null && !copyright.equals(""))
			{
				bookDescriptionWriter.write("<copyright>");
				bookDescriptionWriter.write(DATA_START);
				bookDescriptionWriter.write(copyright);
				bookDescriptionWriter.write(DATA_END);
				bookDescriptionWriter.write("</copyright>");
				bookDescriptionWriter.write(NEW_LINE);
			}

			// Write the image file name if there is one
			String imageFileName = bookRecord.getString(bookRecord.getColumnIndex("image_local_file_name"));

			if (imageFileName != null && !imageFileName.equals(""))
			{
				bookDescriptionWriter.write("<image_file_name>");
				bookDescriptionWriter.write(DATA_START);
				bookDescriptionWriter.write(imageFileName);
				bookDescriptionWriter.write(DATA_END);
				bookDescriptionWriter.write("</image_file_name>");
				bookDescriptionWriter.write(NEW_LINE);
			}

			// Write the series name if the book is part of a series
			long seriesId = bookRecord.getLong(bookRecord.getColumnIndex("series_id"));

			// A series_id of -1 means no series. Both series elements are written only when the
			// name lookup returns a non-empty name, so a book with series_id 7, name "X" and
			// sequence 2 gets <series_sequence><![CDATA[2]]></series_sequence> after its series
			// name.
			if (seriesId != -1)
			{
				String seriesName = SeriesDb.getSeriesName(seriesId);

				if (seriesName != null && !seriesName.equals(""))
				{
					bookDescriptionWriter.write("<series_name>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(seriesName);
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</series_name>");
					bookDescriptionWriter.write(NEW_LINE);

					bookDescriptionWriter.write("<series_sequence>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write("" + bookRecord.getInt(bookRecord.getColumnIndex("series_sequence")));
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</series_sequence>");
					bookDescriptionWriter.write(NEW_LINE);
				}
			}

			// The book cursor must be closed here because the same variable is reassigned to the
			// audio file cursor next, and the old cursor could not be closed after that.
			bookRecord.close();

			// Write out the list of audio files
			bookRecord = AudioFileDb.getAudioFiles(aBookId);

			// Each row becomes one audio_file element. An empty result writes none, and the loop
			// ends once moveToNext passes the last row.
			while (!bookRecord.isAfterLast())
			{
				bookDescriptionWriter.write("<audio_file>");
				bookDescriptionWriter.write(NEW_LINE);

				String localName = bookRecord.getString(bookRecord.getColumnIndex("local_name"));

				// Only null is checked here, so an empty local name still writes an empty
				// file_name element.
				if (localName != null)
				{
					bookDescriptionWriter.write("<file_name>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(localName);
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</file_name>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				long fileSize = bookRecord.getLong(bookRecord.getColumnIndex("file_size"));

				// A size of zero is treated as unknown and the element is left out. Duration below
				// follows the same rule.
				if (fileSize != 0)
				{
					bookDescriptionWriter.write("<file_size>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(fileSize + "");
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</file_size>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				int duration = bookRecord.getInt(bookRecord.getColumnIndex("duration"));

				if (duration != 0)
				{
					bookDescriptionWriter.write("<duration>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(duration + "");
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</duration>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				bookDescriptionWriter.write("</audio_file>");
				bookDescriptionWriter.write(NEW_LINE);

				bookRecord.moveToNext();
			}

			bookRecord.close();

			// Write out the list of chapters
			bookRecord = ChapterDb.getChapters(aBookId);

			while (!bookRecord.isAfterLast())
			{
				bookDescriptionWriter.write("<chapter>");
				bookDescriptionWriter.write(NEW_LINE);

				String chapterHeading = bookRecord.getString(bookRecord.getColumnIndex("chapter_heading"));

				if (chapterHeading != null)
				{
					bookDescriptionWriter.write("<heading>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(chapterHeading);
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</heading>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				String chapterTitle = bookRecord.getString(bookRecord.getColumnIndex("chapter_title"));

				if (chapterTitle != null)
				{
					bookDescriptionWriter.write("<title>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(chapterTitle);
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</title>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				// Chapter duration is read as a long, whereas audio file duration above is read as
				// an int.
				long duration = bookRecord.getLong(bookRecord.getColumnIndex("duration"));

				if (duration != 0)
				{
					bookDescriptionWriter.write("<duration>");
					bookDescriptionWriter.write(DATA_START);
					bookDescriptionWriter.write(duration + "");
					bookDescriptionWriter.write(DATA_END);
					bookDescriptionWriter.write("</duration>");
					bookDescriptionWriter.write(NEW_LINE);
				}

				bookDescriptionWriter.write("</chapter>");
				bookDescriptionWriter.write(NEW_LINE);

				bookRecord.moveToNext();
			}

			bookRecord.close();

			// Write the closing root
			bookDescriptionWriter.write("</audiobook>");

			// Closing the writer also closes the buffered and file streams beneath it, so no
			// separate close is needed for them.
			bookDescriptionWriter.flush();
			bookDescriptionWriter.close();

			Toast.makeText(mApplication, "Book description has been written out to "+fileName, Toast.LENGTH_LONG).show();

			// The path is recorded only after the file has been fully written and closed, so a
			// failed write never updates the book record.
			BookDb.updateBookDescriptionFileName(aBookId, fileName);

			return true;
		}
		catch (Exception exception)
		{
			// The exception message is logged only in debug builds. Release builds report nothing
			// beyond the toast shown by the caller.
			if (BuildOptions.isDebugBuild())
			{
				Log.i(TAG, "Error writing book description file " + exception.getMessage());
			}

			// Closing can itself throw, so it is wrapped in its own try. Either way the method
			// returns false.
			try
			{
				if (bookRecord != null)
				{
					bookRecord.close();
				}
				if (bookDescriptionWriter != null)
				{
					bookDescriptionWriter.close();
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}
	}
}
