package com.zenrivio.fbreport;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.g;
import com.google.firebase.storage.i;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that uploads local files to one storage bucket and reports each result once through
 * the callback registered for that upload.
 */
public final class StorageUploader
  implements OnFailureListener, OnSuccessListener<i.a>, com.google.firebase.storage.d<i.a>
{
  public static StorageUploader instance = new StorageUploader();
  com.google.firebase.storage.c storage = com.google.firebase.storage.c.a();
  /**
   * Keyed by the task snapshot. The map is synchronized because results can arrive on another
   * thread than the one that registered them.
   */
  Map<i.a, UploadCallback> pendingUploads = Collections.synchronizedMap(new HashMap());
  g bucketRef = storage.a("gs://storage-bucket.example");
  
  private StorageUploader() {}
  
  public void uploadFile(String filePath, String remotePath, UploadCallback paramUploadCallback)
  {
    Uri localUri = Uri.fromFile(new File(filePath));
    com.google.firebase.storage.f metadata = new com.google.firebase.storage.f.a().e("text/plain").a();
    // The remote name is remotePath followed by the local file name; for example, "logs/" and
    // "/a/b.txt" give "logs/b.txt". remotePath needs its own trailing separator.
    i uploadTask = bucketRef.a(remotePath + localUri.getLastPathSegment()).a(localUri, metadata);
    // The callback is stored before listeners are added, so a fast result can still find it.
    pendingUploads.put(uploadTask.k(), paramUploadCallback);
    uploadTask.b((OnFailureListener) this).b((OnSuccessListener) this)
        .a((com.google.firebase.storage.d) this);
  }
  
  /**
   * Same as uploadFile, but the content type comes from the caller.
   */
  public void uploadFileWithType(String filePath, String remotePath, String contentType, UploadCallback paramUploadCallback)
  {
    Uri localUri = Uri.fromFile(new File(filePath));
    com.google.firebase.storage.f metadata = new com.google.firebase.storage.f.a().e(contentType).a();
    i uploadTask = bucketRef.a(remotePath + localUri.getLastPathSegment()).a(localUri, metadata);
    pendingUploads.put(uploadTask.k(), paramUploadCallback);
    uploadTask.b((OnFailureListener) this).b((OnSuccessListener) this)
        .a((com.google.firebase.storage.d) this);
  }
  
  // upload exception
  @Override
  public void onFailure(Exception paramException)
  {
    DebugLog.errorThrowable("McAfeeFireBaseStorage", "exception ", paramException);
  }
  
  // upload succeeded
  @Override
  public void onSuccess(i.a snapshot)
  {
    // Removing the entry means the callback runs at most once, and unknown snapshots are ignored.
    UploadCallback callback = pendingUploads.remove(snapshot.b());
    if (callback != null) {
      callback.onResult(true);
    }
  }
  
  // upload failed
  @Override
  public void b(i.a snapshot)
  {
    UploadCallback callback = pendingUploads.remove(snapshot.b());
    if (callback != null) {
      callback.onResult(false);
    }
  }
}
