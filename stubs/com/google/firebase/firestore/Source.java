// Stand-in for Cloud Firestore's Source: this in-memory store answers every source the same way.
package com.google.firebase.firestore;

public enum Source { DEFAULT, SERVER, CACHE }
