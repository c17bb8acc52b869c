/*
 * Step bands over time-of-day values, read and labelled as HH:mm:ss.
 */
package com.alvator.data2.grouping;

public class TimeRangeSteps extends SecondRangeSteps
{

    public TimeRangeSteps(RangeGrouper rg, String groups)
    {
        super(rg, groups, "HH:mm:ss");
    }

}
