/*
 * Step bands over timestamps, read and labelled as yyyy-MM-dd HH:mm:ss.
 */
package com.alvator.data2.grouping;

public class TimeStampRangeSteps extends SecondRangeSteps
{

    public TimeStampRangeSteps(RangeGrouper rg, String groups)
    {
        super(rg, groups, "yyyy-MM-dd HH:mm:ss");
    }

}
