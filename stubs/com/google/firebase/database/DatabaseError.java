package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError (see FirebaseDatabase). The in-memory tree refuses no read,
 * so no listener is ever cancelled with one.
 */
public class DatabaseError {
}
