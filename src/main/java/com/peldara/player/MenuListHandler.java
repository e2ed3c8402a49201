/*
 * A SAX handler that builds a MenuListAdapter from menu XML. A menulist element creates the
 * adapter, and an audiobook, menu or message element opens a single MenuEntry. Text from
 * characters() collects in a buffer and is applied at each end tag, either to the open entry or to
 * the menu itself. Closing an entry checks its type, name and action URL and then adds it to the
 * adapter. Once menulist closes, any further element throws. If the document ends before that,
 * endDocument releases everything, so getMenu returns null.
 */
package com.peldara.player;

import android.app.Activity;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MenuListHandler extends DefaultHandler {
	private Activity mContext = null;
	/**
	 * Set only by the menulist end tag; from then on any start or end element throws.
	 */
	private boolean mMenuInformationIsComplete = false; 
	private MenuListAdapter mMenu = null;
	/**
	 * The entry being built. It is non-null only between an item's start and end tags, and a
	 * second item start while one is open throws.
	 */
	private MenuEntry mMenuEntry = null;
	/**
	 * Holds the text of the current element. It is cleared at every end tag and at every start tag
	 * except item starts.
	 */
	private StringBuffer mStringBuffer = new StringBuffer();

	public MenuListHandler(Activity context) {
		mContext = context;
	}
	
	/**
	 * With false, the adapter is detached but left intact for whoever still holds it. The buffer
	 * becomes null either way, so this handler cannot take further parse callbacks.
	 */
	public void release(boolean releaseMenuAdapter) {
		try {
			if (mMenu != null) {
				if (releaseMenuAdapter) {
					mMenu.release();
				}
				mMenu = null;
			}
			if (mMenuEntry != null) {
				mMenuEntry.release();
				mMenuEntry = null;
			}
			mStringBuffer = null;
		}
		catch (Exception e) {
			Trap.display(577, e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		try {
			// SAX may deliver one element's text in several chunks, so they are appended rather
			// than assigned.
			mStringBuffer.append(ch, start, length);
		}
		catch (Exception e) {
			Trap.display(822, e);
		}
	}

	@Override
	public void startDocument() {
		// Do nothing
	}

	@Override
	public void endDocument() {
		try {
			// No menulist end was seen, so the partial result, adapter included, is discarded.
			if (!mMenuInformationIsComplete) {
				release(true);
			}
		}
		catch (Exception e) {
			Trap.display(823, e);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) 
	throws SAXException
	{
		if (mMenuInformationIsComplete) {
			throw new SAXException("Found element " + localName + " after end of menulist");
		}

		// Element names are matched by localName, ignoring case.
		if (localName.equalsIgnoreCase("menulist")) {
			if (mMenu != null) {
				throw new SAXException("Found a menulist start inside a menulist");
			}
			mMenu = new MenuListAdapter(mContext);
		}
		else {
			if (mMenu == null) {
				throw new SAXException("Element " + localName + " is not part of a menu");
			}

			// Item starts return before clearing the buffer; stray whitespace ahead of them is
			// dropped by the first child's start tag.
			if (localName.equalsIgnoreCase("audiobook")) {
				if (mMenuEntry != null) {
					throw new SAXException("Found an audiobook start inside another element");
				}
				mMenuEntry = new MenuEntry();
				mMenuEntry.setIsAudiobookItem();
				return;
			}
			else if (localName.equalsIgnoreCase("menu")) {
				if (mMenuEntry != null) {
					throw new SAXException("Found a menu start inside another element");
				}
				mMenuEntry = new MenuEntry();
				mMenuEntry.setIsSubMenuItem();
				return;
			}
			else if (localName.equalsIgnoreCase("message")) {
				if (mMenuEntry != null) {
					throw new SAXException("Found a message start inside another element");
				}
				mMenuEntry = new MenuEntry();
				mMenuEntry.setIsMessageItem();
				return;
			}
		}

		// Clearing here keeps text from before this start tag, such as whitespace between
		// siblings, out of the element's value.
		clearStringBuffer();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException
	{
		if (mMenu == null) {
			throw new SAXException("End element " + localName + " is not part of a menu");
		}
		if (mMenuInformationIsComplete) {
			throw new SAXException("Found end element " + localName + " after end of menu");
		}

		// Item and menulist end tags normally arrive with an empty trimmed value, because each
		// child's end tag has already cleared the buffer. That sends them to the closing branches
		// below.
		String value = mStringBuffer.toString().trim();
		if (!value.equals("")) {	

			// Each value-bearing tag is routed to the open entry or to the menu; some entry fields
			// first check that an item is open.
			if (localName.equalsIgnoreCase("action_url")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				mMenuEntry.setActionUrl(value);
			}
			else if (localName.equalsIgnoreCase("name")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				mMenuEntry.setName(value);
			}
			else if (localName.equalsIgnoreCase("author")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				mMenuEntry.setAuthor(value);
			}
			else if (localName.equalsIgnoreCase("narrator")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				mMenuEntry.setNarrator(value);
			} 
			else if (localName.equalsIgnoreCase("image_url")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				mMenuEntry.setImageUrl(value);
			}
			else if (localName.equalsIgnoreCase("summary_url")) {
				mMenuEntry.setBookSummaryUrl(value);
			}
			else if (localName.equalsIgnoreCase("heading")) {
				// Heading, subheading and next and previous URLs belong to the menu as a whole,
				// not to an entry.
				mMenu.setHeading(value);
			}
			else if (localName.equalsIgnoreCase("subheading") ||
					localName.equalsIgnoreCase("sub_heading"))
			{
				mMenu.setSubHeading(value);
			}
			else if (localName.equalsIgnoreCase("next")) {
				mMenu.setNextUrl(value);
			}
			else if (localName.equalsIgnoreCase("previous")) {
				mMenu.setPreviousUrl(value);
			}
			else if (localName.equalsIgnoreCase("series_name")) {
				mMenuEntry.setSeriesName(value);
			}
			else if (localName.equalsIgnoreCase("series_url")) {
				mMenuEntry.setSeriesUrl(value);
			}
			else if (localName.equalsIgnoreCase("sequence")) {
				if (mMenuEntry == null) {
					throw new SAXException("End " + localName +"is not inside a menu item");
				}
				// The value must parse as an int: "12" sets 12, while "twelve" fails the parse
				// here.
				try {
					mMenuEntry.setSequence(Integer.parseInt(value));
				}
				catch (Exception e) {
					throw new SAXException("Invalid sequence value " + value);
				}
			}
			else if (localName.equalsIgnoreCase("sample_url")) {
				mMenuEntry.setSampleAudioUrl(value);
			}
			else if (localName.equalsIgnoreCase("check_purchase_url")) {
				mMenuEntry.setCheckPurchaseUrl(value);
			}
			else if (localName.equalsIgnoreCase("slug")) {
				// Ignore
			}
			else if (BuildOptions.isDebugBuild()) {
				throw new SAXException("Unexpected end element " + localName + " with value " + value);
			}
		}
		else if (localName.equalsIgnoreCase("message")) {
			if (mMenuEntry == null) {
				throw new SAXException("Found message end without a previous message start");
			}
			else if (!mMenuEntry.isMessageItem()) {
				throw new SAXException("Found message end inside another element");
			}
			else if (mMenuEntry.getName() == null) {
				throw new SAXException("Found message end without a name");
			}
			else if (mMenuEntry.getActionUrl() == null) {
				throw new SAXException("Found message end without an action url");
			}
			else {
				mMenu.addMenuItem(mMenuEntry);
				mMenuEntry = null;
			}
		}
		else if (localName.equalsIgnoreCase("menu")) {
			if (mMenuEntry == null) {
				throw new SAXException("Found menu end without a previous menu start");
			}
			else if (!mMenuEntry.isSubMenuItem()) {
				throw new SAXException("Found menu end inside another element");
			}
			else if (mMenuEntry.getName() == null) {
				throw new SAXException("Found menu end without a name");
			}
			else if (mMenuEntry.getActionUrl() == null) {
				throw new SAXException("Found menu end without an action url");
			}
			else {
				mMenu.addMenuItem(mMenuEntry);
				mMenuEntry = null;
			}
		}
		else if (localName.equalsIgnoreCase("audiobook")) {
			if (mMenuEntry == null) {
				throw new SAXException("Found audiobook end without a previous audiobook start");
			}
			else if (!mMenuEntry.isAudiobookItem()) {
				throw new SAXException("Found an audiobook end inside another element");
			}
			else if (mMenuEntry.getName() == null) {
				throw new SAXException("Found audiobook  end without a name");
			}
			else if (mMenuEntry.getActionUrl() == null) {
				throw new SAXException("Found an audiobook end without an action url");
			}
			else {
				mMenu.addMenuItem(mMenuEntry);
				mMenuEntry = null;
			}
		}
		else if (localName.equalsIgnoreCase("menulist")) {
			// After this, endDocument keeps the adapter and any later element throws.
			mMenuInformationIsComplete = true;
		}
		else if (!localName.equalsIgnoreCase("heading") && 
				BuildOptions.isDebugBuild()) {
			throw new SAXException("Unexpected end element " + localName + " with no value");
		}

		clearStringBuffer();
	}

	public MenuListAdapter getMenu() {
		return mMenu;
	}

	/**
	 * An adapter set here before parsing makes a later menulist start tag throw.
	 */
	public void setMenu(MenuListAdapter menu) {
		mMenu = menu;
	}

	private void clearStringBuffer() {
		try {
			int length = mStringBuffer.length();
			if (length > 0) {
				// delete empties the buffer in place.
				mStringBuffer = mStringBuffer.delete(0, length);
			}			
		}
		catch (Exception e) {
			Trap.display(824, e);
		}
	}
}
