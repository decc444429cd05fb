// Stand-in for Cloud Storage for Firebase's reference to one path; see FirebaseStorage.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.internal.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /**
     * An empty path gives this same reference here; Firebase Storage throws
     * IllegalArgumentException.
     */
    public StorageReference child(String path) {
        StringBuilder joined = new StringBuilder(this.path);
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(part);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Reads the Uri's bytes through the app's ContentResolver and keeps them at this path. */
    public UploadTask putFile(Uri uri) {
        // The whole upload runs on the calling thread before the task is returned, unlike the
        // SDK's background upload.
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = Values.appContext().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            synchronized (storage) {
                storage.files.put(path, bytes.toByteArray());
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException | RuntimeException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    /** A file:// Uri of the stored bytes, copied into the app's cache directory. */
    public Task<Uri> getDownloadUrl() {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.files.get(path);
        }
        if (bytes == null) {
            // Fails with a plain Exception, where the SDK gives a StorageException with an
            // object-not-found code.
            return Tasks.forException(new Exception("Object does not exist at location: " + path));
        }
        Context context = Values.appContext();
        File file = new File(new File(context.getCacheDir(), "firebase-storage"), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
