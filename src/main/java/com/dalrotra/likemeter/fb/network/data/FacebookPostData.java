/*
 * Models one page of posts as parsed from JSON, with field names that match the response keys.
 * Each PostItem carries its text, links, pictures, likes and attachments. Attachments nest down to
 * subattachment items, each holding a media image and a target id. The page's paging holds the
 * next and previous links.
 */
package com.dalrotra.likemeter.fb.network.data;

public class FacebookPostData {

    /**
     * Constants are lowercase so that their names match the status_type strings as they arrive.
     */
    public enum Type {
        mobile_status_update,
        created_note,
        added_photos,
        added_video,
        shared_story,
        created_group,
        created_event,
        wall_post,
        app_created_story,
        published_story,
        tagged_in_photo,
        approved_friend,
    }

    public static class Paging {
        public String next;
        public String previous;
    }

    public static class PostItem {
        public String id;

        public String message;
        /**
         * "type":"photo", while "status_type":"added_photos",
         */
        public String type;

        public Attachments attachments;

        public String full_picture;

        /**
         * The post's likes, with their own page of likers and a total_count summary.
         */
        public LikeData likes;

        public String name;

        public String description;

        public String link;

        public String object_id;

        public String picture;

        public String icon;

        public String status_type;

        public String story;

    }
    /**
     * An attachment's image is reached through
     * attachments.data[i].subattachments.data[j].media.image, which gives its src, width and
     * height; target.id names the linked object.
     */
    public class Attachments {

        public class AttachmentsItem {

            public class Subattachments {

                public class SubattachmentsItem {

                    public class Target {
                        public String id;
                    }

                    public class Media {


                        public class Image {

                            public int height;

                            public String src;

                            public int width;
                        }

                        public Image image;

                    }

                    public Media media;

                    public Target target;

                    /**
                     * This subattachment's own kind, kept apart from the type of the attachment
                     * that holds it.
                     */
                    public String type;
                }

                public SubattachmentsItem[] data;

            }

            public Subattachments subattachments;

            public String title;

            public String type;

            public String url;

        }

        public AttachmentsItem[] data;

    }

    /**
     * Same shape as the likers and summary in FacebookLikesData, except that Paging here has only
     * cursors, and their fields are package-private.
     */
    public static class LikeData {
        public static class LikeItem {
            public String id;
            public String name;
            public Picture pic_crop;
        }

        public static class Picture {
            public int height;
            public String url;
            public int width;
        }

        public LikeItem[] data;

        public Paging paging;

        public Summary summary;

        public static class Summary {
            public int total_count;
        }

        public static class Paging {

            public Cursors cursors;

            class Cursors {
                String after;
                String before;
            }

        }
    }

    public PostItem[] data;

    public Paging paging;

}
