package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener (see FirebaseDatabase).
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
