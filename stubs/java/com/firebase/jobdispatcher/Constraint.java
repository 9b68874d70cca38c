/*
 * Stand-in for com.firebase.jobdispatcher.Constraint of the firebase-jobdispatcher library, which
 * Maven Central does not serve. Only the constant the app uses. The stand-in accepts constraints
 * but does not check them: a job runs when its alarm fires.
 */
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
