/*
 * Loads images from app resources for requests whose e field is nonzero or whose URI scheme is
 * android.resource, reporting each result as loaded from disk. When s.c returns bounds-only
 * options, the private decode runs BitmapFactory once for bounds, sets the sample size from the
 * request's h and i sizes, then decodes again.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;

class t extends s {
  private final Context a;

  t(Context context) {
    this.a = context;
  }

  @Override public boolean a(q data) {
    return (data.e != 0) || "android.resource".equals(data.d.getScheme());
  }

  @Override public s.a a(q request, int networkPolicy) throws FileNotFoundException {
    Resources res = aa.a(a, request);
    int id = aa.a(res, request);
    return new s.a(a(res, id, request), Picasso.LoadedFrom.DISK);
  }

  private static Bitmap a(Resources resources, int id, q data) {
    final BitmapFactory.Options options = c(data);
    if (a(options)) {
      BitmapFactory.decodeResource(resources, id, options);
      a(data.h, data.i, options, data);
    }
    return BitmapFactory.decodeResource(resources, id, options);
  }
}
