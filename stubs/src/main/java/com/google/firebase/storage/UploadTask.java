package com.google.firebase.storage;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for UploadTask: the file is copied into the bucket's folder when the task is made; each
 * listener then hears the result as it is added.
 */
public class UploadTask {
    private final TaskSnapshot snapshot = new TaskSnapshot();
    private final IOException failure;

    UploadTask(File source, File target) {
        IOException error = null;
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            error = e;
        }
        failure = error;
    }

    public TaskSnapshot getSnapshot() {
        return snapshot;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<TaskSnapshot> listener) {
        if (failure == null) {
            listener.onSuccess(snapshot);
        }
        return this;
    }

    /** addOnPausedListener-style callback: told of a failed upload */
    public UploadTask a(d<TaskSnapshot> listener) {
        if (failure != null) {
            listener.b(snapshot);
        }
        return this;
    }

    /** Stand-in for UploadTask.TaskSnapshot. */
    public static class TaskSnapshot {
        /** getTask's snapshot key */
        public TaskSnapshot b() {
            return this;
        }
    }
}
