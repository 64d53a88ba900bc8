package com.db.android.api.listener;

/**
 * 
 * @Description 广告基础监听器
 */
public class AdListener implements AdBaseListener {

	/**
	 * Every callback is an empty no-op, so subclasses override only the events they need.
	 */
	public AdListener() {
	}

	/**
	 * 广告打开
	 */
	public void onAdOpened(boolean isSuccess) {

	}

	/**
	 * 广告关闭
	 */
	public void onAdCloseed() {

	}

	/**
	 * 广告展示结束
	 */
	public void onAdScreenEnd(String platform, final int code) {

	}

	/**
	 * 广告被点击
	 */
	public void onAdClick() {

	}

	/**
	 * 广告被返回键关闭
	 */
	public void onAdKeyDownExit() {

	}

	/**
	 * 广告被关闭,附带广告平台和关闭错误码
	 * 
	 * @param platform
	 *            广告平台
	 * @param code
	 *            广告关闭错误码
	 */
	public void onAdCloseed(String platform, int code) {

	}

}
