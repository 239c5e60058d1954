package com.mivorio.dev377547.app795739;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that sets the decode format for every image load.
 */
public class GlideConfiguration
  implements a
{
  @Override
  public final void a(GlideBuilder paramGlideBuilder)
  {
    // Full 32-bit colour uses more memory per bitmap than the 16-bit formats.
    paramGlideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
  }
}
