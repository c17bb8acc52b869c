/*
 * Describes one axis's ticks as a count of indexed Position entries, each a label text and a
 * location along the axis from 0.0 to 1.0, plus a key-to-location mapping and display flags.
 */
package com.alvator.limn.chart;

public interface IAxisValues {

    public static class Position {

        public Position(){}

        public Position(String label, double location) {
            this.label = label;
            this.location = location;
        }

        public String label;
        public double location; /* 0.0 - 1.0 */
    }

    public int getPositionCount();
    public Position getPosition(int ix);
    public double getLocation(Object key);
    public boolean isShowTickLabels();
    public boolean isShowAxis();

    double getStepSize();
}
