package com.teltano.randc;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Removes what this device left behind in the database: the node that TukTukRobot writes under
 * Garbage/Robot/&lt;GSF id&gt; and removes only when its check runs to the end. Without a GSF id
 * there is nothing of this device's to find.
 */
public class CleanUp {

    public static void doCleaning(String gsfId) {
        if (gsfId == null) {
            return;
        }
        FirebaseDatabase.getInstance().getReference().child("Garbage").child("Robot").child(gsfId).removeValue();
    }
}
