package com.dalrotra.likemeter.fb.database.model;

/**
 * Mutable model of one liked item, filled field by field.
 */
public class LikeEntry {

    public String id;

    public String name;

    public LikeEntry.Stats stats;

    public int likeCount;

    /**
     * The liker's picture crop: its size and URL.
     */
    public static class Stats {
        public int height;
        public int width;
        public String url;
    }

}
