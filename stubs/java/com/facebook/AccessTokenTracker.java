// Stand-in for the Facebook SDK's AccessTokenTracker: only its type is used.
package com.facebook;

/**
 * Lacks the SDK tracker's change callback and its start and stop tracking.
 */
public abstract class AccessTokenTracker {
}
