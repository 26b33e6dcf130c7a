/* Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): a file on this machine. */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * The write finishes before this returns and any IOException is handed back in the task as it
     * is, where the Firebase SDK returns an UploadTask that runs in the background and fails with
     * a StorageException.
     */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        try (OutputStream out = open()) {
            out.write(bytes);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<UploadTask.TaskSnapshot> putFile(Uri uri) {
        try (InputStream in = new FileInputStream(uri.getPath()); OutputStream out = open()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return Tasks.forResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    private OutputStream open() throws IOException {
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
        return Tasks.forResult(Uri.fromFile(file));
    }

    public Task<Void> delete() {
        if (!file.delete()) return Tasks.forException(new FileNotFoundException("Object does not exist: " + file));
        return Tasks.forResult(null);
    }
}
