/* Stand-in for the Firebase Realtime Database's ServerValue (see FirebaseDatabase): the marker
 * that a write replaces with the server's time in milliseconds. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
