package com.peldara.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.peldara.bookplayerpro.R;

/**
 * The summary of a book in the library.
 */
public class BookSummary extends Activity
{
	public static final String TAG = "BookSummary";

	public static void displayBookSummary(Context context, long bookId)
	{
		Intent intent = new Intent(context, BookSummary.class);
		intent.putExtra("book_id", bookId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_summary);
	}
}
