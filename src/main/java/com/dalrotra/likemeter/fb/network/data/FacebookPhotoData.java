/*
 * Holds a photo's id and the id of the post it belongs to.
 */
package com.dalrotra.likemeter.fb.network.data;

public class FacebookPhotoData {

    public String id;
    public String post_id;
}
