/*
 * Stand-in for the commercial com.java4less.rss library (see RSS).
 */
package com.java4less.rss;

public class RSSExpanded extends RSS {
    public RSSExpanded(int format) {
        super(format);
    }
}
