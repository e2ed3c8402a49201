package com.peldara.player;

import android.app.ListActivity;
import android.os.Bundle;

import com.peldara.bookplayerpro.R;

/**
 * The store's menu screen.
 */
public class MenuList extends ListActivity
{
	public static final String TAG = "MenuList";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_list);
	}
}
