/*
 * Reads the app's API key from string resources through the held context; each call reads the
 * resource again.
 */
package com.lordevia.wrapper;

import android.content.Context;

import com.sb.sonicboomlibrary.R;

/**
 * The app's settings, read from its resources.
 */
public class SBConfig 
{
	Context context;

	public SBConfig(Context context)
	{
		this.context = context;
	}

	/**
	 * The string resource sb_api_key: the library ships a placeholder, the app overrides it.
	 */
	public String getApiKey()
	{
		return context.getString(R.string.sb_api_key);
	}
}
