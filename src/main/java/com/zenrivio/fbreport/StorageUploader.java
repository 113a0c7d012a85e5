/*
 * Uploads local files to one Firebase Storage bucket and reports each outcome to a per-upload
 * callback. Each upload stores its callback in a synchronized map keyed by the task's starting
 * snapshot and registers this object as the task's listener. onSuccess and b remove the matching
 * entry and report true or false, while onFailure only logs. The stored name is the remote path
 * followed directly by the file's last path segment.
 */
package com.zenrivio.fbreport;

import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.zenrivio.debug.DebugLog;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class StorageUploader
  implements OnFailureListener, OnSuccessListener<UploadTask.TaskSnapshot>, com.google.firebase.storage.d<UploadTask.TaskSnapshot>
{
  public static StorageUploader instance = new StorageUploader();
  FirebaseStorage storage = FirebaseStorage.getInstance();
  /**
   * Entries are added by the upload methods and removed by the result callbacks; when no entry
   * matches, no callback is called.
   */
  Map<UploadTask.TaskSnapshot, UploadCallback> pendingUploads = Collections.synchronizedMap(new HashMap());
  StorageReference bucketRef = storage.getReferenceFromUrl("gs://storage-bucket.example");
  
  private StorageUploader() {}
  
  public void uploadFile(String filePath, String remotePath, UploadCallback callback)
  {
    Uri fileUri = Uri.fromFile(new File(filePath));
    StorageMetadata metadata = new StorageMetadata.Builder().setContentType("text/plain").build();
    // remotePath is joined with no separator, so remotePath logs/ with file /data/a.txt gives
    // logs/a.txt, while logs gives logsa.txt.
    UploadTask uploadTask = bucketRef.child(remotePath + fileUri.getLastPathSegment()).putFile(fileUri, metadata);
    pendingUploads.put(uploadTask.getSnapshot(), callback);
    uploadTask.addOnFailureListener(this).addOnSuccessListener(this)
        .a(this);
  }
  
  public void uploadFileWithType(String filePath, String remotePath, String contentType, UploadCallback callback)
  {
    Uri fileUri = Uri.fromFile(new File(filePath));
    // Same as uploadFile, except the caller chooses the content type instead of text/plain.
    StorageMetadata metadata = new StorageMetadata.Builder().setContentType(contentType).build();
    UploadTask uploadTask = bucketRef.child(remotePath + fileUri.getLastPathSegment()).putFile(fileUri, metadata);
    pendingUploads.put(uploadTask.getSnapshot(), callback);
    uploadTask.addOnFailureListener(this).addOnSuccessListener(this)
        .a(this);
  }
  
  // upload exception
  @Override
  public void onFailure(Exception e)
  {
    // Only logs; no callback is called or removed here.
    DebugLog.errorThrowable("McAfeeFireBaseStorage", "exception ", e);
  }
  
  // upload succeeded
  @Override
  public void onSuccess(UploadTask.TaskSnapshot snapshot)
  {
    UploadCallback callback = pendingUploads.remove(snapshot.b());
    if (callback != null) {
      callback.onResult(true);
    }
  }
  
  // upload failed
  @Override
  public void b(UploadTask.TaskSnapshot snapshot)
  {
    UploadCallback callback = pendingUploads.remove(snapshot.b());
    if (callback != null) {
      callback.onResult(false);
    }
  }
}
