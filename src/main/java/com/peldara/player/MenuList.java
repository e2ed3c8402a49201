/*
 * Each screen reads its menu XML on a background thread through loadMenu and readMenu, which
 * parses it with MenuListHandler into a MenuListAdapter. The adapter, or the error text, comes
 * back to mHandler on the UI thread, tagged as a first page or a next page. mMenu holds the list
 * shown and its next-page URL. A non-null mProgressMarker both shows the loading row and keeps a
 * second page load from starting. mProgressDialog is shared by the first load and by
 * readBookDescription, and results from search and from book summaries return through
 * onActivityResult, keyed by the two request codes.
 */
package com.peldara.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldara.bookplayerpro.R;
import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The store's menu screen. It shows one menu of the store web site: the start menu, or the menu
 * whose URL the "menu_url" extra gives (a sub-menu, a series, search results). Sub-menus open in a
 * new MenuList, messages in BrowserMessage and books in MenuBookSummary, whose download result adds
 * the book to the library and starts its download. The next page is read when the list is
 * scrolled to its end.
 */
public class MenuList extends Activity
{
	public static final String TAG = "MenuList";

	/** Request code of MenuBookSummary */
	private static final int BOOK_SUMMARY_REQUEST = 1;

	/** Request code of Search */
	private static final int SEARCH_REQUEST = 2;

	/**
	 * Option ids. Login and Logout are never present together, because onPrepareOptionsMenu adds
	 * only one of them.
	 */
	private static final int SEARCH_MENU_ID = Menu.FIRST;
	private static final int LOGIN_MENU_ID = Menu.FIRST + 1;
	private static final int LOGOUT_MENU_ID = Menu.FIRST + 2;
	private static final int DOWNLOAD_MANAGER_MENU_ID = Menu.FIRST + 3;

	/** Messages to the handler: a menu, its next page or a book description has been read */
	private static final int FINISH_LOADING_MENU = 1;
	private static final int FINISH_LOADING_NEXT_PAGE = 2;
	private static final int FINISH_READING_BOOK = 3;

	private ListView mListView = null;
	private TextView mHeadingView = null;
	private TextView mSubHeadingView = null;
	/**
	 * Null until the first page arrives. The scroll listener checks it, and a next-page load can
	 * only start once it is set.
	 */
	private MenuListAdapter mMenu = null;

	/** The "Loading..." entry at the end of the list while the next page is read */
	private MenuEntry mProgressMarker = null;

	/** Description URL of the book whose summary is open */
	private String mSelectedBookUrl = null;

	/**
	 * Null once dismissed, so the handler and onDestroy dismiss it only once.
	 */
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Set up before any view uses the fonts or any menu entry is built.
			Font.initialize(this);
			MenuEntry.initialize(this);
			Db.openDatabase(getApplication());
			setContentView(R.layout.menu_list);

			((Button) findViewById(R.id.back_to_library_button)).setOnClickListener(mBackToLibraryListener);
			((Button) findViewById(R.id.search_button)).setOnClickListener(mSearchListener);
			mHeadingView = (TextView) findViewById(R.id.menu_heading);
			mHeadingView.setTypeface(Font.getSansationBoldTypeface());
			mSubHeadingView = (TextView) findViewById(R.id.menu_sub_heading);
			mSubHeadingView.setTypeface(Font.getSansationRegularTypeface());
			mListView = (ListView) findViewById(R.id.list);
			mListView.setOnItemClickListener(mItemClickListener);
			mListView.setOnScrollListener(mScrollListener);

			String menuUrl = getIntent().getStringExtra("menu_url");
			if (menuUrl == null)
			{
				menuUrl = "http://" + BuildOptions.getWebSiteHostName() + "/menus/" + BuildOptions.getStartingMenuString() + ".xml";
			}

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(R.string.progress_dialog_book_menu));
			// Shown before the thread starts. The handler dismisses it when the
			// FINISH_LOADING_MENU answer arrives.
			mProgressDialog.show();
			loadMenu(menuUrl, FINISH_LOADING_MENU);
		}
		catch (Exception e)
		{
			Trap.display(1201, e);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, BuildOptions.getFlurryApiKey());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			super.onDestroy();
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (mMenu != null)
			{
				// The adapter is released here because this screen owns the adapter the handler
				// placed in mMenu.
				mMenu.release();
				mMenu = null;
			}
			Db.closeDatabase();
			// Pairs with Font.initialize in onCreate.
			Font.release();
		}
		catch (Exception e)
		{
			Trap.display(1202, e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
			// Built each time, so that it offers Login or Logout as the user is now
			menu.clear();
			menu.add(0, SEARCH_MENU_ID, 0, "Search");
			if (Preferences.isOAuthAuthenticated())
			{
				menu.add(0, LOGOUT_MENU_ID, 0, "Logout " + Preferences.getUserName());
			}
			else menu.add(0, LOGIN_MENU_ID, 0, "Login");
			menu.add(0, DOWNLOAD_MANAGER_MENU_ID, 0, getString(R.string.menu_download_manager));
		}
		catch (Exception e)
		{
			Trap.display(1203, e);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handled items return true, an exception returns false, and any other item is left to the
		// superclass.
		boolean flag = true;
		try
		{
			switch (item.getItemId())
			{
				case SEARCH_MENU_ID:
					search();
					break;

				case LOGIN_MENU_ID:
					login();
					break;

				case LOGOUT_MENU_ID:
					// Clears the token and secret. The next onPrepareOptionsMenu then offers Login
					// again.
					Preferences.setOAuthTokenAndSecret(getApplication(), null, null);
					break;

				case DOWNLOAD_MANAGER_MENU_ID:
					startActivity(new Intent(this, DownloadManager.class));
					break;

				default:
					flag = super.onOptionsItemSelected(item);
					break;
			}
		}
		catch (Exception e)
		{
			Trap.display(1204, e);
			flag = false;
		}
		return flag;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
			if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK)
			{
				// The search screen returns the URL of its results menu, which opens in a new
				// MenuList.
				openMenu(data.getStringExtra("search_url"));
			}
			else if (requestCode == BOOK_SUMMARY_REQUEST)
			{
				switch (resultCode)
				{
					case MenuBookSummary.RESULT_DOWNLOAD_BOOK:
						// Uses the URL remembered at the item click, not the result data, to read
						// the book's description.
						readBookDescription(mSelectedBookUrl);
						break;

					case MenuBookSummary.RESULT_VIEW_SERIES:
						openMenu(data.getStringExtra("series_url"));
						break;

					case MenuBookSummary.RESULT_LOGIN:
						login();
						break;

					case MenuBookSummary.RESULT_LOGOUT:
						Preferences.setOAuthTokenAndSecret(getApplication(), null, null);
						break;

					case MenuBookSummary.RESULT_SEARCH:
						search();
						break;
				}
			}
		}
		catch (Exception e)
		{
			Trap.display(1205, e);
		}
	}

	private View.OnClickListener mBackToLibraryListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			displayLibrary();
		}
	};

	private View.OnClickListener mSearchListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			search();
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				MenuEntry entry = mMenu.getMenuItem(position);
				// The loading row at the end of the list takes no clicks.
				if (entry.getIsProgressMarker())
				{
					return;
				}
				// Entries that are neither sub-menus nor messages are treated as books.
				if (entry.isSubMenuItem())
				{
					openMenu(entry.getActionUrl());
				}
				else if (entry.isMessageItem())
				{
					Intent message = new Intent(MenuList.this, BrowserMessage.class);
					message.putExtra("html_url", entry.getActionUrl());
					startActivity(message);
				}
				else
				{
					// Remembered so that onActivityResult can read this book's description when
					// the summary answers RESULT_DOWNLOAD_BOOK.
					mSelectedBookUrl = entry.getActionUrl();
					Intent summary = new Intent(MenuList.this, MenuBookSummary.class);
					summary.putExtra("summary_url", entry.getBookSummaryUrl());
					summary.putExtra("sample_url", entry.getSampleAudioUrl());
					summary.putExtra("check_purchase_url", entry.getCheckPurchaseUrl());
					summary.putExtra("series_name", entry.getSeriesName());
					summary.putExtra("series_url", entry.getSeriesUrl());
					summary.putExtra("sequence", entry.getSequence());
					startActivityForResult(summary, BOOK_SUMMARY_REQUEST);
				}
			}
			catch (Exception e)
			{
				Trap.display(1206, e);
			}
		}
	};

	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			try
			{
				// At the end of the list the next page is read, once, below a "Loading..." entry
				if (mMenu != null && mProgressMarker == null && mMenu.getNextUrl() != null &&
					firstVisibleItem + visibleItemCount >= totalItemCount)
				{
					mProgressMarker = new MenuEntry();
					mProgressMarker.setIsProgressMarker(true);
					mMenu.addMenuItem(mProgressMarker);
					loadMenu(mMenu.getNextUrl(), FINISH_LOADING_NEXT_PAGE);
				}
			}
			catch (Exception e)
			{
				Trap.display(1207, e);
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
	};

	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			try
			{
				// An answer that arrives after the screen is closed does nothing.
				if (isFinishing())
				{
					return;
				}
				// Next pages load without the dialog, so only the other two answers dismiss it.
				if (message.what != FINISH_LOADING_NEXT_PAGE && mProgressDialog != null)
				{
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				if (message.what == FINISH_READING_BOOK)
				{
					// readBookDescription sends -1 when the description could not be read into the
					// library.
					long bookId = (Long) message.obj;
					if (bookId == -1)
					{
						Toast.makeText(MenuList.this, "Failed to download book information!", Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start downloading the book and show it in the library
						if (BookDb.getAllFilesDownloaded(bookId) == false)
						{
							Preferences.startNewBookDownload(getApplication(), bookId, true, false);
						}
						displayLibrary();
					}
				}
				else if (!(message.obj instanceof MenuListAdapter))
				{
					Toast.makeText(MenuList.this, "Error connecting to the internet - " + message.obj, Toast.LENGTH_LONG).show();
					if (message.what == FINISH_LOADING_NEXT_PAGE)
					{
						// Not tried again at each scroll
						mMenu.setNextUrl(null);
					}
				}
				else if (message.what == FINISH_LOADING_MENU)
				{
					// The first page's adapter becomes the list, and its headings fill the two
					// heading views.
					mMenu = (MenuListAdapter) message.obj;
					showHeading(mHeadingView, mMenu.getHeading());
					showHeading(mSubHeadingView, mMenu.getSubHeading());
					mListView.setAdapter(mMenu);
					// The empty-message view appears when the menu has no entries.
					mListView.setEmptyView(findViewById(R.id.empty_message));
				}
				else
				{
					// The page's entries are copied into the list shown, and its next URL replaces
					// the old one. The page adapter is then released. A last page with a null next
					// URL ends the paging.
					MenuListAdapter page = (MenuListAdapter) message.obj;
					for (int i = 0; i < page.getMenuItemCount(); i++)
					{
						mMenu.addMenuItem(page.getMenuItem(i));
					}
					mMenu.setNextUrl(page.getNextUrl());
					page.release();
				}
				// Reached after both a next page and an error. Clearing the marker removes the
				// loading row and lets a later scroll load again.
				if (message.what == FINISH_LOADING_NEXT_PAGE)
				{
					mMenu.remove(mProgressMarker);
					mProgressMarker = null;
				}
			}
			catch (Exception e)
			{
				Trap.display(1208, e);
			}
		}
	};

	private void showHeading(TextView headingView, String heading)
	{
		headingView.setText(heading);
		// A menu without a heading hides that line instead of showing empty text.
		headingView.setVisibility(heading == null ? View.GONE : View.VISIBLE);
	}

	/** Reads the menu at the URL on a new thread and sends the handler the menu or the error. */
	private void loadMenu(final String menuUrl, final int what)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				// The message is filled on the worker thread with either the adapter or the error
				// text, then handed to the UI thread.
				Message message = mHandler.obtainMessage(what);
				try
				{
					message.obj = readMenu(menuUrl);
				}
				catch (Exception e)
				{
					message.obj = e.getMessage();
				}
				mHandler.sendMessage(message);
			}
		}).start();
	}

	private MenuListAdapter readMenu(String menuUrl) throws Exception
	{
		MenuListHandler menuListHandler = new MenuListHandler(this);
		HttpURLConnection connection = Utility.connectWithRetry(new URL(menuUrl), false);
		try
		{
			int responseCode = connection.getResponseCode();
			// Any status other than 200 becomes an error, which the handler shows in a toast.
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				throw new RuntimeException("Server returned unexpected response " + responseCode);
			}

			// Namespace-aware, as Android's parser is, so that the handler gets local names
			SAXParserFactory sAXParserFactory = SAXParserFactory.newInstance();
			sAXParserFactory.setNamespaceAware(true);
			XMLReader xMLReader = sAXParserFactory.newSAXParser().getXMLReader();
			xMLReader.setContentHandler(menuListHandler);
			InputStream inputStream = connection.getInputStream();
			xMLReader.parse(new InputSource(inputStream));
			// The stream is closed on the success path. The finally block disconnects in every
			// case.
			inputStream.close();

			MenuListAdapter menu = menuListHandler.getMenu();
			// Null when the document held no menu for the handler to build.
			if (menu == null)
			{
				throw new RuntimeException("The store did not return a menu");
			}
			// The handler is released with false once its menu is returned, and with true on any
			// failure before the exception is thrown again.
			menuListHandler.release(false);
			return menu;
		}
		catch (Exception e)
		{
			menuListHandler.release(true);
			throw e;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** Reads the book's description into the library on a new thread; the handler starts its download. */
	private void readBookDescription(final String bookDescriptionUrl)
	{
		// Dismissed by the handler when the FINISH_READING_BOOK answer arrives.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(getString(R.string.progress_dialog_book_description));
		mProgressDialog.show();
		new Thread(new Runnable()
		{
			public void run()
			{
				ReadBookDescriptionFile bookXmlParser = new ReadBookDescriptionFile(getApplication());
				long bookId = bookXmlParser.parseBookDescriptionXml(bookDescriptionUrl);
				// The id is sent boxed as a Long, and the handler unboxes it to test for -1.
				mHandler.sendMessage(mHandler.obtainMessage(FINISH_READING_BOOK, Long.valueOf(bookId)));
			}
		}).start();
	}

	private void openMenu(String menuUrl)
	{
		// Each menu opens a new screen, so Back returns to this one.
		Intent menuList = new Intent(this, MenuList.class);
		menuList.putExtra("menu_url", menuUrl);
		startActivity(menuList);
	}

	private void search()
	{
		startActivityForResult(new Intent(this, Search.class), SEARCH_REQUEST);
	}

	/** Login opens a new MenuList when it is done, so this one closes. */
	private void login()
	{
		startActivity(new Intent(this, Login.class));
		// Finishes so that the MenuList which Login opens afterwards does not stack on top of this
		// one.
		finish();
	}

	private void displayLibrary()
	{
		Intent library = new Intent(this, Library.class);
		// CLEAR_TOP brings a running Library back to the top and closes the screens above it. This
		// screen finishes as well.
		library.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(library);
		finish();
	}
}
