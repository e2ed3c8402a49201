/*
 * Parses a SAX stream whose root must be a review element, holding book, author and narrator
 * ratings, their modified times, the review text and a submit-allowed flag. startElement and
 * endElement act as a small state machine: opening review sets mRatingsElementFound, and closing
 * it marks the data complete. Any element after that point throws. Text is collected in a shared
 * buffer through characters and cleared at each element boundary. If the document ends before
 * review closes, endDocument discards the string results.
 */
package com.peldara.player;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RatingsHandler extends DefaultHandler
{
	/**
	 * Ratings start at 0 and stay 0 when their element is absent or empty.
	 */
	private int mBookRating = 0;
	private String mBookRatingLastModifiedTime = null;
	private int mAuthorRating = 0;
	private String mAuthorRatingLastModifiedTime = null;
	private int mNarratorRating = 0;
	private String mNarratorRatingLastModifiedTime = null;

	private boolean mSubmitReviewAllowed = false;
	private String mReview = null;
	private String mReviewLastModifiedTime = null;
	
	/**
	 * Set only when review closes; any later start or end tag raises a SAXException.
	 */
	private boolean mRatingsInformationIsComplete = false;
	/**
	 * Set by the opening review tag and never reset, including by startDocument.
	 */
	private boolean mRatingsElementFound = false;
	
	/**
	 * characters may deliver one element's text in several chunks, so the chunks are appended here
	 * until endElement reads them.
	 */
	private StringBuffer mStringBuffer = new StringBuffer();
	
	/**
	 * Nulls the string results and the buffer only. The int ratings and the submit flag keep their
	 * parsed values.
	 */
	public void release()
	{
		try
		{
			mBookRatingLastModifiedTime = null;
			mAuthorRatingLastModifiedTime = null;
			mNarratorRatingLastModifiedTime = null;
			mReview = null;
			mReviewLastModifiedTime = null;
			mStringBuffer = null;
		}
		catch (Exception ex)
		{
			Trap.display(949, ex);
		}
	}

	public int getBookRating()
	{
		return mBookRating;
	}
	
	public String getBookRatingLastModifiedTime()
	{
		return mBookRatingLastModifiedTime;
	}
	
	public int getAuthorRating()
	{
		return mAuthorRating;
	}
	
	public String getAuthorRatingLastModifiedTime()
	{
		return mAuthorRatingLastModifiedTime;
	}
	
	public int getNarratorRating()
	{
		return mNarratorRating;
	}
	
	public String getNarratorRatingLastModifiedTime()
	{
		return mNarratorRatingLastModifiedTime;
	}
	
	public boolean getSubmitReviewAllowed()
	{
		return mSubmitReviewAllowed;
	}
	
	public String getReview()
	{
		return mReview;
	}
	
	public String getReviewLastModifiedTime()
	{
		return mReviewLastModifiedTime;
	}
	
	@Override
	public void characters(char[] cbuf, int start, int len)
	{
		try
		{
			mStringBuffer.append(cbuf, start, len);
		}
		catch (Exception ex)
		{
			Trap.display(950, ex);
		}
	}

	@Override
	public void startDocument()
	{
		mRatingsInformationIsComplete = false;
	}

	@Override
	public void endDocument()
	{
		try
		{
			if (mRatingsInformationIsComplete == false)
			{
				// An incomplete document, such as one with no closing review, makes every String
				// getter return null.
				release();
			}
		}
		catch (Exception ex)
		{
			Trap.display(951, ex);
		}
	}
    
	@Override
	public void startElement(
		String uri, 
		String name, 
		String qName, 
		Attributes attributes) throws SAXException
	{
		if (mRatingsInformationIsComplete == true)
		{
			throw new SAXException("Found element " + name + " after end of audiobook");
		}

		// Names match without regard to case. The first element must be review: a stream starting
		// with a ratings element throws on that element.
		if (name.equalsIgnoreCase("review") == true)
		{
			mRatingsElementFound = true;
		}
		else if (mRatingsElementFound != true)
		{
			throw new SAXException("Element " + name + " is not part of an ratings element");
		}
		
		// Clearing here discards any text that came before a child element, so a parent's leading
		// text never mixes into the child's value.
		clearStringBuffer();
	}
    
	@Override
	public void endElement(
		String uri, 
		String name, 
		String qName) throws SAXException
	{
		if (mRatingsElementFound != true)
		{
			throw new SAXException("End element " + name + " is not part of a ratings element");
		}
		
		if (mRatingsInformationIsComplete == true)
		{
			throw new SAXException("Found end element " + name + " after end of ratings element");
		}
		
		// Trimming turns "  4\n" into "4", and whitespace-only content into the empty string.
		String xmlElementValue = mStringBuffer.toString().trim();
		if (name.equalsIgnoreCase("book_rating") == true)
		{
			if (xmlElementValue.equals("") == true)
			{
				mBookRating = 0;
			}
			else
			{
				try
				{
					// Values such as "4.5" or "four" make parseInt throw, and that becomes a
					// SAXException naming the element.
					mBookRating = Integer.parseInt(xmlElementValue);
				}
				catch (Exception ex)
				{
					throw new SAXException("Found invalid book_rating value " + xmlElementValue);
				}
			}
		}
		else if (name.equalsIgnoreCase("author_rating") == true)
		{
			if (xmlElementValue.equals("") == true)
			{
				mAuthorRating = 0;
			}
			else
			{
				try
				{
					mAuthorRating = Integer.parseInt(xmlElementValue);
				}
				catch (Exception ex)
				{
					throw new SAXException("Found invalid author_rating value " + xmlElementValue);
				}
			}
		}
		else if (name.equalsIgnoreCase("narrator_rating") == true)
		{
			if (xmlElementValue.equals("") == true)
			{
				mNarratorRating = 0;
			}
			else
			{
				try
				{
					mNarratorRating = Integer.parseInt(xmlElementValue);
				}
				catch (Exception ex)
				{
					throw new SAXException("Found invalid narrator_rating value " + xmlElementValue);
				}
			}
		}
		else if (name.equalsIgnoreCase("submit_review_allowed") == true)
		{
			if (xmlElementValue.equals("") == true)
			{
				throw new SAXException("Found invalid submit_review_allowed with no value");
			}

			// Element names ignore case, but these values do not. Only "1", "true", "0" and
			// "false" are accepted, so "True" throws.
			if ((xmlElementValue.equals("1") == true) ||
				(xmlElementValue.equals("true") == true))
			{
				mSubmitReviewAllowed = true;
			}
			else if ((xmlElementValue.equals("0") == true) ||
					 (xmlElementValue.equals("false") == true))
			{
				mSubmitReviewAllowed = false;
			}
			else
			{
				throw new SAXException("Found invalid submit_review_allowed value " + xmlElementValue);
			}
		}
		else if (name.equalsIgnoreCase("review_body") == true)
		{
			// An empty body leaves mReview unchanged, null on a fresh handler.
			if (xmlElementValue.equals("") == false)
			{
				mReview = xmlElementValue;
			}
		}
		else if (name.equalsIgnoreCase("book_modified") == true)
		{
			if (xmlElementValue.equals("") == false)
			{
				mBookRatingLastModifiedTime = xmlElementValue;
			}
		}
		else if (name.equalsIgnoreCase("author_modified") == true)
		{
			if (xmlElementValue.equals("") == false)
			{
				mAuthorRatingLastModifiedTime = xmlElementValue;
			}
		}
		else if (name.equalsIgnoreCase("narrator_modified") == true)
		{
			if (xmlElementValue.equals("") == false)
			{
				mNarratorRatingLastModifiedTime = xmlElementValue;
			}
		}
		else if (name.equalsIgnoreCase("review_body_last_modified") == true)
		{
			if (xmlElementValue.equals("") == false)
			{
				mReviewLastModifiedTime = xmlElementValue;
			}
		}
		else if (name.equalsIgnoreCase("review") == true)
		{
			// After the last child the buffer holds only text between that child and the closing
			// review tag. Anything but whitespace there is rejected.
			if (xmlElementValue.equals("") == false)
			{
				throw new SAXException("Found invalid end ratings with unexpected value " + xmlElementValue);
			}
			
			mRatingsInformationIsComplete = true;
		}
		else 
		{
			// Unknown elements throw only in debug builds; release builds silently skip them.
			if (BuildOptions.isDebugBuild() == true)
			{
				String valueMessage = "no value";
				if (xmlElementValue.equals("") == false)
				{
					valueMessage = "unexpected value " + xmlElementValue;
				}

				throw new SAXException("Unexpected end element " + name + " with " + valueMessage);
			}
		}
		
		clearStringBuffer();
	}
   
	private void clearStringBuffer()
	{
		try
		{
			int stringBufferLength = mStringBuffer.length();
    		
    		if (stringBufferLength > 0)
    		{
    			// Emptying the same buffer in place keeps one buffer for the whole parse.
    			mStringBuffer = mStringBuffer.delete(0, stringBufferLength);
    		}
		}
		catch (Exception ex)
		{
			Trap.display(952, ex);
		}
	}
}
