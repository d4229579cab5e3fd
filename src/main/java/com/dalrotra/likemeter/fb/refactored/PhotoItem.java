package com.dalrotra.likemeter.fb.refactored;

import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;

public class PhotoItem {
    public String imageUrl;
    public int likes;

    public PhotoItem(LikeListing like) {
        this.likes = like.count;
        // For a like listing the image URL is kept in its paging cursor.
        this.imageUrl = like.paging.cursor;
    }

    public PhotoItem(Post post) {
        this.likes = post.likeCount;
        this.imageUrl = post.picture;
    }
}
