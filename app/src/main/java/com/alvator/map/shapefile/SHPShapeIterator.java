/*
 * Streams shapes one at a time from a shapefile and its matching DBF table, instead of loading
 * them all. The constructor reads the SHP header and the DBF field list, then prefetches the first
 * shape. next returns the prefetched shape and reads the one after it, so hasNext only checks
 * whether a shape is waiting. Each SHP record consumes one DBF row, whose values become that
 * shape's attributes, and close closes both streams.
 */
package com.alvator.map.shapefile;

import com.alvator.map.IShape;
import com.alvator.map.IShapeIterator;
import com.alvator.util.FileUtil;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;

public class SHPShapeIterator implements IShapeIterator {

	public SHPShapeIterator(InputStream shapeStream, InputStream shapeDataStream) throws IOException {
		m_SHPInput = shapeStream;
		m_DBFInput = shapeDataStream;
		m_Bounds = ShapeFileLoader.readHeader(m_SHPInput);
		m_DBFReader = new DBFReader(m_DBFInput);
		final int fieldCount = m_DBFReader.getFieldCount();
		m_Fields = new DBFField[fieldCount];
		m_FieldTypes = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			m_Fields[i] = m_DBFReader.getField(i);
			m_FieldTypes[i] = ShapeFileLoader.getDataType(m_Fields[i].getDataType()).getTypeId();
		}
		// Prefetch, so hasNext is right before the first next call; an empty SHP stream gives null
		// bounds and no shapes.
		readNext();
	}

	public Rectangle2D getBounds() {
		return m_Bounds;
	}

	@Override
	public boolean hasNext() {
		return m_Next != null;
	}

	@Override
	public IShape next() throws IOException {
		final SHPShape next = m_Next;
		readNext();
		return next;
	}

	@Override
	public void close() {
		FileUtil.close(m_SHPInput);
		FileUtil.close(m_DBFInput);
	}

	private void readNext() throws IOException {
		// A null here means the SHP records are exhausted, and then no DBF row is read.
		m_Next = ShapeFileLoader.readShapeRecord(m_SHPInput);
		if (m_Next != null) {
			final Object[] row = m_DBFReader.nextRecord();
			for (int i = 0; i < row.length; i++) {
				// type id 2 is the string type
				if (2 == m_FieldTypes[i]) {
					row[i] = ((String) row[i]).trim();
				}
			}
			for (int i = 0; i < m_Fields.length; i++) {
				final String name = m_Fields[i].getName();
				final String value = row[i] == null ? null : String.valueOf(row[i]).trim();
				m_Next.addAttribute(name, value);
			}
		}
	}

	private final InputStream m_SHPInput;
	private final InputStream m_DBFInput;
	private final Rectangle2D m_Bounds;
	private final DBFReader m_DBFReader;
	private final DBFField[] m_Fields;
	private final int[] m_FieldTypes;
	private SHPShape m_Next;

}
