/*
 * Converts a data table into a high-low dataset for price-style charts. The column for each of the
 * six sources (date, high, low, open, close and volume) is looked up once. Every record is then
 * copied into parallel arrays that are as long as the record array, so dataset item i is record i.
 * Records that share a date are collected in a reverse mapping from that date to their records.
 * The dataset, the title and legend text, that mapping, the schema and the date column index are
 * packed into one DatasetHolder.
 */
package com.alvator.chart2.data;

import com.alvator.chart2.model.HighLowType;
import com.alvator.chart2.renderer.DatasetHolder;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.js.JavaScriptEngine;
import com.alvator.report2.raw.model.ControlSource;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jfree.data.xy.DefaultHighLowDataset;

public class HighLowDatasetAdapter {

    /**
     * A source that is missing or not a Field gets index -1. That column then stays at 0.0 for
     * every record, or null for dates.
     */
    public static DatasetHolder getHighLowData(DataTable table, HighLowType type) {
        DataSchema schema = table.getSchema();

        // Get indexes of fields
        int dateIndex = getIndex(schema, type.getDateSource());
        int highIndex = getIndex(schema, type.getHighSource());
        int lowIndex = getIndex(schema, type.getLowSource());
        int openIndex = getIndex(schema, type.getOpenSource());
        int closeIndex = getIndex(schema, type.getCloseSource());
        int volumeIndex = getIndex(schema, type.getVolumeSource());

        // Load the data
        DataRecord[] records = table.getRecords();
        // The arrays start as null dates and 0.0 numbers, so a column with no field keeps those
        // defaults while every record still takes its slot.
        Date[] dates = new Date[records.length];
        double[] highs = new double[records.length];
        double[] lows = new double[records.length];
        double[] opens = new double[records.length];
        double[] closes = new double[records.length];
        double[] volumes = new double[records.length];
        Map<Object, DataRecord[]> reverseMapping = new HashMap<Object, DataRecord[]>();

        for (int i = 0; i < records.length; ++i) {
            Object[] data = records[i].getData();

            if (dateIndex >= 0) {
                // Casts assume Date and Number column values; a null number value stays at 0.0.
                dates[i] = (Date)data[dateIndex];
            }
            if (highIndex >= 0 && data[highIndex] != null) {
                highs[i] = ((Number)data[highIndex]).doubleValue();
            }
            if (lowIndex >= 0 && data[lowIndex] != null) {
                lows[i] = ((Number)data[lowIndex]).doubleValue();
            }
            if (openIndex >= 0 && data[openIndex] != null) {
                opens[i] = ((Number)data[openIndex]).doubleValue();
            }
            if (closeIndex >= 0 && data[closeIndex] != null) {
                closes[i] = ((Number)data[closeIndex]).doubleValue();
            }
            if (volumeIndex >= 0 && data[volumeIndex] != null) {
                volumes[i] = ((Number)data[volumeIndex]).doubleValue();
            }

            // Update the reverse mapping
            if (dates[i] != null) {
                // A record with a null date is left out of the reverse mapping but still appears
                // in the dataset. For example, records dated D, E, D give D -> [r0, r2] and E ->
                // [r1].
                DataRecord[] array = reverseMapping.get(dates[i]);
                if (array == null) {
                    // Not seen this key
                    array = new DataRecord[]{records[i]};
                    reverseMapping.put(dates[i], array);
                } else {
                    // Have seen this key, grow the array
                    DataRecord[] newArray = new DataRecord[array.length + 1];
                    // The array grows by one slot at a time and the new record goes last, so
                    // records under one date keep table order.
                    System.arraycopy(array, 0, newArray, 0, array.length);
                    newArray[array.length] = records[i];
                    reverseMapping.put(dates[i], newArray);
                }
            }
        }

        // Create the dataset
        DefaultHighLowDataset dataset = new DefaultHighLowDataset("HighLowData", dates, highs, lows, opens, closes, volumes);

        JavaScriptEngine engine = JavaScriptEngine.getInstance();
        DatasetHolder holder = new DatasetHolder(dataset);
        // buildChartText returns null when the title or legend holder or its source is null, so
        // the holder then gets a null title or legend.
        holder.setTitle(DataUtil.buildChartText(engine, table, type.getTitle()));
        holder.setLegend(DataUtil.buildChartText(engine, table, type.getLegend()));

        holder.setReverseMapping(reverseMapping);
        holder.setSchema(table.getSchema());
        // The key index is -1 when the date source is not a field.
        holder.setKeyIndex(dateIndex);

        return holder;
    }

    /**
     * Only Field sources map to a column. Any other source type gives -1, so the column is skipped
     * in the loop above.
     */
    private static int getIndex(DataSchema schema, ControlSource source) {
        if (source == null) return -1;
        if (!source.getType().equals("Field")) return -1;
        return schema.getColumnIndex(source.getField());
    }

}
