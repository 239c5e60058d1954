/*
 * A Glide module that asks Glide to decode images as ARGB_8888 bitmaps and registers no extra
 * components.
 */
package com.mivorio.dev377547.app795739;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration
  implements GlideModule
{
  @Override
  public final void applyOptions(Context context, GlideBuilder builder)
  {
    builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
  }

  /**
   * Left empty, so Glide keeps its standard loaders.
   */
  @Override
  public void registerComponents(Context context, Glide glide)
  {
  }
}
