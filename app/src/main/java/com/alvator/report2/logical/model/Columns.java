/*
 * A body part that groups an ordered list of columns. loaded and dispose reach each column and,
 * through it, each column's body parts. deepCopy builds a fully separate tree of columns and
 * parts.
 */
package com.alvator.report2.logical.model;

import com.alvator.jdom.Element;
import com.alvator.sax.IBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Columns extends BodyPart implements IBean {

	public static boolean isHidden(String propId) {
		return false;
	}

	public String getTagName() {
		return "columns";
	}
	public void loaded() {
		super.loaded();
		for (Iterator itor = m_Column.iterator(); itor.hasNext();) {
			IBean column = (IBean) itor.next();
			column.loaded();
		}
	}
	/**
	 * Leaves the list null after disposing each column, so later list calls throw a
	 * NullPointerException. A second dispose passes the null check and does nothing more.
	 */
	public void dispose() {
		if (m_Column != null) {
			for (Iterator itor = m_Column.iterator(); itor.hasNext();) {
				IBean column = (IBean) itor.next();
				column.dispose();
			}
		}
		m_Column = null;
	}
	public void copyAttrs(Element e) {
		super.copyAttrs(e);
	}
	/**
	 * No fields of this class are copied here beyond what the base shallowCopy produces.
	 */
	public Object shallowCopy()
		throws InstantiationException, IllegalAccessException {
		return (Columns)super.shallowCopy();
	}
	public void addColumn(Column column) {
		m_Column.add(column);
	}
	public void addColumn(int index, Column column) {
		m_Column.add(index, column);
	}
    public void addAllColumns(Collection<Column> columnList) {
        m_Column.addAll(columnList);
    }  
	public int indexOfColumn(Column column) {
		return m_Column.indexOf(column);
	}
	public void removeColumn(Column column) {
		m_Column.remove(column);
	}
	public void removeAllColumns(Collection columnList) {
		m_Column.removeAll(columnList);
	}
	public void removeAllColumns() {
		m_Column.clear();
	}
	public Column getColumn(int index) {
		return m_Column.get(index);
	}
	public int getColumnCount() {
		return m_Column.size();
	}
	public Iterator<Column> getColumnIterator() {
		return m_Column.iterator();
	}
	/**
	 * Returns the live list, so changes made through it change this object.
	 */
	public List<Column> getColumnList() {
		return m_Column;
	}
	public void setColumnList(List<Column> l) {
		m_Column = l;
	}
	protected List<Column> m_Column = new ArrayList<>(); 
	public Columns deepCopy() {
		Columns n = new Columns();
		copyInto(n);
		return n;
	}
	protected void copyInto(Columns n) {
		super.copyInto(n);
		// The copy gets a new list first, so it never adds to the original's list. Each column
		// then deep-copies its own body parts.
		n.m_Column = new ArrayList<>();
		for (Iterator itor = m_Column.iterator(); itor.hasNext();) {
			Column o = (Column) itor.next();
			n.addColumn(o.deepCopy());
		}
	}
}
