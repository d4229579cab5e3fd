package com.dalrotra.likemeter.fb.refactored;

/**
 * Constructing an instance overwrites the shared static counts that FriendsAdapter reads.
 */
public final class LikeCounts {
    public static int firstCount;
    public static int secondCount;
    public static int thirdCount;

    public LikeCounts(int firstCount, int secondCount, int thirdCount) {
        LikeCounts.firstCount = firstCount;
        LikeCounts.secondCount = secondCount;
        LikeCounts.thirdCount = thirdCount;
    }
}
