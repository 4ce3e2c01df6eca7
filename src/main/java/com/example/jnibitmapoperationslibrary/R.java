package com.example.jnibitmapoperationslibrary;

public final class R {
  private R() {}
}
