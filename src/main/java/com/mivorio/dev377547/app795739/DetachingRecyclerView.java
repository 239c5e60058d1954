package com.mivorio.dev377547.app795739;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter once detached from the window, so an instance cannot keep holding adapter
 * views after it leaves the screen.
 */
public class DetachingRecyclerView
  extends RecyclerView
{
  public DetachingRecyclerView(Context paramContext)
  {
    super(paramContext);
  }
  
  public DetachingRecyclerView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
  }
  
  public DetachingRecyclerView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
  }
  
  @Override
  public void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Drop the adapter so its views and holders are released with the window
    swapAdapter(null, true);
  }
}
