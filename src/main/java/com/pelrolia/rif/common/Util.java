/*
 * Tints a drawable by multiplying it with a color and ignores null drawables.
 */
package com.pelrolia.rif.common;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class Util {
  public static void setIconColor(Drawable drawable, int color) {
    if (drawable != null)
      drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
  }
}
