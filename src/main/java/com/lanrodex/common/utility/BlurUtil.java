/*
 * Makes a blurred 125 by 125 thumbnail of a bitmap with RenderScript's intrinsic Gaussian blur,
 * creating and destroying a RenderScript context on each call.
 */
package com.lanrodex.common.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurUtil {

  private static final float BLUR_RADIUS = 24f;
  private static final int BITMAP_SIZE = 125;

  /**
   * Shared by all calls: each blur overwrites it and returns this same object, so an earlier
   * result changes with the next call.
   */
  private static Bitmap outputBitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);

  public static Bitmap blur(Context context, Bitmap src) {

    // Scaled without filtering and without keeping the aspect ratio.
    Bitmap blurTemplate = Bitmap.createScaledBitmap(src, BITMAP_SIZE, BITMAP_SIZE, false);

    RenderScript rs = RenderScript.create(context);

    ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
    Allocation tmpIn = Allocation.createFromBitmap(rs, blurTemplate, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
    Allocation tmpOut = Allocation.createTyped(rs, tmpIn.getType());

    // ScriptIntrinsicBlur accepts radii above 0 up to 25, so 24 is close to its limit.
    theIntrinsic.setRadius(BLUR_RADIUS);
    theIntrinsic.setInput(tmpIn);
    theIntrinsic.forEach(tmpOut);

    tmpOut.copyTo(outputBitmap);

    // The RenderScript context and what it made hold native memory and threads until destroyed.
    tmpIn.destroy();
    tmpOut.destroy();
    theIntrinsic.destroy();
    rs.destroy();

    return outputBitmap;
  }
}
