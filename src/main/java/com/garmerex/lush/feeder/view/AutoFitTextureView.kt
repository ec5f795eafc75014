/*
 * TextureView that sizes itself from the screen's pixel dimensions rather than from the parent's
 * measure specs. It also sets symmetric margins from the screen's shape and then applies an
 * optional aspect ratio. Callers set the ratio through setAspectRatio, which triggers a new layout
 * pass.
 */
package com.garmerex.lush.feeder.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.ViewGroup

class AutoFitTextureView : TextureView {

  private var ratioWidth: Int = 0
  private var ratioHeight: Int = 0

  constructor(context: Context): this(context, null)

  constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle)

  /**
   * Zero for either value is accepted and makes onMeasure fall back to the full screen size.
   */
  fun setAspectRatio(width: Int, height: Int) {
    if (width < 0 || height < 0) {
      throw IllegalArgumentException("Size cannot be negative.")
    }
    ratioWidth = width
    ratioHeight = height
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    val width = resources.displayMetrics.widthPixels
    val height = resources.displayMetrics.heightPixels

    // For a 1080x1920 screen, topMargin is 420 and leftMargin is -420. Top and bottom then become
    // -420, and left and right become 420.
    val topMargin = (height-width)/2
    val leftMargin = (width - height)/2
    if (topMargin != 0 || leftMargin != 0) {
      // The cast throws unless the parent supplies MarginLayoutParams.
      val params = layoutParams as ViewGroup.MarginLayoutParams
      params.topMargin = - (topMargin)
      params.bottomMargin  = - (topMargin)
      params.leftMargin = - (leftMargin)
      params.rightMargin = - (leftMargin)
      layoutParams = params
    }
    // For a 1080x1920 screen with a 3:4 ratio, the width stays 1080 and the height is 1080*4/3 =
    // 1440. The integer division truncates.
    if (0 == ratioWidth || 0 == ratioHeight) {
      setMeasuredDimension(width, height)
    } else {
      if (width < height) {
        setMeasuredDimension(width, width * ratioHeight / ratioWidth)
      } else {
        setMeasuredDimension(height * ratioWidth / ratioHeight, height)
      }
    }
  }
}
