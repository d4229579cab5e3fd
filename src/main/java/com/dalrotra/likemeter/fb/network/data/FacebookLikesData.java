/*
 * Models one page of likers as parsed from JSON, with field names that match the response keys:
 * each liker's id, name and picture crop, paging by cursors and links, and a summary total.
 */
package com.dalrotra.likemeter.fb.network.data;

public class FacebookLikesData {

    public static class LikeItem {
        public String id;
        public String name;
        public Picture pic_crop;
    }

    public class Picture {
        public int height;
        public String url;
        public int width;
    }

    public LikeItem[] data;

    public Pagging paging;

    public Summary summary;

    public class Summary {
        public int total_count;
    }

    public class Pagging {

        public class Cursors {
            public String after;
            public String before;
        }

        public Cursors cursors;

        public String next;

        public String previous;
    }
}
