package camerasetup;

import java.util.HashSet;

/**
 * Offer keys seen in the last visual frame and when they were seen (elapsedRealtime, 0 = never).
 */
public final class DedupState {
    public final HashSet<String> keys = new HashSet<>();
    public long lastSeenAt;
}
