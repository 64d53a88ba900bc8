/*
 * Holds a view's size, its timer and ad-corner font sizes, and a full-screen flag. Every field
 * starts at zero or false.
 */
package com.db.android.api.ui.factory;

public class ViewConfig
{
  public int adCornerFontSize = 0;
  public int height = 0;
  public boolean isFullScreen = false;
  public int timerFontSize = 0;
  public int width = 0;

  public ViewConfig()
  {
  }

  /**
   * Sets every field except isFullScreen, which stays false.
   */
  public ViewConfig(int width, int height, int timerFontSize, int adCornerFontSize)
  {
    this.width = width;
    this.height = height;
    this.timerFontSize = timerFontSize;
    this.adCornerFontSize = adCornerFontSize;
  }
}
