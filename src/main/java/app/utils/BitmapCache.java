/*
 * An LRU bitmap cache whose size is measured in bytes, so maxSize is a byte budget rather than an
 * entry count.
 */
package app.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class BitmapCache<K> extends LruCache<K, Bitmap> {
  private static final String CLASSNAME = BitmapCache.class.getName();

  public BitmapCache(int maxSize) {
    super(maxSize);

    Log.d("TODDLE_CCCAC522_118", String.format(CLASSNAME + "#() >> maxSize = %,d bytes", maxSize));
  }

  @Override
  protected int sizeOf(K key, Bitmap value) {
    return Bitmaps.getByteCount(value);
  }
}
