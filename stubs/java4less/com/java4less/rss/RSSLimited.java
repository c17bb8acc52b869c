/*
 * Stand-in for the commercial com.java4less.rss library (see RSS).
 */
package com.java4less.rss;

public class RSSLimited extends RSS {
    public RSSLimited() {
        super(FORMAT_LIMITED);
    }
}
