/*
 * Keeps, in one shared instance, the subject last passed to setCurrent; each call overwrites the
 * one before.
 */
package com.elrotro.mgarden.utils.classdata;

/**
 * The subject whose lessons the user has open.
 */
public class SubjectTracker {
    private static final SubjectTracker instance = new SubjectTracker();
    private ClassManager.Subject current;

    public static SubjectTracker getInstance() {
        return instance;
    }

    public void setCurrent(ClassManager.Subject subject) {
        current = subject;
    }

}
