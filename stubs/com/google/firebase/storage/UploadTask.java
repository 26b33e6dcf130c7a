/* Stand-in for Firebase Storage's UploadTask (see FirebaseStorage): an upload here finishes at
 * once, so only the snapshot type that its Task carries is needed. */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
