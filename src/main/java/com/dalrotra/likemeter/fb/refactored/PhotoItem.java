package com.dalrotra.likemeter.fb.refactored;

import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;

public class PhotoItem {
    public String imageUrl;
    public int likes;

    public PhotoItem(LikeListing like) {
        this.likes = like.count;
        // For a like listing the image URL is taken from its paging next URL.
        this.imageUrl = like.paging.nextUrl;
    }

    public PhotoItem(Post post) {
        this.likes = post.likes;
        this.imageUrl = post.imageUrl;
    }
}
