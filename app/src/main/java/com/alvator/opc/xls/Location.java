/*
 * Immutable zero-based column x and row y of a cell, with component-wise min and max for growing a
 * bounding range, and A1-style naming.
 */
package com.alvator.opc.xls;

public class Location {
    public Location(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    //--------------------------------------------------------------------------

    public static Location min(final Location l1, final Location l2) {
        // A null side returns the other, so a range can start out empty; min((2,5), (4,1)) is
        // (2,1).
        if (l1 == null) return l2;
        if (l2 == null) return l1;
        return new Location(Math.min(l1.x, l2.x), Math.min(l1.y, l2.y));
    }

    public static Location max(final Location l1, final Location l2) {
        if (l1 == null) return l2;
        if (l2 == null) return l1;
        return new Location(Math.max(l1.x, l2.x), Math.max(l1.y, l2.y));
    }
    //--------------------------------------------------------------------------

    public String getName() {
        final StringBuilder buff = new StringBuilder();
        if (x < 26) {
            buff.append((char) ('A' + x));
        } else {
            // Two letters: x = 27 gives major 1 and minor 1, so "AB"; x = 26 gives "AA". Row y = 4
            // is appended as 5, giving "AB5".
            final int major = x / 26;
            final int minor = x % 26;
            buff.append((char) ('A' + (major - 1)));
            buff.append((char) ('A' + minor));
        }
        buff.append(y + 1);
        return buff.toString();
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof Location) {
            final Location that = (Location) other;
            return (this.x == that.x && this.y == that.y);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Locations that are equal have the same x and y and therefore the same hash, which keeps
        // hashCode consistent with equals.
        return x + (y << 16);
    }
    //--------------------------------------------------------------------------

    public final int x;

    public final int y;
}
