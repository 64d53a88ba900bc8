/*
 * Contract for an ad's lifecycle: building its view by type, loading data locally or from the
 * network, handling messages and remote keys, and opening it.
 */
package com.db.android.api.inter;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

/**
 * 广告控制接口：加载、展示、按键处理与结果回传
 */
public interface AdController {

	void initView(int type);

	void getFromLoc();

	void getDataFromNet();

	void loadData();

	void onClear();

	void handleCmd(Message msg);

	void postDataToNet();

	boolean onKeyMenuDown(View v, int keyCode, KeyEvent event);

	boolean onKeyBackDown(View v, int keyCode, KeyEvent event);

	boolean onKeyOkDown(View v, int keyCode, KeyEvent event);

	void open();

	void open(boolean aAuto);
}
