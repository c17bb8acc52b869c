package com.alvator.map.legend;

import java.util.Comparator;

/**
 * Orders discrete legend items from largest to smallest by swapping the arguments to their natural
 * compareTo.
 */
class DescendingSort implements Comparator<DiscreteLegendItem> {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public int compare(DiscreteLegendItem o1, DiscreteLegendItem o2) {
        return ((Comparable)o2).compareTo(o1);
    }
}
