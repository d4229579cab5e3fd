/*
 * Checks how FeedAdapter arranges its cards by SectionType. It holds at most one card per type and
 * orders cards by the enum's declaration order, whatever order they were added in. removeItem
 * drops a section, and observers learn where each new card lands. Cards are added with null data,
 * so only their types matter.
 */
package com.dalrotra.likemeter.fb.refactored;

import android.support.v7.widget.RecyclerView;

import com.dalrotra.likemeter.fb.refactored.FeedAdapter.SectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {
    /**
     * JUnit creates a fresh instance for each test method, so every test starts from an empty
     * adapter.
     */
    private final FeedAdapter adapter = new FeedAdapter();

    @Test
    public void sectionsKeepSectionTypeOrder() {
        adapter.addItem(SectionType.POSTS, null);
        adapter.addItem(SectionType.FRIENDS_LOADING, null);
        adapter.addItem(SectionType.PHOTO, null);
        adapter.addItem(SectionType.FRIENDS, null);
        // Added as POSTS, FRIENDS_LOADING, PHOTO, FRIENDS, the cards come out in enum order.
        assertEquals(Arrays.asList(SectionType.FRIENDS_LOADING, SectionType.FRIENDS,
                SectionType.PHOTO, SectionType.POSTS), types());
    }

    @Test
    public void aTypeAddedTwiceKeepsOneCard() {
        adapter.addItem(SectionType.FRIENDS_LOADING, null);
        adapter.addItem(SectionType.POSTS, null);
        // The second POSTS add must not create a second card.
        adapter.addItem(SectionType.POSTS, null);
        assertEquals(Arrays.asList(SectionType.FRIENDS_LOADING, SectionType.POSTS), types());
    }

    @Test
    public void removeItemDropsThatSection() {
        adapter.addItem(SectionType.FRIENDS_LOADING, null);
        adapter.addItem(SectionType.PHOTO, null);
        adapter.addItem(SectionType.POSTS, null);
        adapter.removeItem(SectionType.PHOTO);
        assertEquals(Arrays.asList(SectionType.FRIENDS_LOADING, SectionType.POSTS), types());
    }

    /** The first card and a card added after all others are reported inserted where they stand. */
    @Test
    public void addedCardsAreReportedAtTheirPositions() {
        final List<String> reported = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                reported.add("inserted " + positionStart);
            }
        });
        adapter.addItem(SectionType.FRIENDS, null);
        adapter.addItem(SectionType.POSTS, null);
        // FRIENDS goes in at 0 in the empty adapter; POSTS comes after it in enum order, so it is
        // reported at 1.
        assertEquals(Arrays.asList("inserted 0", "inserted 1"), reported);
    }

    private List<SectionType> types() {
        List<SectionType> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Maps each view type back to the enum by index, which relies on getItemViewType
            // returning the section's ordinal.
            types.add(SectionType.values()[adapter.getItemViewType(i)]);
        }
        return types;
    }
}
