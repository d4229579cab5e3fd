/*
 * Models a user's profile as parsed from JSON: id, birthday, gender, name and profile link, a
 * cover with its source and offset_y, and a picture URL with an is_silhouette flag.
 */
package com.dalrotra.likemeter.fb.network.data;

public class FacebookUserData {
    public String id;
    public String birthday;
    public Cover cover;
    public String link;
    public String gender;
    public String name;
    public Picture picture;

    public static class Picture {
        public static class Data {
            public String url;
            boolean is_silhouette;
        }

        public Data data;
    }

    public static class Cover {
        public String id;
        public String offset_y;
        public String source;
    }
}
