package com.alvator.chart2.renderer;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.Dataset;

/**
 * A holder of either a dataset or datasets.
 *
 */
public class DatasetHolders
    extends DatasetHolder {

    public int getSize() {
        return m_DataList.size();
    }

    public DatasetHolder getDataholder(int index) {
        return m_DataList.get(index);
    }

    public void add(DatasetHolder datasetHolder) {
        m_DataList.add(datasetHolder);
    }

    public void remove(DatasetHolder datasetHolder) {
        m_DataList.remove(datasetHolder);
    }

    /**
     * Slot 0 is replaced when at least one holder exists. With no holder the
     * dataset is appended.
     */
    public void setDataset(Dataset dataset) {
        if (m_DataList.size()>0) {
            m_DataList.set(0, new DatasetHolder(dataset));
        } else {
            m_DataList.add(new DatasetHolder(dataset));
        }
    }

    public Dataset getDataset() {
        // Returns null when there are no holders.
        if (m_DataList.size()>0) {
            return m_DataList.get(0).getDataset();
        }
        return null;
    }

    private List<DatasetHolder> m_DataList = new ArrayList<DatasetHolder>();
}
