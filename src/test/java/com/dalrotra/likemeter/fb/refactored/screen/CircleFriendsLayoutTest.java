/*
 * Builds CircleFriendsLayout for one to five friends and walks its view tree, counting ImageViews
 * as photos and collecting TextView texts as labels. The expected counts say that an even number
 * of friends is cut to the odd number below it. They also say that all shown friends but one carry
 * a rank label, starting at "2nd".
 */
package com.dalrotra.likemeter.fb.refactored.screen;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrotra.likemeter.fb.friends.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleFriendsLayoutTest {
    /**
     * Shared with collect and reset before each friend count is checked.
     */
    private final List<String> labels = new ArrayList<>();
    private int photos;

    @Test
    public void showsAnOddNumberOfFriendsWithRankLabels() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Index n - 1 gives the photos expected for n friends, so 2 friends show 1 and 4 show 3.
        int[] shown = {1, 1, 3, 3, 5};
        List<String> allLabels = Arrays.asList("2nd", "3rd", "4th", "5th");
        for (int n = 1; n <= 5; n++) {
            List<Friend> friends = new ArrayList<>();
            for (int i = 1; i <= n; i++) {
                friends.add(new Friend("f" + i, "Friend " + i, "https://pics.example/f" + i + ".jpg", 10 - i));
            }
            CircleFriendsLayout layout = new CircleFriendsLayout(activity);
            layout.setData(friends);
            photos = 0;
            labels.clear();
            collect(layout);
            // Sorting makes the check independent of where labels sit in the tree. With 3 photos
            // shown, the labels must be "2nd" and "3rd".
            Collections.sort(labels);
            assertEquals("photos for " + n, shown[n - 1], photos);
            assertEquals("labels for " + n, allLabels.subList(0, shown[n - 1] - 1), labels);
        }
    }

    /**
     * Descends only into ViewGroups that are neither ImageView nor TextView.
     */
    private void collect(View view) {
        if (view instanceof ImageView) {
            photos++;
        } else if (view instanceof TextView) {
            labels.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
