package com.mivorio.dev230101.app298726;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
  @Override
  public final void a(f_2 builder) {
    // PREFER_ARGB_8888 asks for 4-byte-per-pixel bitmaps that keep an alpha channel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
