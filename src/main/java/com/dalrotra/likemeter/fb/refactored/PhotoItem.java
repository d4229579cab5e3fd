/*
 * Flattens a like listing or a post into the image address and like count that the photo adapters
 * bind.
 */
package com.dalrotra.likemeter.fb.refactored;

import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;

public class PhotoItem {
    public String imageUrl;
    public int likes;

    public PhotoItem(LikeListing listing) {
        this.likes = listing.count;
        this.imageUrl = listing.image.src;
    }

    public PhotoItem(Post post) {
        this.likes = post.likeCount;
        this.imageUrl = post.picture;
    }
}
