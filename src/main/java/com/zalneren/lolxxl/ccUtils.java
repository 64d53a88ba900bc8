/*
 * Builds a channel string by joining an optional mm_prefix string resource with the text of a
 * <channel> element in the mmiap.xml classpath resource. The parsed ID is cached in a static
 * field, so once a non-empty ID is found, later calls skip the XML. Both file readers join lines
 * without separators.
 */
package com.zalneren.lolxxl;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ccUtils
{
	private static final String CHANNEL_FILE = "mmiap.xml";

	/**
	 * Stays empty until non-empty <channel> text is parsed, and is reset to empty on any parse or
	 * read error.
	 */
	private static String mMMChannelID = "";

	// 获取适用于MM的渠道号
	public static String getMMSubChannel(Context context)
	{
		String prefix = getMMPrefix(context);
		String channelID = LoadChannelID(context);

		// Example: prefix "A" and ID "123" give "A123"; a missing resource or file adds an empty
		// string, never null.
		return new StringBuilder(prefix).append(channelID).toString();
	}

	private static String getMMPrefix(Context context)
	{
		String mms = "";

		if (context == null)
			return mms;

		Resources res = context.getResources();
		if (res == null)
			return mms;

		// getIdentifier returns 0 when no such string resource exists, leaving the prefix empty.
		int mmi = res.getIdentifier("mm_prefix", "string", context.getPackageName());

		if (mmi > 0)
			mms = res.getString(mmi);

		return mms;
	}

	// 从channel文件里加载渠道号
	private static String LoadChannelID(Context context)
	{

		// A cached non-empty ID is returned at once, and a null context also gets the cache,
		// possibly empty.
		if (!TextUtils.isEmpty(mMMChannelID) || context == null)
			return mMMChannelID;

		String channelStr = getResContent(context, CHANNEL_FILE);

		if (TextUtils.isEmpty(channelStr))
			return "";

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			byte[] data = channelStr.getBytes();
			ByteArrayInputStream bais = new ByteArrayInputStream(data);

			parser.setInput(bais, "utf-8");

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if ("channel".equals(tagName))
					{
						// If several <channel> tags exist, each overwrites the cache, so the last
						// one wins.
						mMMChannelID = parser.nextText();
					}

					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			mMMChannelID = "";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mMMChannelID = "";
		}

		return mMMChannelID;
	}

	private static String getResContent(Context context, String filename)
	{
		// The file is looked up through the class loader of the context's class, not in assets;
		// null means it is absent or unreadable.
		InputStream is = context.getClass().getClassLoader().getResourceAsStream(filename);

		if (is != null)
		{

			StringBuilder builder = new StringBuilder();
			String content;
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			try
			{
				while (bufferedReader.ready())
				{
					content = bufferedReader.readLine();
					builder.append(content);
				}
				bufferedReader.close();
			}
			catch (IOException e)
			{
				return null;
			}
			return builder.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reads the same way from the app's assets; returns "" for a null context or asset manager,
	 * and null if opening or reading fails.
	 */
	public static String getAssetsResContent(Context context, String filename)
	{
		String contents = "";
		if (context == null || context.getAssets() == null)
			return contents;

		InputStream is = null;
		try
		{
			is = context.getAssets().open(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (is != null)
		{

			StringBuilder builder = new StringBuilder();
			String content;
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
			try
			{
				while (bufferedReader.ready())
				{
					content = bufferedReader.readLine();
					builder.append(content);
				}
				bufferedReader.close();
			}
			catch (IOException e)
			{
				return null;
			}
			return builder.toString();
		}
		else
		{
			return null;
		}
	}
}
