/* Stand-in for the Firebase Realtime Database's DatabaseError (see FirebaseDatabase). The
 * in-process tree refuses no read, so no listener is cancelled with one. */
package com.google.firebase.database;

public class DatabaseError {
}
