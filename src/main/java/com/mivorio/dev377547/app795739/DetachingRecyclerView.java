/*
 * A RecyclerView that lets go of its adapter once it is detached from the window; the constructors
 * only forward to RecyclerView, and the detach hook adds the adapter release.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
  extends RecyclerView
{
  public DetachingRecyclerView(Context context)
  {
    super(context);
  }
  
  public DetachingRecyclerView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  /**
   * The superclass detach runs first, and the true flag makes swapAdapter remove and recycle the
   * views already shown.
   */
  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Drop the adapter so its views and holders are released with the window
    swapAdapter(null, true);
  }
}
