/*
 * Round-trips data through LikesDatabase on the Robolectric application context and reads each
 * value back through the getters. The data covers a profile saved twice under one id, a post with
 * one photo listing whose likes are saved separately, and likes saved per post id. Comparing
 * fields and liker ids checks that each value comes back into the model field it was saved from.
 */
package com.dalrotra.likemeter.fb.database;

import com.dalrotra.likemeter.fb.database.model.LikeEntry;
import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.network.data.FacebookUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LikesDatabaseTest {
    /**
     * JUnit builds a new test instance for each test method, so each test opens its own
     * LikesDatabase.
     */
    private final LikesDatabase db = new LikesDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void profileIsInsertedThenUpdated() {
        // Both profiles carry id "100001", so the second save must update that entry. The picture
        // URL is the same in both and must survive the update.
        db.saveProfile(profile("Alex Sample"));
        db.saveProfile(profile("Alex Renamed"));
        assertEquals("Alex Renamed", db.getProfile("100001").name);
        assertEquals("https://pics.example/u.jpg", db.getProfile("100001").picture.data.url);
    }

    @Test
    public void postsKeepTheirAttachmentsAndTheirLikes() {
        Post post = new Post();
        post.id = "p1";
        post.name = "Mountain trip";
        post.statusType = "added_photos";
        post.likeCount = 2;
        // Header is built with 640 then 960, and those are read back as height 640 and width 960,
        // so height comes before width.
        post.listings = Arrays.asList(
                new LikeListing("4101", new LikeListing.Header("https://pics.example/4101.jpg", 640, 960),
                        Arrays.asList(like("f1")), "photo"));
        db.savePosts("u1", Collections.singletonList(post));
        // The post stored only f1 for attachment 4101; the listing read back lists f1 and f2, so
        // its items follow the attachment likes saved last.
        db.saveAttachLikes("u1", "4101", Arrays.asList(like("f1"), like("f2")));

        List<Post> posts = db.getPosts("u1");
        assertEquals(1, posts.size());
        assertEquals("Mountain trip", posts.get(0).name);
        assertEquals("added_photos", posts.get(0).statusType);
        assertEquals(2, posts.get(0).likeCount);
        LikeListing listing = posts.get(0).listings.get(0);
        assertEquals("4101", listing.attachId);
        assertEquals("https://pics.example/4101.jpg", listing.image.src);
        assertEquals(640, listing.image.height);
        assertEquals(960, listing.image.width);
        assertEquals("photo", listing.type);
        assertEquals(Arrays.asList("f1", "f2"), ids(listing.items));
        assertEquals(Arrays.asList("f1", "f2"), ids(db.queryAttachLikes("u1", "4101")));
    }

    @Test
    public void likesAreReplacedPerPost() {
        db.saveLikes("u1", "p1", Arrays.asList(like("f1"), like("f2")));
        db.saveLikes("u1", "p2", Arrays.asList(like("f3")));
        // Saving p1 again replaces f1 and f2 with f4 and leaves p2's f3 untouched.
        db.saveLikes("u1", "p1", Arrays.asList(like("f4")));
        assertEquals(Arrays.asList("f4"), ids(db.getPostLikes("u1", "p1")));
        assertEquals(Arrays.asList("f3"), ids(db.getPostLikes("u1", "p2")));
    }

    private static FacebookUserData profile(String name) {
        FacebookUserData user = new FacebookUserData();
        user.id = "100001";
        user.name = name;
        user.picture = new FacebookUserData.Picture();
        user.picture.data = new FacebookUserData.Picture.Data();
        user.picture.data.url = "https://pics.example/u.jpg";
        return user;
    }

    private static LikeEntry like(String id) {
        LikeEntry entry = new LikeEntry();
        entry.id = id;
        entry.name = "Friend " + id;
        entry.stats = new LikeEntry.Stats();
        entry.stats.url = "https://pics.example/" + id + ".jpg";
        return entry;
    }

    /**
     * Keeps the ids in stored order, so the assertions also check order.
     */
    private static List<String> ids(List<LikeEntry> likes) {
        List<String> ids = new ArrayList<>();
        for (LikeEntry like : likes) {
            ids.add(like.id);
        }
        return ids;
    }
}
