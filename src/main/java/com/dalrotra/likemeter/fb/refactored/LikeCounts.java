/*
 * Stores totals in static fields that every constructor call overwrites, so FriendsAdapter's
 * percentages use the most recently constructed values.
 */
package com.dalrotra.likemeter.fb.refactored;

public final class LikeCounts {
    public static int likeCount;
    public static int postCount;
    public static int photoCount;

    public LikeCounts(int likeCount, int postCount, int photoCount) {
        LikeCounts.likeCount = likeCount;
        LikeCounts.postCount = postCount;
        LikeCounts.photoCount = photoCount;
    }
}
