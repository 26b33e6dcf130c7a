/*
 * Stand-in for Firebase Storage, a server that can't be had here. Files are kept on this machine,
 * under the folder named by the system property "randc.storage.dir" (by default firebase-storage
 * in the temporary folder), and their download URLs are file: URIs.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        String dir = System.getProperty("randc.storage.dir",
                new File(System.getProperty("java.io.tmpdir"), "firebase-storage").getPath());
        return new StorageReference(new File(dir));
    }
}
