/*
 * Checks that LikeSorter orders photos by like count, highest first, and keeps equal counts in
 * their input order.
 */
package com.dalrotra.likemeter.fb.logging;

import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.refactored.PhotoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LikeSorterTest {

    @Test
    public void mostLikedFirstTiesKeepTheirOrder() {
        List<PhotoItem> photos = new ArrayList<>();
        // Each string is both the picture URL and a label whose part after the colon is the like
        // count, so "b:3" gets three likes.
        for (String photo : new String[] {"a:1", "b:3", "c:1", "d:3", "e:2"}) {
            Post post = new Post();
            post.picture = photo;
            post.likeCount = Integer.parseInt(photo.substring(2));
            photos.add(new PhotoItem(post));
        }
        LikeSorter.sort(photos);
        List<String> order = new ArrayList<>();
        for (PhotoItem photo : photos) {
            order.add(photo.imageUrl);
        }
        // Input a1 b3 c1 d3 e2 sorts to b then d (both 3, in input order), then e, then a and c.
        assertEquals(Arrays.asList("b:3", "d:3", "e:2", "a:1", "c:1"), order);
    }
}
