package com.squareup.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for loaders that turn a request into either a decoded bitmap
 * or a stream of image data.
 */
public abstract class s {
  /**
   * Result of a load: exactly one of a bitmap or a stream, plus its source.
   */
  public static final class a {
    private final Picasso.LoadedFrom a;
    private final Bitmap b;
    private final InputStream c;
    private final int d;

    /** Wraps an already decoded bitmap. */
    public a(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
      // Delegates with exifOrientation 0.
      this(aa.a(bitmap, "bitmap == null"), null, loadedFrom, 0);
    }

    /** Wraps a stream of image data that still has to be decoded. */
    public a(InputStream stream, Picasso.LoadedFrom loadedFrom) {
      this(null, aa.a(stream, "stream == null"), loadedFrom, 0);
    }

    a(Bitmap bitmap, InputStream stream, Picasso.LoadedFrom loadedFrom,
        int exifOrientation) {
      // Exactly one of bitmap and stream must be non-null; passing both or neither throws
      // AssertionError.
      if ((bitmap != null) == (stream != null)) {
        throw new AssertionError();
      }

      this.b = bitmap;
      this.c = stream;
      this.a = aa.a(loadedFrom, "loadedFrom == null");
      this.d = exifOrientation;
    }

    /** Retrieves the loaded Bitmap. */
    public Bitmap a() {
      return b;
    }

    /** Retrieves a stream of image data. */
    public InputStream b() {
      return c;
    }

    /** Retrieves the source of this load request. */
    public Picasso.LoadedFrom c() {
      return a;
    }

    int d() {
      return d;
    }
  }

  /**
   * Whether or not this handler can handle the given request.
   */
  public abstract boolean a(q data);

  /**
   * Loads an image for the given request.
   *
   * @param request data from which the image should be resolved.
   * @param networkPolicy the network policy for this request.
   */
  public abstract a a(q request, int networkPolicy) throws IOException;

  int a() {
    return 0;
  }

  boolean a(boolean airplaneMode, NetworkInfo info) {
    return false;
  }

  boolean b() {
    return false;
  }

  /** Lazily create {@link BitmapFactory.Options} for the given request,
   * only instantiating them if needed.
   */
  static BitmapFactory.Options c(q data) {
    // Returns null when neither a bounds-only pass nor a preferred config is needed, so the
    // decoder runs with its defaults.
    final boolean justBounds = data.d();
    final boolean hasConfig = data.q != null;
    BitmapFactory.Options options = null;
    if (justBounds || hasConfig) {
      options = new BitmapFactory.Options();
      options.inJustDecodeBounds = justBounds;
      if (hasConfig) {
        options.inPreferredConfig = data.q;
      }
    }
    return options;
  }

  static boolean a(BitmapFactory.Options options) {
    // Null-safe, so a caller can pass the possibly null result of c(q) directly.
    return options != null && options.inJustDecodeBounds;
  }

  static void a(int reqWidth, int reqHeight, BitmapFactory.Options options,
      q request) {
    a(reqWidth, reqHeight, options.outWidth, options.outHeight, options,
        request);
  }

  static void a(int reqWidth, int reqHeight, int width, int height,
      BitmapFactory.Options options, q request) {
    int inSampleSize = 1;
    // An image already within both bounds keeps inSampleSize 1 and is not downsampled.
    if (height > reqHeight || width > reqWidth) {
      // A zero dimension means that side is unconstrained, so only the other side's ratio is used.
      if (reqHeight == 0) {
        inSampleSize = (int) Math.floor((float)width / (float)reqWidth);
      } else if (reqWidth == 0) {
        inSampleSize = (int) Math.floor((float)height / (float)reqHeight);
      } else {
        final int heightRatio = (int)Math.floor((float) height / (float) reqHeight);
        final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
        // Example: a 4000x3000 image with a 1000x1000 request gives widthRatio 4 and heightRatio
        // 3. request.k picks 4, the stronger downsampling; otherwise 3 is used. A ratio can floor
        // to 0, and BitmapFactory treats values below 1 as 1.
        inSampleSize = request.k ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio, widthRatio);
      }
    }
    options.inSampleSize = inSampleSize;
    // Cleared so the next decode with these options returns pixels rather than only the bounds.
    options.inJustDecodeBounds = false;
  }
}
