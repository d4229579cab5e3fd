package com.dalrotra.likemeter.fb.database.model;

import java.util.List;

/**
 * Holds one page of like entries together with the paging header and URL it was built from.
 */
public class LikeListing {

    public final String pageId;
    public final Header paging;
    public final List<LikeEntry> items;
    public final String url;

    public final int count;

    /**
     * items must not be null, because its size is read here.
     */
    public LikeListing(final String pageId, final Header paging, final List<LikeEntry> items, final String url) {
        this.pageId = pageId;
        this.paging = paging;
        this.items = items;
        this.url = url;
        // count is fixed at construction, so later changes to items do not update it.
        this.count = items.size();
    }

    /**
     * Cursor, offset and limit that describe where this page sits.
     */
    public static class Header {

        public final String cursor;
        public final int offset;
        public final int limit;

        public Header(final String cursor, final int offset, final int limit) {
            this.cursor = cursor;
            this.offset = offset;
            this.limit = limit;
        }
    }
}
