/*
 * Shows an ImageView in grey by applying a color filter built from a matrix with zero saturation.
 */
package com.belranor.ubicc.common.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class ImageUtil {
  public static void toGreyscale(ImageView imgView) {
      ColorMatrix matrix = new ColorMatrix();
      matrix.setSaturation(0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      imgView.setColorFilter(filter);
  }
}
