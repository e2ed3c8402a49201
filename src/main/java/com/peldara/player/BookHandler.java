package com.peldara.player;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds one Book from an audiobook description. Local and downloaded files keep
 * different fields, chosen by the constructor flag. A Book is kept only if
 * checkIfBookInformationIsValid succeeds before the document ends.
 */
public class BookHandler extends DefaultHandler
{	
	// Indicates if all of the book information is definitely present
	private boolean mBookInformationIsComplete = false; 
	
	// Indicates if the book description being read is the local one
	// and not the downloaded one
	private boolean mIsLocalBookDescriptionFile = false;
	
	// Book information being parsed from the XML file
	private Book mBook = null;
	private AudioFile mAudio = null;
	private Chapter mChapter = null;
	/**
	 * Sequences are 1-based and follow document order, e.g. the third audio_file gets 3.
	 */
	private int mNextAudioFileSequence = 1;
	private int mNextChapterSequence = 1;
	private StringBuffer mStringBuffer = new StringBuffer();
	
	// Constructor just sets the book description file type
	public BookHandler(boolean isLocalBookDescriptionFile)
	{
		mIsLocalBookDescriptionFile = isLocalBookDescriptionFile;
	}

	// Release the book, audio file, or chapter objects
	public void release(boolean releaseBook)
	{
		try
		{
			// Release the book only if requested
			if (mBook != null)
			{
				// With false the caller keeps ownership of the Book returned by getBook, so only
				// the reference is dropped.
				if (releaseBook)
					mBook.release();
				
				mBook = null;
			}
			
			if (mAudio != null)
			{
				mAudio.release();
				mAudio = null;
			}
			
			if (mChapter != null)
			{
				mChapter.release();
				mChapter = null;
			}
			
			// After this the buffer is null, so this handler is not meant for another parse.
			mStringBuffer = null;
		}
		catch (Exception e)
		{
			Trap.display(794, e);
		}
	}
	
	// Get the book object obtained during parsing
	public Book getBook()
	{
		return mBook;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// This method can be called more than once per element, so the
		// characters are accumulated and used when the end element occurs.
		
		try
		{
			mStringBuffer.append(ch, start, length);
		}
		catch (Exception e)
		{
			Trap.display(795, e);
		}
	}
	
	@Override
	public void startDocument()
	{
		mBookInformationIsComplete = false; // Sanity check
	}
	
	@Override
	public void endDocument()
	{
		// Remove the book object memory if the book information
		// is not complete (even if it contains none of the
		// information it is supposed to have)
		
		try
		{
			// A parse that threw partway, or never closed audiobook, leaves no Book behind.
			if (!mBookInformationIsComplete)
				release(true);
		}
		catch (Exception e)
		{
			Trap.display(808, e);
		}
	}
	
	@Override
	public void startElement(String uri, String name, String qualifiedName, Attributes attributes) throws SAXException
	{
		// If we already have a complete book then there must be a problem with the file
		if (mBookInformationIsComplete)
			throw new SAXException("Found element " + name + " after end of audiobook");

		// A second audiobook start before the first is complete replaces the Book being built.
		if (name.equalsIgnoreCase("audiobook"))
		{
			// Start of new audio book
			mBook = new Book();
		}
		else
		{
			// Sanity test that the start element is part of an audiobook
			if (mBook == null)
				throw new SAXException("Element " + name + " is not part of an audiobook");
			
			// Get the new element
			if (name.equalsIgnoreCase("audio_file"))
			{
				// audio_file and chapter may not nest in each other, so at most one of mAudio and
				// mChapter is set.
				if (mAudio != null)
					throw new SAXException("Found an audio_file start inside an audio_file");
				if (mChapter != null)
					throw new SAXException("Found an audio_file start inside a chapter");
				
				mAudio = new AudioFile();
				mAudio.setSequence(mNextAudioFileSequence);
				mNextAudioFileSequence++;
			}
			else if (name.equalsIgnoreCase("chapter"))
			{
				if (mChapter != null)
					throw new SAXException("Found a chapter start inside a chapter");
				if (mAudio != null)
					throw new SAXException("Found a chapter start inside an audio_file");
				
				mChapter = new Chapter();
				mChapter.setSequence(mNextChapterSequence);
				mNextChapterSequence++;
			}
		}
		
		// Erase current string data and setup for new data
		clearStringBuffer();
	}

	@Override
	public void endElement(String uri, String name, String qualifiedName) throws SAXException
	{
		// As above
		if (mBook == null)
			throw new SAXException("End element " + name + " is not part of an audiobook");
		if (mBookInformationIsComplete)
			throw new SAXException("Found end element " + name + " after end of audiobook");
		
		// Get the string data that was read
		String str = mStringBuffer.toString().trim();		
		// Elements with text set fields. Elements without text close audio_file, chapter or
		// audiobook.
		if (!str.equals(""))
		{
			if (name.equalsIgnoreCase("file_url"))
			{
				if (mAudio == null)
					throw new SAXException("End " + name + "is not inside an audiobook");
				
				if (!mIsLocalBookDescriptionFile)
					mAudio.setInternetUrl(str); // This value isn't in the local file
			}
			else if (name.equalsIgnoreCase("heading"))
			{
				if (mChapter == null)
					throw new SAXException("End " + name + "is not inside a chapter");
				
				mChapter.setHeading(str);
			}
			else if (name.equalsIgnoreCase("title"))
			{
				if (mChapter == null)
					throw new SAXException("End " + name + "is not inside a chapter");
				
				mChapter.setTitle(str);
			}
			else if (name.equalsIgnoreCase("file_name"))
			{
				if (mAudio == null)
					throw new SAXException("End " + name + "is not inside an audiobook");
				
				if (mIsLocalBookDescriptionFile)
					mAudio.setLocalFileName(str);
			}
			else if (name.equalsIgnoreCase("duration"))
			{
				// Duration applies to the current chapter or audio file
				try
				{
					// Text outside int range, or not a number, becomes a SAXException. A negative
					// value is accepted.
					int duration = Integer.parseInt(str);
					if (mChapter != null)
						mChapter.setDuration(duration);
					else
					if (mAudio != null)
						mAudio.setDuration(duration);
					else
						throw new SAXException("End " + name + "is not inside an audiobook or chapter");
				}
				catch (Exception e)
				{
					throw new SAXException("Found invalid duration value " + str);
				}
			}
			else if (name.equalsIgnoreCase("file_size"))
			{
				if (mAudio == null)
					throw new SAXException("End " + name + "is not inside an audiobook");
				
				try
				{
					// Sizes above Integer.MAX_VALUE fail here. Local files get their real size as
					// a long in readLocalFileSettings.
					int fileSizeInBytes = Integer.parseInt(str);
					mAudio.setFileSize(fileSizeInBytes);
				}
				catch (Exception e)
				{
					throw new SAXException("Found invalid file_size " + str);
				}
			}
			else if (name.equalsIgnoreCase("book_name"))
			{
				mBook.setBookName(str);
			}
			else if (name.equalsIgnoreCase("author_name"))
			{
				mBook.setAuthorName(str);
			}
			else if (name.equalsIgnoreCase("narrator_name"))
			{
				mBook.setNarratorName(str);
			}
			else if (name.equalsIgnoreCase("publisher"))
			{
				mBook.setPublisher(str);
			}
			else if (name.equalsIgnoreCase("copyright"))
			{
				mBook.setCopyright(str);
			}
			else if (name.equalsIgnoreCase("image_url") || name.equalsIgnoreCase("album_cover"))
			{
				// Does not apply to the local book description
				
				if (!mIsLocalBookDescriptionFile)
					mBook.setImageUrl(str);
			}
			else if (name.equalsIgnoreCase("image_file_name"))
			{
				// Only applies to the local book description, not
				// with downloaded book description files.
				
				if (mIsLocalBookDescriptionFile)
					mBook.setImageFileName(str);
			}
			else if (name.equalsIgnoreCase("uuid"))
			{
				// Only applies to the downloaded book description
				// Not with the local, saved book description file.
				
				if (!mIsLocalBookDescriptionFile)
					mBook.setUuid(str);
			}
			else if (name.equalsIgnoreCase("last_modified"))
			{
				// Only applies to the downloaded book description
				// Not with the local, saved book description file.
				
				if (!mIsLocalBookDescriptionFile)
					mBook.setLastModifiedTime(str);
			}
			else if (name.equalsIgnoreCase("book_code"))
			{
				// Only applies to the downloaded book description.
				
				if (!mIsLocalBookDescriptionFile)
					mBook.setBookCode(str);
			}
			else if (name.equalsIgnoreCase("series_sequence"))
			{
				try
				{
					int seriesSequence = Integer.parseInt(str);
					mBook.setSeriesSequence(seriesSequence);
				}
				catch (Exception e)
				{
					throw new SAXException("Invalid series sequence value " + str);
				}
			}
			else if (name.equalsIgnoreCase("full_book_name"))
			{
				mBook.setFullBookName(str);
			}
			else if (name.equalsIgnoreCase("series_name"))
			{
				mBook.setSeriesName(str);
			}
			else if (name.equalsIgnoreCase("slug"))
			{
				// "slug" is a duplicate of the book code
				
				mBook.setBookCode(str);
			}
			else
			{
				// There is probably no way to handle this when not in debug mode
				if (BuildOptions.isDebugBuild())
					throw new SAXException("Unexpected end element " + name + " with value " + str);
			}
		}
		else
		{
			// Some of the ends that don't have string data
			if (name.equalsIgnoreCase("audio_file"))
			{
				// The end of an audio file
				if (mAudio == null)
					throw new SAXException("Found audio_file end without a previous audio_file start");
				
				// The required field matches the one stored for this file type: file_name locally,
				// file_url from the server.
				if (mIsLocalBookDescriptionFile)
				{
					// When reading the local file all that is required is the file name
					if (mAudio.getFileName() == null)
						throw new SAXException("Found audio_file end without a file_name");
				}
				else
				{
					// When reading the description on the file server the URL is required
					if (mAudio.getInternetUrl() == null)
						throw new SAXException("Found audio_file end without a file_url");
				}
				
				// Add the audio file
				mBook.addAudioFile(mAudio);
				mAudio = null;
			}
			else if (name.equalsIgnoreCase("chapter"))
			{
				// Add this chapter if the chapter has valid information
				if (mChapter == null)
					throw new SAXException("Found chapter end without a previous chapter start");
				if (mChapter.getHeading() == null)
					throw new SAXException("Found chapter end without a heading");
				
				mBook.addChapter(mChapter);
				mChapter = null;
			}
			else if (name.equalsIgnoreCase("audiobook"))
			{
				// Check that the required information
				// for the book was obtained
				checkIfBookInformationIsValid();
			}
			else
			{
				// There is probably no way to handle this when not in debug mode.
				// Ignore unused section ends, sometimes the XML file elements
				// have children nested in them and we get echos of the parent
				// element.
				
				if (BuildOptions.isDebugBuild())
				{
					// Here a title or file_size with no text is ignored; elsewhere it is an error.
					if (!name.equalsIgnoreCase("title") &&
						!name.equalsIgnoreCase("file_size"))
					{
						// "title" and "file_size" ends with no string data are expected
						
						throw new SAXException("Unexpected end element " + name + " with no value");
					}
				}
			}
		}
		
		// Done with this data, reuse for the next element
		clearStringBuffer();
	}
	
	/**
	 * Throws on the first failed rule. mBookInformationIsComplete becomes true only if every rule
	 * passes.
	 */
	public void checkIfBookInformationIsValid() throws SAXException
	{
		if (mBook.getBookName() == null)
			throw new SAXException("Book name was not specified");
		
		int numberOfAudioFiles = mBook.getNumberOfAudioFiles();
		if (numberOfAudioFiles == 0)
			throw new SAXException("No audio files were specified");
		
		int numberOfChapters = mBook.getNumberOfChapters();
		if (numberOfChapters == 0)
			throw new SAXException("No chapters were specified");
		
			
		// Verify that each audio file's summed duration, chapter's summed
		// duration, and overall audio book duration match.
		int lastAudioFileEndPosition = 0; // This is also the overall duration
		// long so the summed file sizes of many files do not overflow.
		long bookSize = 0;
		boolean someAudioFilesHaveZeroDuration = false;
		for (int i = 0; i < numberOfAudioFiles; ++i)
		{
			AudioFile audio = mBook.getAudioFile(i);

			// Check if the file exists on the device.  We will then get the
			// file time and compare it with the file end position that we
			// are counting.  If it's not the same then there must be a 
			// discrepancy between the book description file and the actual
			// file.  Regardless, we will use the actual determined values.
			
			// This only ever applies to the local file.
			
			if (mIsLocalBookDescriptionFile)
				readLocalFileSettings(audio, lastAudioFileEndPosition);
			
			if (audio.getDuration() == 0)
				someAudioFilesHaveZeroDuration = true;
			
			lastAudioFileEndPosition += audio.getDuration();
			bookSize += audio.getFileSize();
		}
		
		int lastChapterEndPosition = 0;
		boolean someChaptersHaveZeroDuration = false;
		for (int i = 0; i < numberOfChapters; ++i)
		{
			Chapter chapter = mBook.getChapter(i);
			
			if (chapter.getDuration() == 0)
				someChaptersHaveZeroDuration = true;
			
			lastChapterEndPosition += chapter.getDuration();
		}

		// Check durations, initially assume the book is deemed to be correct
		// if the audio file durations and chapter durations match.
		if (lastAudioFileEndPosition != lastChapterEndPosition)
			throw new SAXException("Audio file durations " + lastAudioFileEndPosition + " and chapter durations " + lastChapterEndPosition + " do not match");
		
		// Check for other failure causes.  The title information was checked above.
		// However, some of the audio file or chapter durations might not be specified.
		// Also, the number of audio files and number of chapters might accidentally
		// match and yet different durations are used.
		if (numberOfAudioFiles != numberOfChapters)
		{
			if (someAudioFilesHaveZeroDuration)
				throw new SAXException("Some audio files have zero duration and the number of audio files " + numberOfAudioFiles + " does not match the number of chapters " + numberOfChapters);
			else
			if (someChaptersHaveZeroDuration)
				throw new SAXException("Some chapters have zero duration and the number of audio files " + numberOfAudioFiles + " does not match the number of chapters " + numberOfChapters);
			else
			if (lastAudioFileEndPosition == 0)
				throw new SAXException("No audio file durations were specified and the number of audio files " + numberOfAudioFiles + " does not match the number of chapters " + numberOfChapters);
		}
		
		// Looks like a successful load!
		try
		{
			mBook.setBookDuration(lastAudioFileEndPosition);
			mBook.setBookSize(bookSize);
			mBookInformationIsComplete = true;
		}
		catch (Exception e)
		{
			Trap.display(809, e);
		}
	}
	
	private void clearStringBuffer()
	{
		try
		{
			int stringBufferLength = mStringBuffer.length();
			if (stringBufferLength > 0)
				mStringBuffer = mStringBuffer.delete(0, stringBufferLength); // Reuse the existing buffer
		}
		catch (Exception e)
		{
			Trap.display(796, e);
		}
	}
	
	/**
	 * Throws RuntimeException, not SAXException, when the file is missing or not playable audio.
	 * Neither throw is caught in checkIfBookInformationIsValid.
	 */
	private void readLocalFileSettings(AudioFile audioFile, int audioFileStartPosition)
	{
		String	mLocalFileName = audioFile.getFileName();
		
		// Get the number of bytes on the device
		File file = new File(mLocalFileName);
		if (!file.exists())
			throw new RuntimeException("Local file not found " + mLocalFileName);
		
		try
		{
			long fileSize = file.length();
			audioFile.setFileSize(fileSize);

			// Get the actual duration of the file
			MediaPlayer mediaPlayer = new MediaPlayer();
			int duration;
			try
			{
				mediaPlayer.setDataSource(mLocalFileName);
				mediaPlayer.prepare();
				duration = mediaPlayer.getDuration();
			}
			finally
			{
				mediaPlayer.release();
			}
			
			// Adjust the duration of the chapters and
			// overall file duration.
			if (duration != audioFile.getDuration())
			{
				// First change the corresponding chapter duration
				int delta = duration - audioFile.getDuration();
				// The position passed is where this file ended before the change: its start plus
				// its old duration. That is why audioFile.setDuration comes after this call.
				adjustChapterDuration(audioFile.getDuration() + audioFileStartPosition, delta);

				// Change the audio file duration
				audioFile.setDuration(duration);
			}
		}
		catch (IOException e)
		{
			// Not a valid local file
			throw new RuntimeException("Local file is not an audio file " + mLocalFileName);
		}
	}
	
	/**
	 * Adds delta to the first chapter whose running end reaches updatePosition. Example: chapters
	 * 100 and 200, file start 0, old duration 100, real 110. Then updatePosition is 100, chapter 0
	 * ends at 100 and grows to 110, and both totals become 310.
	 */
	private void adjustChapterDuration(int updatePosition, int delta)
	{
		// Get the chapter and make it longer or shorter according to the delta
		// by the chapter corresponding to the newly determined audio file's position.
		int numberOfChapters = mBook.getNumberOfChapters();
		int lastChapterEndPosition = 0;
		for (int i = 0; i < numberOfChapters; ++i)
		{
			Chapter chapter = mBook.getChapter(i);
			lastChapterEndPosition += chapter.getDuration();
			
			// ">=" gives a file that ends exactly on a chapter boundary to the chapter that ends
			// there, not the next one.
			if (lastChapterEndPosition >= updatePosition)
			{
				chapter.setDuration(chapter.getDuration() + delta);
				return; // Done with adjustment
			}
		}
		
		// There was something wrong with chapter versus audio file math!
		throw new RuntimeException("Chapter end position is before audio file end position");
	}
}
