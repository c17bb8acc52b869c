/*
 * Lets filters and filtered sources receive child filters one at a time.
 */
package com.alvator.data2.datasource.filter;

public interface ICompositeFilter {
    void addFilter(Filter f);
}
