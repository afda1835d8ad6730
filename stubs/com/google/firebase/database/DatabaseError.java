// Stand-in for the Firebase Realtime Database client's error: the tree could not be read.
package com.google.firebase.database;

public class DatabaseError {
}
