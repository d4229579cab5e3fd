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
     * Display values kept alongside an entry.
     */
    public static class Stats {
        public int width;
        public int rank;
        public String label;
    }

}
