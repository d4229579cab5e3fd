package com.dalrotra.likemeter.fb.database.model;

import java.util.List;

/**
 * Holds one attachment of a post, such as a photo of an album: its id, image, likes and type.
 */
public class LikeListing {

    public final String attachId;
    public final Header image;
    public final List<LikeEntry> items;
    public final String type;

    public final int count;

    /**
     * items must not be null, because its size is read here.
     */
    public LikeListing(final String attachId, final Header image, final List<LikeEntry> items, final String type) {
        this.attachId = attachId;
        this.image = image;
        this.items = items;
        this.type = type;
        // count is fixed at construction, so later changes to items do not update it.
        this.count = items.size();
    }

    /**
     * The attachment's image: its source URL and size.
     */
    public static class Header {

        public final String src;
        public final int height;
        public final int width;

        public Header(final String src, final int height, final int width) {
            this.src = src;
            this.height = height;
            this.width = width;
        }
    }
}
