package com.dalrotra.likemeter.fb.friends;

/**
 * A friend who liked the user's posts, with how many likes they gave.
 */
public class Friend {

    public final String id;
    public final String name;
    public final String pictureUrl;
    /**
     * Likes this friend gave, as counted by whoever builds the Friend; fixed once set.
     */
    public final int count;

    public Friend(String id, String name, String pictureUrl, int count) {
        this.id = id;
        this.name = name;
        this.pictureUrl = pictureUrl;
        this.count = count;
    }
}
