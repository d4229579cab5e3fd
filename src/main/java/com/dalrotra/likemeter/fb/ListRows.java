/*
 * Row types for a list: header, footer and spacer carry no data, so only their class tells them
 * apart, while a friend row pairs a Friend with its picture bitmap.
 */
package com.dalrotra.likemeter.fb;

import android.graphics.Bitmap;

import com.dalrotra.likemeter.fb.friends.Friend;

public final class ListRows {

    public static class Header {}

    public static class FriendItem {
        public final Friend friend;
        public final Bitmap bitmap;

        public FriendItem(Friend friend, Bitmap bitmap) {
            this.friend = friend;
            this.bitmap = bitmap;
        }
    }

    public static class Footer {}

    public static class Spacer {}
}
