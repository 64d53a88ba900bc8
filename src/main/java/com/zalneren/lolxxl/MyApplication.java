/*
 * Initialises the AdSystem singleton with an app key and secret when the application process is
 * created.
 */
package com.zalneren.lolxxl;

import android.app.Application;

import com.db.android.api.AdSystem;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AdSystem.getInstance(this).init("YOUR_APP_KEY","YOUR_APP_SECRET");
	}

}
