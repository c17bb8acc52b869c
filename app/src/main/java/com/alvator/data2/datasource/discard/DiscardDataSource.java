/*
 * Passes on a parent's records with named columns removed and the rest put in a given order. The
 * output schema comes from the static getSchema, which SchemaBuilder builds from the parent
 * schema, the discard set and the order list. When both are empty, the parent's schema is used as
 * is and pushTo hands the listener straight to the parent. Otherwise a Discarder sits between
 * them. It maps child columns to parent indexes in startData, copies values through that map for
 * each record, and reports this source as the input downstream.
 */
package com.alvator.data2.datasource.discard;

import com.alvator.data2.AbstractDataSource;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataListener2;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;
import com.alvator.data2.SchemaBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DiscardDataSource.
 */
public class DiscardDataSource extends AbstractDataSource {
  public DiscardDataSource(String name, IDataSource parent) {
    m_Name = name;
    m_Parent = parent;
  }

  public IDataSource getParent() {
    return m_Parent;
  }

  public void setParent(IDataSource parent) {
    m_Parent = parent;
  }

  @Override public String getName() {
    return m_Name;
  }

  @Override public String getDescription() {
    return m_Description;
  }

  @Override public String getType() {
    return "Discard";
  }

  @Override public DataSchema getSchema() {
    // A source with no parent reports no schema.
    return m_Parent == null ? null : getSchema(m_Parent.getSchema(), m_DiscardSet, m_OrderList);
  }

  /**
   * Static, so Discarder can build the same schema from the parent schema it is given at
   * startData.
   */
  public static DataSchema getSchema(DataSchema parent, Set<String> discard, List<String> order) {
    if (discard.isEmpty() && order.isEmpty()) {
      return parent;
    }
    SchemaBuilder builder = new SchemaBuilder(true, true);
    builder.add(parent);
    // Columns are dropped first, and the order list is then applied to what remains.
    builder.discard(discard);
    builder.order(order);
    return builder.getSchema();
  }

  @Override public void pushTo(PushContext context, DataListener dataListener) {
    // With nothing to drop or reorder, records reach the listener without being copied.
    if (m_DiscardSet.isEmpty() && m_OrderList.isEmpty()) {
      m_Parent.pushTo(context, dataListener);
    } else {
      // A new Discarder is made for each push, so mapping state is not shared between pushes.
      final Discarder discarder = new Discarder(this, m_DiscardSet, m_OrderList, dataListener);
      m_Parent.pushTo(context, discarder);
    }
  }

  public Set<String> getDiscardSet() {
    return m_DiscardSet;
  }

  public void setDiscardSet(Set<String> discardSet) {
    m_DiscardSet = discardSet;
  }

  public List<String> getOrderList() {
    return m_OrderList;
  }

  public void setOrderList(List<String> orderList) {
    m_OrderList = orderList;
  }

  public void setName(String name) {
    m_Name = name;
  }

  public void setDescription(String description) {
    m_Description = description;
  }

  /**
   * Discarder discards specific fields from a data source.
   */
  public static class Discarder implements DataListener2 {
    public Discarder(IDataSource owner, Set<String> discardSet, List<String> orderList,
                     DataListener parent) {
      m_Owner = owner;
      m_DiscardSet = discardSet;
      m_OrderList = orderList;
      m_DataListener = parent;
    }

    @Override public <T> T getAdapter(Class<T> clazz) {
      // Only a request for exactly IDataSource returns the owner; any other class gets null.
      return clazz == IDataSource.class ? clazz.cast(m_Owner) : null;
    }

    @Override public void startData(IDataSource input) {
      DataSchema parentSchema = input.getSchema();
      m_ChildSchema = DiscardDataSource.getSchema(parentSchema, m_DiscardSet, m_OrderList);
      // For example, with parent columns A, B, C, discarding B and no order list, the child
      // columns are A, C and the mapping is [0, 2]. startData must run before processRecord, which
      // reads this mapping.
      m_Mapping = new int[m_ChildSchema.getColumnCount()];
      for (int i = 0; i < m_Mapping.length; i++) {
        m_Mapping[i] = parentSchema.getColumnIndex(m_ChildSchema.getColumnName(i));
      }

      // Downstream is told the owner, not the parent's input, is the source; endData does the
      // same.
      m_DataListener.startData(m_Owner);
    }

    @Override public void startGroup(DataGroup dataGroup) {
      m_DataListener.startGroup(dataGroup);
    }

    @Override public boolean processRecord(DataRecord record) {
      Object[] parentData = record.getData();
      // Each record gets a new array; the values themselves are referenced, not copied.
      Object[] childData = new Object[m_ChildSchema.getColumnCount()];
      for (int i = 0; i < m_Mapping.length; i++) {
        childData[i] = parentData[m_Mapping[i]];
      }

      return m_DataListener.processRecord(new DataRecord(m_ChildSchema, childData));
    }

    @Override public void endGroup(DataGroup dataGroup) {
      m_DataListener.endGroup(dataGroup);
    }

    @Override public void endData(IDataSource input) {
      m_DataListener.endData(m_Owner);
    }

    private final IDataSource m_Owner;
    private final DataListener m_DataListener;
    private final Set<String> m_DiscardSet;
    private final List<String> m_OrderList;

    private int[] m_Mapping;
    private DataSchema m_ChildSchema;
  }

  private String m_Name;
  private IDataSource m_Parent;
  /**
   * Empty defaults make a newly built source a pass-through.
   */
  private Set<String> m_DiscardSet = Collections.emptySet();
  private List<String> m_OrderList = Collections.emptyList();
  private String m_Description;

}
