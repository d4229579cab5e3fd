package com.dalrotra.likemeter.fb.database.model;

import java.util.List;

/**
 * Mutable model of one post, filled field by field from the Graph API or the cache.
 */
public class Post {

    public String id;

    public String name;

    public String message;

    public String description;

    public String link;

    public String picture;

    public String icon;

    public String type;

    public String statusType;

    /**
     * likeCount is a plain field apart from likeEntries; nothing in this class keeps the two in
     * step.
     */
    public int likeCount;

    public List<LikeEntry> likeEntries;

    public List<LikeListing> listings;
}
