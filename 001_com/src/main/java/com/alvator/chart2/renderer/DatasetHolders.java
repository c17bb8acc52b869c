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
        return (DatasetHolder)m_DataList.get(index);
    }

    public void add(DatasetHolder datasetHolder) {
        m_DataList.add(datasetHolder);
    }

    public void remove(DatasetHolder datasetHolder) {
        m_DataList.remove(datasetHolder);
    }

    /**
     * Slot 0 is replaced only when more than one holder exists. With zero or one holder the
     * dataset is appended, so calling this twice with one holder gives two holders.
     */
    public void setDataset(Dataset dataset) {
        if (m_DataList.size()>1) {
            m_DataList.set(0, new DatasetHolder(dataset));
        } else {
            m_DataList.add(new DatasetHolder(dataset));
        }
    }

    public Dataset getDataset() {
        // Returns null unless there are at least two holders, even when a single holder has a
        // dataset.
        if (m_DataList.size()>1) {
            return m_DataList.get(0).getDataset();
        }
        return null;
    }

    private List<DatasetHolder> m_DataList = new ArrayList<DatasetHolder>();
}
