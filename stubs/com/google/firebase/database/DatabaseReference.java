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

public class DatabaseReference {

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /**
     * Reads the tree now and delivers the node at this path on the main thread, as the real client
     * does; a file that can't be read or parsed goes to onCancelled.
     */
    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        Object node = null;
        DatabaseError error = null;
        String file = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
        try {
            if (file != null) {
                node = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
            }
            for (String key : path.split("/")) {
                node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
            }
        } catch (IOException | JSONException e) {
            error = new DatabaseError();
        }
        final DataSnapshot snapshot = new DataSnapshot(node);
        final DatabaseError finalError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (finalError != null) {
                    listener.onCancelled(finalError);
                } else {
                    listener.onDataChange(snapshot);
                }
            }
        });
        return listener;
    }
}
