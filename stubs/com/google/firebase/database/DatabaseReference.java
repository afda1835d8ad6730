// Stand-in for the Firebase Realtime Database client's reference: a path into the JSON tree that
// FirebaseDatabase names.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {

    /** How long the server takes to answer, and how often the tree is read again for changes. */
    private static final long ROUND_TRIP_MILLIS = 100;

    /** The read that each listener has waiting on the main thread, while it listens. */
    private static final Map<ValueEventListener, Runnable> READS = new ConcurrentHashMap<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Delivers the node at this path on the main thread one round trip later, as the real client
     * does, and again each time it changes; a file that can't be read or parsed goes to onCancelled,
     * which ends the listening.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Runnable read = new Runnable() {
            private String delivered;

            @Override
            public void run() {
                if (READS.get(listener) != this) {
                    return;
                }
                Object node = null;
                String file = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
                try {
                    if (file != null) {
                        node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
                    }
                    for (String key : path.split("/")) {
                        node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
                    }
                } catch (IOException | JSONException e) {
                    READS.remove(listener);
                    listener.onCancelled(new DatabaseError());
                    return;
                }
                main.postDelayed(this, ROUND_TRIP_MILLIS);
                if (!String.valueOf(node).equals(delivered)) {
                    delivered = String.valueOf(node);
                    listener.onDataChange(new DataSnapshot(node));
                }
            }
        };
        READS.put(listener, read);
        main.postDelayed(read, ROUND_TRIP_MILLIS);
        return listener;
    }

    /** Stops the deliveries to a listener that addValueEventListener took. */
    public void removeEventListener(ValueEventListener listener) {
        READS.remove(listener);
    }
}
