package app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class Bitmaps {
  private Bitmaps() {}

  /** Checks that the file decodes as a bitmap with a positive size (bounds only, no pixels). */
  public static boolean isValidBitmapFile(File file) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    return options.outWidth > 0 && options.outHeight > 0;
  }

  /**
   * Decodes the image at the uri so that it fits within maxWidth x maxHeight (only shrinking, keeping the aspect
   * ratio), then rotates it by rotationDegrees.
   *
   * @return the bitmap, or null if the image cannot be decoded.
   */
  public static Bitmap scaleDown(Context context, Uri uri, int maxWidth, int maxHeight, int rotationDegrees)
          throws IOException {
    ContentResolver cr = context.getContentResolver();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    InputStream in = cr.openInputStream(uri);
    try {
      BitmapFactory.decodeStream(in, null, options);
    } finally {
      in.close();
    }
    if (options.outWidth <= 0 || options.outHeight <= 0)
      return null;

    int sampleSize = 1;
    while (options.outWidth / (sampleSize * 2) >= maxWidth && options.outHeight / (sampleSize * 2) >= maxHeight)
      sampleSize *= 2;
    options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    in = cr.openInputStream(uri);
    Bitmap bitmap;
    try {
      bitmap = BitmapFactory.decodeStream(in, null, options);
    } finally {
      in.close();
    }
    if (bitmap == null)
      return null;

    float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
    if (scale >= 1f && rotationDegrees % 360 == 0)
      return bitmap;
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    matrix.postRotate(rotationDegrees);
    Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    if (result != bitmap)
      bitmap.recycle();
    return result;
  }

  /** @return the EXIF rotation of the image file in degrees (0, 90, 180 or 270). */
  public static int getRotation(File file) {
    try {
      return toDegrees(new ExifInterface(file.getAbsolutePath()));
    } catch (IOException e) {
      return 0;
    }
  }

  /** @return the rotation of the image at the uri in degrees (0, 90, 180 or 270). */
  public static int getRotation(Context context, Uri uri) throws IOException {
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
      return getRotation(new File(uri.getPath()));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      InputStream in = context.getContentResolver().openInputStream(uri);
      try {
        return toDegrees(new ExifInterface(in));
      } finally {
        in.close();
      }
    }
    Cursor c = context.getContentResolver().query(uri,
            new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
    if (c == null)
      return 0;
    try {
      return c.moveToFirst() ? c.getInt(0) : 0;
    } finally {
      c.close();
    }
  }

  private static int toDegrees(ExifInterface exif) {
    switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return 270;
      default:
        return 0;
    }
  }

  /** @return the size of the bitmap's pixels in bytes. */
  public static int getByteCount(Bitmap bitmap) {
    return bitmap.getRowBytes() * bitmap.getHeight();
  }
}
