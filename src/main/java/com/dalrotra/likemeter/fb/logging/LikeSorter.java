/*
 * Orders photo items in place by like count, highest first.
 */
package com.dalrotra.likemeter.fb.logging;

import com.dalrotra.likemeter.fb.refactored.PhotoItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class LikeSorter {

    public static void sort(final List<PhotoItem> list) {
        Collections.sort(list, new Comparator<PhotoItem>() {
            @Override
            public int compare(PhotoItem d1, PhotoItem d2) {
                // Gives -1 when d1 has more likes, so d1 comes first. Ties give 0, and because
                // Collections.sort is stable they keep their order, so likes 3, 7, 5 become 7, 5,
                // 3.
                int result = 0;
                if (d1.likes > d2.likes) {
                    result = -1;
                } else if (d1.likes < d2.likes) {
                    result = 1;
                }

                return result;
            }
        });
    }
}
