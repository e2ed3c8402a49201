package com.peldara.player;

import android.app.Application;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads a book description XML from an http URL or an absolute file path and stores the book, its
 * series, audio files and chapters in the database. The constructor opens the database and
 * parseBookDescriptionXml closes it, so each instance serves a single call.
 */
public class ReadBookDescriptionFile
{
    private final static String TAG = "ReadBookDescriptionFile";
	/**
	 * Retries after the first attempt, so up to five reads in total.
	 */
	private final static int READ_BOOK_ERROR_RETRY_COUNT = 4;
	private final static String UNEXPECTED_RESPONSE_MESSAGE = "Server returned unexpected response ";

	private Book mBook = null;
	private String mLastErrorMessage = null;
	private Application mApplication = null;

	/**
	 * Class constructor.
	 */
	public ReadBookDescriptionFile(Application application)  
	{
		try
		{
			// Open the database to save book information to it.
			
			Db.openDatabase(application);
			mApplication = application;
		}
		catch (Exception ex)
		{
			Trap.display(578, ex);
		}
	}

	/**
	 * Read an audiobook's description xml file into memory and store its information in the database.
	 * @param  bookDescriptionUrl  Identifier of the file to read.  This is either a url address 
	 *                             on the internet, or a file name on the sd card.
	 * @return                     Book identifier or -1 if no book was read.
	 */
	public long parseBookDescriptionXml(
		String bookDescriptionUrl)
	{
		long bookId = -1;
		
		try		
		{
			boolean isSdCardFile = false;
			
			if (bookDescriptionUrl.startsWith("http://") == true)
			{
				readBookDescriptionFromInternetAndRetryIfNeeded(bookDescriptionUrl);
			}
			else if (bookDescriptionUrl.startsWith("/") == true)
			{
				readBookDescriptionFromLocalFile(bookDescriptionUrl);
				
				isSdCardFile = true;
			}
			
			if (mBook != null)
			{
				// A matching book already in the database keeps its id, and nothing is added.
				bookId = getExistingBookId();
				
				if (bookId == -1)
				{
					try
					{
						bookId = addBookToDatabase();
						
						// A book read from a local file is marked as fully downloaded. Only books
						// read from the internet are passed to FacebookService.
						if (isSdCardFile == true)
						{
							BookDb.updateAllFilesDownloaded(bookId, true);
						}
						else if (Preferences.getFacebookPostBookDownload() == true)
						{
							String seriesName = mBook.getSeriesName();
							if ((seriesName != null) &&
								(mBook.getSeriesSequence() > 0))
							{
								// Example: series "Tales" with sequence 3 becomes "Tales #3". A
								// sequence of 0 or less adds nothing.
								seriesName += " #" + mBook.getSeriesSequence();
							}
							
							FacebookService.bookDownloaded(mApplication, bookId, mBook.getBookName(), seriesName, mBook.getAuthorName());
						}
					}
					catch (Exception ex)
					{
						// If addBookToDatabase throws, bookId stays -1. A failure after it leaves
						// the new id to be returned.
						mLastErrorMessage = "Error saving book information to the database\n  " + ex.getMessage();
						if (BuildOptions.isDebugBuild() == true)
						{
							Log.e(TAG, mLastErrorMessage);
						}
					}
				}
				
				mBook.release();
				mBook = null;
			}
		}
		catch (Exception ex)
		{
			mLastErrorMessage = ex.getMessage();
			if (BuildOptions.isDebugBuild())
			{
				Log.e(TAG, mLastErrorMessage);
			}
		}

		// This runs even after an error, so the database opened in the constructor is always
		// closed. Clearing mApplication means the instance is not reused.
		try
		{
			// All done, close the database.
			
			Db.closeDatabase();
			mApplication = null;
		}
		catch (Exception ex)
		{
			Trap.display(579, ex);
		}
		
		return bookId;
	}

	/**
	 * Each message is returned once. Later calls get null until another error occurs.
	 */
	public String getLastErrorMessage()
	{
		String lastErrorMessage = mLastErrorMessage;
		
		mLastErrorMessage = null;
		
		return lastErrorMessage;
	}
	
	/**
	 * A row with the same name is checked by book code, then narrator, then author. An id is
	 * dropped only when one side has a value and the other has none. Equal values keep the id,
	 * differing values move on to the next field, and running past the author check keeps the id.
	 */
	private long getExistingBookId()
	{
		long bookId = -1;

		Cursor bookCursor = BookDb.getBookByName(mBook.getBookName());
		
		if (bookCursor.getCount() > 0)
		{
			bookId = bookCursor.getLong(bookCursor.getColumnIndex("_id"));
			
			String bookCode = mBook.getBookCode();
			String audioBooksDotComBookCode = bookCursor.getString(bookCursor.getColumnIndex("book_code"));
			
			String authorName = mBook.getAuthorName();
			String libriVoxAuthorName = bookCursor.getString(bookCursor.getColumnIndex("author_name"));
	
			String narratorName = mBook.getNarratorName();
			String libriVoxNarratorName = bookCursor.getString(bookCursor.getColumnIndex("narrator_name"));
	
			bookCursor.close();
			
			// Check to see if the book is the same.
			
			if ((bookCode == null) && (audioBooksDotComBookCode != null))
			{
				bookId = -1;
			}
			else if ((bookCode != null) && (audioBooksDotComBookCode == null))
			{
				bookId = -1;
			}
			else if ((bookCode != null) && (bookCode.equals(audioBooksDotComBookCode) == true))
			{
				// Same book code, keep the existing book identifier.
			}
	
			else if ((narratorName == null) && (libriVoxNarratorName != null))
			{
				bookId = -1;
			}
			else if ((narratorName != null) && (libriVoxNarratorName == null))
			{
				bookId = -1;
			}
			else if ((narratorName != null) && (narratorName.equals(libriVoxNarratorName) == true))
			{
				// Same narrator, keep the existing book identifier.
			}
	
			else if ((authorName == null) && (libriVoxAuthorName != null))
			{
				bookId = -1;
			}
			else if ((authorName != null) && (libriVoxAuthorName == null))
			{
				bookId = -1;
			}
			else if ((authorName != null) && (authorName.equals(libriVoxAuthorName) == true))
			{
				// Book appears to be a duplicate, keep the existing book identifier.
			}
		}
		else
		{
			bookCursor.close();
		}
		
		return bookId;
	}
	
	private long addBookToDatabase() throws RuntimeException
	{
		String bookCode = mBook.getBookCode();
				
        // Try to rename old book code directories to the new book code directory names.
        
    	renameOldDirectory(bookCode, mBook.getOldBookCode2());
		renameOldDirectory(bookCode, mBook.getOldBookCode1());

        // Download book cover image.
        
        mBook.downloadImage();

		// Create the book in the system.
        
 		long rowId = BookDb.createBook(
 			mBook.getBookName(),
 			mBook.getAuthorName(),
 			mBook.getNarratorName(),
 			mBook.getPublisher(),
 			mBook.getCopyright(),
 			mBook.getImageUrl(),
 			mBook.getImageFileName(),
 			mBook.getBookDescriptionUrl(),
 			mBook.getNumberOfAudioFiles(),
 			mBook.getNumberOfChapters(),
 			mBook.getBookDuration(),
 			mBook.getBookSize(),
 			bookCode,
 			mBook.getUuid(),
 			mBook.getLastModifiedTime());
 		
		if (BuildOptions.isDebugBuild())
		{
			Log.d(TAG, "addBookToDatabase call to BookDb.createBook returned bookId " + rowId);
		}
		
		// A negative row id means the book insert failed. Nothing was created, so there is nothing
		// to undo.
		if (rowId < 0)
 		{
 			throw new RuntimeException("Error creating book entry");
 		}

 		try
 		{
			// Save the book entry's full name if it was specified in the book description xml file.
		
			if (mBook.getFullBookName() != null)
			{
				BookDb.setFullBookName(rowId, mBook.getFullBookName());
			}
			
			addSeriesToDatabase(rowId);
			addAudioFilesToDatabase(rowId);
			addChaptersToDatabase(rowId);
 		}
 		catch (Exception ex)
 		{
 			// Any failure while adding the full name, series, audio files or chapters deletes the
 			// new book row. The caller then sees the error and returns -1.
 			BookDb.deleteBook(rowId);
 		
 			// Re-throw the exception.
 				
 			throw new RuntimeException(ex.getMessage());
 		}
 		
 		return rowId;
	}
	
	private void addSeriesToDatabase(
		long bookId) throws RuntimeException
	{
		if (mBook.getSeriesName() != null)
		{
			long seriesId = SeriesDb.createSeries(mBook.getSeriesName(), mBook.getAuthorName());
			if (seriesId < 0)
			{
				throw new RuntimeException("Error creating series entry");
			}

			if (BookDb.updateSeriesInformation(bookId, seriesId, mBook.getSeriesSequence()) == false)
			{
				throw new RuntimeException("Error updating book series information");
			}
			
			// Records the series as current in Library, or -1 when the book has no series.
			Library.setCurrentSeriesId(seriesId);
		}
		else
		{
			Library.setCurrentSeriesId(-1);
		}
	}
 	
	private void addAudioFilesToDatabase(
		long bookId) throws RuntimeException
	{
		// Save the book's audio file information to the database.

		for (int audioFileNumber = 0; audioFileNumber < mBook.getNumberOfAudioFiles(); audioFileNumber++)
		{
			AudioFile audioFile = mBook.getAudioFile(audioFileNumber);

			long rowId = AudioFileDb.createAudio(bookId, 
				audioFile.getInternetUrl(), 
				audioFile.getFileName(), 
				audioFile.getFileSize(), 
				audioFile.getSequence(), 
				audioFile.getDuration());
			
			if (rowId < 0)
			{
				throw new RuntimeException("Error creating audio file entry");
			}
		}
	}
	
	private void addChaptersToDatabase(
		long bookId) throws RuntimeException
	{
		// Save the book's chapter information to the database.

		for (int chapterNumber = 0; chapterNumber < mBook.getNumberOfChapters(); chapterNumber++) 
		{
			Chapter chapter = mBook.getChapter(chapterNumber);

			long rowId = ChapterDb.createChapter(bookId,
				chapter.getHeading(),
				chapter.getTitle(), 
				chapter.getSequence(),
				chapter.getDuration());
			
			if (rowId < 0)
			{
				throw new RuntimeException("Error creating chapter entry");
			}
		}
	}

	/* 
	 * This routine is called to rename any older directories associated with this book to the
	 * directory named after the current book code.
	 */
	private void renameOldDirectory(
		String bookCode,
		String bookCodeToRenameFrom)
	{
		// If the old book code is an empty string, then it wasn't specified in the book description xml file.
		
		if (bookCodeToRenameFrom.equals("") == false)
		{
			if (bookCodeToRenameFrom.equals(bookCode) == false)
			{
				String oldDirectoryName = DownloadService.getSdCardDirectory(bookCodeToRenameFrom);
				File oldFileOrDirectory = new File(oldDirectoryName);
				// Renames only when the old path is a directory and the new path does not exist
				// yet, so an existing directory is never replaced.
				if (oldFileOrDirectory.exists() == true)
				{
					// Old directory exists.  Rename it to the new directory name so we don't 
					// unnecessarily redownload all the audio files.
					
					if (oldFileOrDirectory.isDirectory() == true)
					{
						String newDirectoryName = DownloadService.getSdCardDirectory(bookCode);
						File newFileOrDirectory = new File(newDirectoryName);
						if (newFileOrDirectory.exists() == false)
						{
							oldFileOrDirectory.renameTo(newFileOrDirectory);
						}
					}
				}
			}
		}
	}
	
	private void readBookDescriptionFromLocalFile(
		String bookDescriptionFileName) throws RuntimeException
	{
		BookHandler bookHandler = null;
		FileInputStream fileInputStream = null;
		
		try
		{
			fileInputStream = new FileInputStream(bookDescriptionFileName);
	
			// Get a SAXParser from the SAXParserFactory.
			
			SAXParserFactory sAXParserFactory = SAXParserFactory.newInstance(); 
			sAXParserFactory.setNamespaceAware(true);
	        SAXParser sAXParser = sAXParserFactory.newSAXParser(); 
	
	        // Get the XMLReader of the SAXParser we created.
	        
	        XMLReader xMLReader = sAXParser.getXMLReader(); 

	        // Do not resolve external entities in the xml file.

	        try
	        {
	        	// With external entities off, the parser does not load files or URLs named inside
	        	// the document. A parser that lacks these features still parses without them.
	        	xMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch (Exception ex)
	        {
	        	// The parser does not support these features.
	        }
	
	        // Create a new ContentHandler and apply it to the XML-Reader.

	        bookHandler = new BookHandler(true);
	        xMLReader.setContentHandler(bookHandler);
			
			// Parse the xml file.
			
	        InputSource inputSource = new InputSource(fileInputStream);
	        // The byte stream is declared as UTF-8 for the parser.
	        inputSource.setEncoding("utf-8");
			
	        xMLReader.parse(inputSource);
					
			// Return XML containers.
	        
	        mBook = bookHandler.getBook();
	        
	        bookHandler.release(false);
	        
	        bookHandler = null;
		}
		catch (Exception ex)
		{
			if (bookHandler != null)
			{
				bookHandler.release(true);
				bookHandler = null;
			}
			
			// Re-throw the exception message.
			
			throw new RuntimeException(ex.getMessage());
		}
		finally
		{
			if (fileInputStream != null)
			{
				try
				{
					fileInputStream.close();
				}
				catch (IOException closeEx)
				{
					// Nothing more can be done here.
				}
			}
		}
	}

	private void readBookDescriptionFromInternetAndRetryIfNeeded(
		String bookDescriptionFileUrl) 
	{
		try
		{
			if (BuildOptions.isDebugBuild() == true)
			{
				Log.i(TAG, "Reading book URL " + bookDescriptionFileUrl);
			}
			
			int retryCount = 0;
			
			boolean doRetry = false;
			
			do
			{
				doRetry = false;

				try
				{
					readBookDescriptionFromInternet(bookDescriptionFileUrl);
				}
				catch (Exception ex)
				{
					// Retry if the data was empty.

					if ((ex.getMessage() != null) &&
						((ex.getMessage().equals("At line 1, column 0: no element found")) ||
						 (ex.getMessage().startsWith(UNEXPECTED_RESPONSE_MESSAGE)) == true) &&
						(retryCount < READ_BOOK_ERROR_RETRY_COUNT))
					{
						if (BuildOptions.isDebugBuild() == true)
						{
							Log.e(TAG, "Retry reading book because no data was returned");
						}

						retryCount++;
						
						doRetry = true;
					}
					
					if (doRetry == false)
					{
						mLastErrorMessage = "Error reading audiobook description file " + ex.getMessage();
						
						if (BuildOptions.isDebugBuild() == true)
						{
							Log.e(TAG, "Error reading audiobook description file " + ex.getMessage());
						}
						
						break;
					}
				}
			} while (doRetry == true);
		}
		catch (Exception ex)
		{
			Trap.display(930, ex);
		}
	}

	private void readBookDescriptionFromInternet(
		String bookDescriptionFileUrl) throws IOException
	{
		BookHandler bookHandler = null;
		InputStream inputStream = null;
		InputStream originalInputStream = null;
		HttpURLConnection connection = null;

		// Create a URL we want to load some xml-data from.
		
		URL url = new URL(bookDescriptionFileUrl);
		
		try
		{
			// Connect to webserver here.
			
			boolean acceptGzipEncoding = true;
			// Gzip is requested, but the stream is only unwrapped when Content-Encoding says gzip,
			// compared after trimming and lowercasing.
			connection = Utility.connectWithRetry(url, acceptGzipEncoding);
			
			int responseCode = connection.getResponseCode();
			if (responseCode != 200)
			{
				if (BuildOptions.isDebugBuild() == true)
				{
					Log.e(TAG, UNEXPECTED_RESPONSE_MESSAGE + responseCode);
				}
				
				// This exception is caught below and rethrown with the same message, which the
				// retry check matches by prefix.
				connection.disconnect();

				throw new RuntimeException(UNEXPECTED_RESPONSE_MESSAGE + responseCode);
			}
			
			// Upon 200 (HTTP OK), read the return data.
			
			inputStream = connection.getInputStream();

			String contentEncoding = connection.getHeaderField("Content-Encoding");
			if ((contentEncoding != null) &&
				(contentEncoding.trim().toLowerCase().equals("gzip") == true))
			{
				// The raw stream is kept so both it and the gzip wrapper get closed.
				originalInputStream = inputStream;
				inputStream = new GZIPInputStream(inputStream);
			}

			if (BuildOptions.isDebugBuild() == true)
			{
				// A non-zero value dumps the body to the log, which consumes it. The method then
				// returns without setting mBook.
				int logCount = 0; // Set to a non-zero value if you need a debug log of the response data.
				if (logCount > 0)
				{
					Utility.logResponseBody(inputStream);

					inputStream.close();
					inputStream = null;
					if (originalInputStream != null)
					{
						originalInputStream.close();
						originalInputStream = null;
					}
					
					connection.disconnect();
					connection = null;
					
					return;
				}
			}

	        InputSource inputSource = new InputSource(inputStream);
			inputSource.setEncoding("utf-8");
			
			// Get a SAXParser from the SAXParserFactory.
			
			SAXParserFactory sAXParserFactory = SAXParserFactory.newInstance(); 
			sAXParserFactory.setNamespaceAware(true);
	        SAXParser sAXParser = sAXParserFactory.newSAXParser(); 
	
	        // Get the XMLReader of the SAXParser we created.
	        
	        XMLReader xMLReader = sAXParser.getXMLReader(); 

	        // Do not resolve external entities in the downloaded xml.

	        try
	        {
	        	xMLReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch (Exception ex)
	        {
	        	// The parser does not support these features.
	        }
	
	        // Create a new ContentHandler and apply it to the XML-Reader.

	        bookHandler = new BookHandler(false);
	        xMLReader.setContentHandler(bookHandler);
			
			// Parse the xml file.
			
	        xMLReader.parse(inputSource);
					
			// Close connections.

			inputStream.close();
			inputStream = null;
			if (originalInputStream != null)
			{
				originalInputStream.close();
				originalInputStream = null;
			}
			
			connection.disconnect();
			connection = null;

			// Return XML containers.
	        
	        mBook = bookHandler.getBook();
	        
	        bookHandler.release(false);
	        
	        // Only internet reads record the URL on the book. createBook stores it through
	        // getBookDescriptionUrl.
	        mBook.setBookDescriptionXmlUrl(bookDescriptionFileUrl);
	        
	        bookHandler = null;
		}
		catch (Exception ex)
		{
			if (bookHandler != null)
			{
				bookHandler.release(true);
				bookHandler = null;
			}
			
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException closeEx)
				{
					// Nothing more can be done here.
				}
			}
			if (originalInputStream != null)
			{
				try
				{
					originalInputStream.close();
				}
				catch (IOException closeEx)
				{
					// Nothing more can be done here.
				}
			}
			if (connection != null)
			{
				connection.disconnect();
			}
			
			String exMessage = ex.getMessage();
			
			if (BuildOptions.isDebugBuild() == true)
			{
				Log.e(TAG, "Unable to read book description file " + exMessage);
			}

			// Re-throw the exception.

			throw new RuntimeException(exMessage);
		}
	}
}
