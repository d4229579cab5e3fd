/*
 * Stores the user's profile, posts, post attachments and likes in SQLite, with every row tagged by
 * user_id. The tables come from an SQL script asset the first time the database is created. The
 * save methods replace rows, either by deleting before inserting or by updating before inserting.
 * The read methods rebuild model objects from the rows: getPosts attaches each post's likes and
 * attachments, and each attachment carries its own likes. One likes table holds both post likes,
 * keyed by post_id, and attachment likes, keyed by attach_id.
 */
package com.dalrotra.likemeter.fb.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrotra.likemeter.fb.database.model.LikeEntry;
import com.dalrotra.likemeter.fb.database.model.LikeListing;
import com.dalrotra.likemeter.fb.database.model.Post;
import com.dalrotra.likemeter.fb.database.model.State;
import com.dalrotra.likemeter.fb.logging.AppLog;
import com.dalrotra.likemeter.fb.network.data.FacebookUserData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LikesDatabase extends SQLiteOpenHelper {

    private static final String TAG = LikesDatabase.class.getSimpleName();
    private final Context context;

    private static final String DATABASE_NAME = "liker.db";
    /**
     * onUpgrade does nothing, so raising this number leaves existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    public LikesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns the asset's lines joined with '\n' and no trailing newline, or null if the asset
     * cannot be read.
     */
    private String readSchema() {
        String content = null;
        try (final InputStream is = context.getAssets().open("db/liker.db");
             final BufferedReader reader = new BufferedReader(new InputStreamReader( is ))) {
            final StringBuilder builder = new StringBuilder();
            String line;
            boolean isFirst = true;
            while ((line = reader.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    builder.append('\n');
                builder.append(line);
                AppLog.logDebug(TAG, line);
            }
            content = builder.toString();
        } catch (IOException ex) {
            AppLog.logError(TAG, ex);
        }
        return content;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final String schema = readSchema();
        // Runs each piece between semicolons as its own statement. The script may use ';' only to
        // end statements.
        final String[] commands = schema.split(";");
        for (String cmd : commands)
            db.execSQL(cmd);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns a State built from the first matching row, or null when there is no row for this
     * user and post. Any nonzero update_status counts as enabled.
     */
    public State getPostUpdate(String userKey, String postId) {

        SQLiteDatabase db = this.getReadableDatabase();

        State state = null;
        String[] columns = {"update_status", "user_id", "post_id"};
        String where = "user_id = ? AND post_id = ?";
        String[] values = { userKey, postId };
        Cursor cursor = db.query("post_update", columns, where, values, null, null, null);

        if (cursor.moveToNext()) {
            state = new State();
            state.enabled = cursor.getInt(cursor.getColumnIndexOrThrow("update_status")) != 0;
        }
        cursor.close();
        return state;
    }

    /**
     * Rebuilds the nested cover and picture objects from the flat columns. Returns null when no
     * row has this user_id.
     */
    public FacebookUserData getProfile(String userId) {

        SQLiteDatabase db = this.getReadableDatabase();
        FacebookUserData profile = null;
        String[] columns = { "user_id", "name", "picture", "cover"};
        String where = "user_id = ?";
        String[] values = { userId };
        Cursor cursor = db.query("profile", columns, where, values, null, null, null);

        if (cursor.moveToNext()) {
            profile = new FacebookUserData();
            profile.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            final FacebookUserData.Cover cover = new FacebookUserData.Cover();
            cover.source = cursor.getString(cursor.getColumnIndexOrThrow("cover"));
            profile.cover = cover;
            final FacebookUserData.Picture picture = new FacebookUserData.Picture();
            final FacebookUserData.Picture.Data data = new FacebookUserData.Picture.Data();
            data.url = cursor.getString(cursor.getColumnIndexOrThrow("picture"));
            picture.data = data;
            profile.picture = picture;
        }
        cursor.close();
        return profile;
    }

    /**
     * Works as an upsert keyed by user_id: a missing row is inserted with a create_time, and an
     * existing row is updated. The cover is written only when it is present, so an update without
     * a cover keeps the stored one. profile.picture.data must be non-null.
     */
    public void saveProfile(FacebookUserData profile) {

        final FacebookUserData oldProfile = getProfile(profile.id);

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", profile.name);
        values.put("picture", profile.picture.data.url);
        if (profile.cover != null)
            values.put("cover", profile.cover.source);

        if (oldProfile == null) {
            values.put("user_id", profile.id);
            values.put("create_time", System.currentTimeMillis());
            final long id = db.insert("profile", null, values);
            AppLog.logInfo("1", "saveProfile() insert " + id);
        } else {
            final long id = db.update("profile", values, "user_id LIKE ?", new String[]{profile.id});
            AppLog.logInfo("1", "saveProfile() update " + id);
        }
    }

    /**
     * Replaces the whole set of likes for this post and user. Old rows are deleted and one row is
     * inserted for each entry, so an empty list simply clears the stored likes.
     */
    public void saveLikes(String userId, String postid, List<LikeEntry> likes) {
        SQLiteDatabase db = this.getWritableDatabase();
        int id = db.delete("likes", "post_id= ? AND user_id= ?", new String[]{postid, userId});
        AppLog.logInfo("1", "saveLikes() deleted = " + id);

        for (LikeEntry like : likes) {
            ContentValues values = new ContentValues();
            values.put("friend_id", like.id);
            values.put("friend_name", like.name);
            // friend_picture is taken from stats.url and read back into the same field by
            // queryFriendLikes.
            values.put("friend_picture", like.stats.url);
            values.put("user_id", userId);
            values.put("post_id", postid);
            // The status column holds the entry's likeCount, and queryFriendLikes reads it back
            // into the same field.
            values.put("status", like.likeCount);
            values.put("create_time", System.currentTimeMillis());

            final long rawId = db.insert("likes", null, values);
            AppLog.logInfo("1", "saveLikes() saved = " + rawId);
        }
    }

    /**
     * Replaces the post table's contents with the given posts. The attachments of each post are
     * written before the post row itself.
     */
    public void savePosts(String userId, List<Post> posts) {
        SQLiteDatabase db = this.getWritableDatabase();

        // With no where clause, this delete removes the posts of every user, not only userId.
        db.delete("post", null, null);
        for (Post value : posts) {

            ContentValues values = new ContentValues();
            values.put("post_id", value.id);
            values.put("name", value.name);
            values.put("link", value.link);
            values.put("message", value.message);
            values.put("description", value.description);
            values.put("icon", value.icon);
            values.put("picture", value.picture);
            values.put("status_type", value.statusType);
            values.put("total_like_count", value.likeCount);

            if (value.listings != null)
                insertAttachments(db, userId, value.id,  value.listings);
            values.put("user_id", userId);
            values.put("create_time", System.currentTimeMillis());

            long id = db.insert("post", null, values);
            AppLog.logInfo("1", " savePosts() id = " + id);
        }
    }

    /**
     * Reads every post of the user and fills each post's likes and attachments with further
     * queries on the same database.
     */
    public List<Post> getPosts(String userId) {
        final List<Post> postList = new ArrayList<>();
        final SQLiteDatabase db = this.getReadableDatabase();

        final String[] columns = { "post_id", "name", "link", "message", "description", "icon", "picture", "status_type", "total_like_count", "user_id" };
        final String where = "user_id = ?";
        final String[] values = { userId };
        final Cursor cursor = db.query("post", columns, where, values, null, null, null);

        while (cursor.moveToNext()) {
            final Post post = new Post();
            post.id = cursor.getString(cursor.getColumnIndexOrThrow("post_id"));
            post.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            post.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
            post.link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            post.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
            post.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            post.picture = cursor.getString(cursor.getColumnIndexOrThrow("picture"));
            post.statusType = cursor.getString(cursor.getColumnIndexOrThrow("status_type"));
            post.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow("total_like_count"));
            post.likeEntries = queryFriendLikes(db, userId, post.id);
            post.listings = queryAttachments(db, userId, post.id);
            postList.add(post);
        }
        cursor.close();

        return postList;
    }

    private List<LikeEntry> queryFriendLikes(SQLiteDatabase db, String userId, String postId) {
        // A null db makes the method open its own readable database, and getPostLikes relies on
        // this.
        SQLiteDatabase mdb;
        if (db == null)
            mdb = this.getReadableDatabase();
        else
            mdb = db;
        final List<LikeEntry> likes = new ArrayList<>();
        final String[] columns = { "friend_id", "friend_name", "friend_picture", "user_id", "post_id", "status" };
        final String where = "user_id = ? AND post_id = ?";
        final String[] values = { userId, postId };
        final Cursor cursor = mdb.query("likes", columns, where, values, null, null, null);

        while (cursor.moveToNext()) {
            final LikeEntry like = new LikeEntry();
            like.id = cursor.getString(cursor.getColumnIndexOrThrow("friend_id"));
            like.name = cursor.getString(cursor.getColumnIndexOrThrow("friend_name"));
            like.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            like.stats = new LikeEntry.Stats();
            like.stats.url = cursor.getString(cursor.getColumnIndexOrThrow("friend_picture"));
            likes.add(like);
        }
        cursor.close();
        return likes;
    }

    /**
     * Sets update_status to true (stored as 1) for this post and user, creating the row if it does
     * not exist yet.
     */
    public void savePostUpdate(String userId, String postId) {

        SQLiteDatabase db = this.getWritableDatabase();

        final ContentValues values = new ContentValues();
        values.put("update_status", true);
        values.put("user_id", userId);
        values.put("post_id", postId);

        // insert only when no row was updated
        final long id = db.update("post_update", values, "post_id= ? AND user_id= ?", new String[] { postId, userId });
        // The fallback insert runs inside this log call, so this line must stay even if the
        // logging changes. It logs either the number of updated rows or the new row id.
        AppLog.logInfo("1", "savePostUpdate() id = " + (id == 0 ? db.insert("post_update", null, values) : id));
    }

    /**
     * Unlike saveLikes, this method replaces only the row of each given friend for the attachment
     * and keeps the rows of other friends. These rows carry attach_id and no post_id.
     */
    public void saveAttachLikes(String userId, String a_id, List<LikeEntry> likes) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (LikeEntry like : likes) {
            ContentValues values = new ContentValues();
            values.put("friend_id", like.id);
            values.put("friend_name", like.name);
            values.put("friend_picture", like.stats.url);
            values.put("user_id", userId);
            values.put("attach_id", a_id);
            values.put("status", like.likeCount);
            values.put("create_time", System.currentTimeMillis());

            // Deleting before the insert keeps one row per friend, attachment and user.
            int id = db.delete("likes", "friend_id= ? AND attach_id= ? AND user_id= ?", new String[]{like.id, a_id, userId});
            AppLog.logInfo("1", "saveAttachLikes() deleted = " + id);

            final long rawId = db.insert("likes", null, values);
            AppLog.logInfo("1", "saveAttachLikes() saved = " + rawId);
        }
    }

    /**
     * Reads the likes stored by saveAttachLikes for one attachment, opening its own readable
     * database. The selected post_id column is not read.
     */
    public List<LikeEntry> queryAttachLikes(String userId, String a_id) {
        final List<LikeEntry> likeData = new ArrayList<>();
        final SQLiteDatabase db = this.getReadableDatabase();
        final String[] columns = { "friend_id", "friend_name", "friend_picture", "user_id", "post_id", "status" };
        final String where = "user_id = ? AND attach_id = ?";
        final String[] values = { userId, a_id };
        final Cursor cursor = db.query("likes", columns, where, values, null, null, null);

        while (cursor.moveToNext()) {
            final LikeEntry item = new LikeEntry();
            item.id = cursor.getString(cursor.getColumnIndexOrThrow("friend_id"));
            item.name = cursor.getString(cursor.getColumnIndexOrThrow("friend_name"));
            item.likeCount = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            item.stats = new LikeEntry.Stats();
            item.stats.url = cursor.getString(cursor.getColumnIndexOrThrow("friend_picture"));
            likeData.add(item);
        }
        cursor.close();
        return likeData;
    }

    /**
     * Each attachment row is deleted and reinserted, keeping one row per attachment, post and
     * user. The image's source and size are stored in the picture, width and height columns.
     */
    private void insertAttachments(SQLiteDatabase db, String userId, String post_id, List<LikeListing> attachments) {
        for (LikeListing attach : attachments) {

            final ContentValues values = new ContentValues();
            values.put("a_id", attach.attachId);
            values.put("picture", attach.image.src);
            values.put("width", attach.image.width);
            values.put("height", attach.image.height);
            values.put("type", attach.type);
            values.put("post_id", post_id);
            values.put("user_id", userId);
            values.put("create_time", System.currentTimeMillis());

            // Deleting before the insert means a post that is saved again does not pile up copies
            // of its attachments.
            int id = db.delete("attachment", "a_id= ? AND post_id= ? AND user_id= ?", new String[]{attach.attachId, post_id, userId});
            AppLog.logInfo("1", "saveAttachment() deleted = " + id);

            final long rawId = db.insert("attachment", null, values);
            AppLog.logInfo("1", "saveAttachment() saved = " + rawId);
        }
    }

    /**
     * Rebuilds each attachment of a post with its image header. The attachment's likes are loaded
     * through queryAttachLikes.
     */
    private List<LikeListing> queryAttachments(SQLiteDatabase db, String userId, String post_id) {
        final List<LikeListing> listings = new ArrayList<>();
        final String[] columns = { "a_id", "picture", "width", "height", "type", "post_id", "user_id" };
        final String where = "user_id = ? AND post_id = ?";
        final String[] values = { userId, post_id };
        final Cursor cursor = db.query("attachment", columns, where, values, null, null, null);

        while (cursor.moveToNext()) {

            final String a_id = cursor.getString(cursor.getColumnIndexOrThrow("a_id"));
            final String picture = cursor.getString(cursor.getColumnIndexOrThrow("picture"));
            final int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
            final int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
            // The Header constructor takes height before width, which is the reverse of the column
            // order read above.
            final LikeListing.Header header = new LikeListing.Header(picture, height, width);
            final String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            final List<LikeEntry> friendLikes = queryAttachLikes(userId, a_id);
            final LikeListing listing = new LikeListing(a_id, header, friendLikes, type);
            listings.add(listing);
        }
        cursor.close();
        return listings;
    }

    /**
     * The likes stored by saveLikes for that post.
     */
    public List<LikeEntry> getPostLikes(String userId, String postId) {
        return queryFriendLikes(null, userId, postId);
    }

}
