/*
 * Contract that places an ad view full screen or windowed.
 */
package com.db.android.api.inter;

import android.view.View;

/**
 * 广告View的全屏与窗口布局
 */
public interface AdLayout {

	void layoutFullScreen(View view);

	void layoutWindowed(View view);
}
