// Stand-in for the Firebase Realtime Database client: a small working replacement that reads the
// whole database as one JSON tree from the file named by the system property FILE_PROPERTY.
// Unset, the database is empty.
package com.google.firebase.database;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
