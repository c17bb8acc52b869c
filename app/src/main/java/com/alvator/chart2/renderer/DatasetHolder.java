/*
 * Carries one chart dataset together with what renderers need around it. That is the title and
 * legend text, a map from chart keys back to source records, the data schema, a key column index
 * and an ordered key-to-group map. The holder only stores values set from outside.
 */
package com.alvator.chart2.renderer;

import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.general.Dataset;

public class DatasetHolder {
    public DatasetHolder() {

    }

    public DatasetHolder(Dataset dataset) {
        setDataset(dataset);
    }

    public void setDataset(Dataset dataset) {
        m_Dataset = dataset;
    }

    public Dataset getDataset() {
        return m_Dataset;
    }

    public void setTitle(String title) {
        m_Title = title;
    }

    public String getTitle() {
        return m_Title;
    }

    public void setLegend(String legend) {
        m_Legend = legend;
    }

    public String getLegend() {
        return m_Legend;
    }

    public void setReverseMapping(Map mapping) {
        m_ReverseMapping = mapping;
    }

    /**
     * With no mapping set this yields an empty array, but with a mapping that lacks the key it
     * yields null, so callers can see two different "no records" results. Stored values must be
     * DataRecord arrays or the cast fails.
     */
    public DataRecord[] getReverseMapping(Object obj) {
        if (m_ReverseMapping != null) {
            return (DataRecord[])m_ReverseMapping.get(obj);

        } else {
            return new DataRecord[0];
        }
    }
    
    public void setSchema(DataSchema schema) {
    	m_Schema = schema;
    }
    
    public DataSchema getSchema() {
    	return m_Schema;
    }

    public void setKeyIndex(int index) {
        m_KeyIndex = index;
    }

    public int getKeyIndex() {
        return m_KeyIndex;
    }

    /**
     * Records the group that the given key belongs to, keeping insertion order.
     */
    public void mapKeyToGroup(Object key, Object group) {
        if (m_GroupValues == null) {
            m_GroupValues = new LinkedHashMap<Object, Object>();
        }

        m_GroupValues.put(key, group);
    }

    /**
     * Null until the first mapKeyToGroup call; after that it is a read-only view in insertion
     * order that also shows later additions.
     */
    public Map<Object, Object> getGroupValues() {
        if (m_GroupValues == null) {
            return null;
        }

        return Collections.unmodifiableMap(m_GroupValues);
    }

    /**
     * -1 means no key index has been set.
     */
    private int m_KeyIndex = -1;
    private Dataset m_Dataset;
    private String m_Title;
    private String m_Legend;
    private Map m_ReverseMapping;
    private DataSchema m_Schema;

    private LinkedHashMap<Object, Object> m_GroupValues;
}
