/*
 * Contract that returns a BaseAdView for a media type number.
 */
package com.db.android.api.factory;

import com.db.android.api.view.BaseAdView;

/**
 * 按媒体类型（图片、视频、Gif）创建广告View
 */
public interface AdViewFactory {

	BaseAdView generateAd(int type);
}
