/*
 * Parses ESRI shapefile geometry from an SHP stream and, optionally, attribute rows from a DBF
 * stream into an SHPShapes collection. A 100-byte header gives the overall bounds; then each
 * record is read whole and decoded as a point, polyline or polygon. Attribute loading pairs DBF
 * rows with shapes by position, storing them on each shape and in a DataTable. The collection is
 * kept in a field, so loadData works only after a load from a non-empty SHP stream. The static
 * header and record readers are also used by SHPShapeIterator.
 */
package com.alvator.map.shapefile;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.map.IShape;
import com.alvator.map.IShapes;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ShapeFileLoader  {

	/**
	 * An empty stream yields no header, so the collection already held is returned unchanged,
	 * which is null on a new loader.
	 */
	public IShapes loadShapes(InputStream shapeStream) throws IOException {
		final Rectangle2D bounds = readHeader(shapeStream);
		if (bounds != null) {
			m_Shapes = new SHPShapes(bounds);
			SHPShape shape;
			while (null != (shape = readShapeRecord(shapeStream))) {
				m_Shapes.addShape(shape);
			}
		}
		return m_Shapes;
	}

	public IShapes loadShapesAndData(InputStream shapeStream, InputStream shapeDataStream) throws IOException {
		final Rectangle2D bounds = readHeader(shapeStream);
		if (bounds != null) {
			m_Shapes = new SHPShapes(bounds);
			SHPShape shape;
			while (null != (shape = readShapeRecord(shapeStream))) {
				m_Shapes.addShape(shape);
			}
			readData(shapeDataStream);
		}
		return m_Shapes;
	}

	public IShapes loadData(InputStream shapeDataStream) throws IOException {
		if (m_Shapes == null) {
			throw new IllegalStateException("loadShapes must be called before loadData");
		}
		readData(shapeDataStream);
		return m_Shapes;
	}

	/**
	 * Returns the header's bounding box, or null when the stream is empty. The file code is
	 * big-endian, while version, shape type and bounds are little-endian. A header shorter than
	 * 100 bytes is read with zeros in its missing tail.
	 */
	protected static Rectangle2D readHeader(InputStream sh) throws IOException {
		final byte[] buffer = new byte[100];
		if (readAsMuchAsPossible(sh, buffer) == 0) {
			return null;
		}
		// Parsing a copy of the buffer leaves the outer stream right after the header.
		final InputStream dis = new ByteArrayInputStream(buffer);
		// file code
		if (readIntBE(dis, "file code") != 9994) {
			throw new IOException("Invalid file code: not an ESRI shapefile");
		}
		dis.skip(5 * 4L);
		// file length
		readIntBE(dis, "file length");
		// version
		final int version = readIntLE(dis, "version");
		assert version == 1000;
		// shape type
		readIntLE(dis, "shape type");
		// bounds
		final double xmin = readDoubleLE(dis, "x min");
		final double ymin = readDoubleLE(dis, "y min");
		final double xmax = readDoubleLE(dis, "x max");
		final double ymax = readDoubleLE(dis, "y max");
		// other fields are unused
		return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
	}

	/**
	 * EOF while reading the record number marks a clean end and returns null; EOF later in the
	 * record propagates as an error.
	 */
	protected static SHPShape readShapeRecord(InputStream sh) throws IOException {
		final int recno;
		try {
			// record no, content length
			recno = readIntBE(sh, "record no");
		} catch (EOFException ex) {
			return null;
		}
		// The length counts 16-bit words, so 10 means 20 bytes; the long product avoids int
		// overflow, and negative or oversized values are rejected.
		final long contentLength = readIntBE(sh, "content len") * 2L;
		if (contentLength < 0 || contentLength > Integer.MAX_VALUE) {
			throw new IOException("Invalid content length in record " + recno);
		}
		// Buffering the whole record lets fields this reader ignores be skipped, leaving the
		// stream at the next record.
		final byte[] data = readBytes(sh, (int) contentLength);
		final InputStream dis = new ByteArrayInputStream(data);
		// shapefile record types: 0 null, 1 point, 3 polyline, 5 polygon
		switch (readIntLE(dis, "record type")) {
		case 0:
			return SHPNull.NULL;
		case 1:
			return readPoint(dis, recno);
		case 3:
			return readPolyline(dis, recno);
		case 5:
			return readPolygon(dis, recno);
		default:
			return SHPNull.NULL;
		}
	}

	protected static SHPShape readPoint(InputStream is, int recno) throws IOException {
		final Point2D.Double pt = new Point2D.Double(readDoubleLE(is, "x"), readDoubleLE(is, "y"));
		return new SHPPoint(String.valueOf(recno), pt);
	}

	/**
	 * Record body: bounding box, part count, point count, part start indices, then x,y pairs, all
	 * little-endian; counts and indices are checked before they size or fill the arrays.
	 */
	protected static SHPShape readPolyline(InputStream is, int recno) throws IOException {
		final double xmin = readDoubleLE(is, null);
		final double ymin = readDoubleLE(is, null);
		final double xmax = readDoubleLE(is, null);
		final double ymax = readDoubleLE(is, null);
		final int numParts = readIntLE(is, "num parts");
		final int numPoints = readIntLE(is, "num points");
		checkCounts(is, numParts, numPoints);
		final int[] parts = new int[numParts];
		final Point2D[] pts = new Point2D[numPoints];
		for (int i = 0; i < numParts; i++) {
			parts[i] = readPartIndex(is, numPoints);
		}
		for (int i = 0; i < numPoints; i++) {
			final double x = readDoubleLE(is, "x");
			final double y = readDoubleLE(is, "y");
			pts[i] = new Point2D.Double(x, y);
		}
		final Rectangle2D.Double bounds = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
		return new SHPPolyline(String.valueOf(recno), bounds, parts, pts);
	}

	protected static SHPShape readPolygon(InputStream is, int recno) throws IOException {
		final double xmin = readDoubleLE(is, null);
		final double ymin = readDoubleLE(is, null);
		final double xmax = readDoubleLE(is, null);
		final double ymax = readDoubleLE(is, null);
		final int numParts = readIntLE(is, "num parts");
		final int numPoints = readIntLE(is, "num points");
		checkCounts(is, numParts, numPoints);
		final int[] parts = new int[numParts];
		final Point2D[] pts = new Point2D[numPoints];
		for (int i = 0; i < numParts; i++) {
			parts[i] = readPartIndex(is, numPoints);
		}
		for (int i = 0; i < numPoints; i++) {
			pts[i] = new Point2D.Double(readDoubleLE(is, null), readDoubleLE(is, null));
		}
		final Rectangle2D.Double bounds = new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
		return new SHPPolygon(String.valueOf(recno), bounds, parts, pts);
	}

	/**
	 * Builds a schema from the DBF fields, then reads one row per shape by position, trimming
	 * strings and storing each value both as a shape attribute and in the DataRecord of the table
	 * given to m_Shapes.
	 */
	private void readData(InputStream shapeDataStream) throws IOException {
		final DBFReader dbfReader = new DBFReader(shapeDataStream);
		final int fieldCount = dbfReader.getFieldCount();
		final DBFField[] fields = new DBFField[fieldCount];
		final SchemaBuilder schemaBuilder = new SchemaBuilder(true);
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = dbfReader.getField(i);
			schemaBuilder.add(fields[i].getName(), getDataType(fields[i].getDataType()), new DataAttributes());
		}
		final DataSchema schema = schemaBuilder.getSchema();
		final List<? extends IShape> shapes = m_Shapes.getShapes();
		int recordCount = dbfReader.getRecordCount();
		// Rows beyond the shape count have no shape: 12 rows and 10 shapes logs a warning and
		// reads 10. Fewer rows than shapes leaves the last shapes without attributes.
		if (recordCount > shapes.size()) {
			m_Log.warn("DBF contains " + recordCount + " records, whereas SHP only has " + shapes.size() + " shapes");
			recordCount = shapes.size();
		}
		final DataRecord[] records = new DataRecord[recordCount];
		for (int i = 0; i < records.length; i++) {
			// Any failure in one row is logged and leaves records[i] null, and later rows still
			// load.
			try {
				final SHPShape shape = (SHPShape) shapes.get(i);
				final Object[] row = dbfReader.nextRecord();
				for (int j = 0; j < row.length; j++) {
					// type id 2 is the string type
					if (2 == schema.getColumnType(j).getTypeId()) {
						row[j] = ((String) row[j]).trim();
					}
				}
				records[i] = new DataRecord(schema, row);
				// Attribute values are text: each cell is stringified and trimmed, and null cells
				// stay null.
				for (int j = 0; j < fieldCount; j++) {
					final String name = fields[j].getName();
					final String value = row[j] == null ? null : String.valueOf(row[j]).trim();
					shape.addAttribute(name, value);
				}
			} catch (Throwable ex) {
				m_Log.warn("Error reading dbf record " + i, ex);
			}
		}
		final DataTable dt = new DataTable("DBF", schema, records);
		m_Shapes.setRecords(dt);
	}

	/**
	 * Maps a DBF field type letter: C and M to string, N and F to double, D to date, L to boolean,
	 * and any other letter to unknown.
	 */
	protected static DataType getDataType(byte dataType) {
		switch (dataType) {
		case 'M':
			return DataType.STRING;
		case 'F':
			return DataType.DOUBLE;
		case 'N':
			return DataType.DOUBLE;
		case 'C':
			return DataType.STRING;
		case 'D':
			return DataType.DATE;
		case 'L':
			return DataType.BOOLEAN;
		default:
			return DataType.UNKNOWN;
		}
	}

	/**
	 * Callers pass a ByteArrayInputStream over one record, so available() is exactly the bytes
	 * left; 2 parts and 10 points need 2*4 + 10*16 = 168 of them. The long arithmetic keeps huge
	 * counts from overflowing past the check.
	 */
	private static void checkCounts(InputStream is, int numParts, int numPoints) throws IOException {
		if (numParts < 0 || numPoints < 0 || numParts * 4L + numPoints * 16L > is.available()) {
			throw new IOException("Invalid part or point count");
		}
	}

	/**
	 * Each part start must index into the point array, so the shape constructors never read
	 * outside it.
	 */
	private static int readPartIndex(InputStream is, int numPoints) throws IOException {
		final int index = readIntLE(is, null);
		if (index < 0 || index >= numPoints) {
			throw new IOException("Invalid part index: " + index);
		}
		return index;
	}

	/**
	 * Copies exactly length bytes in chunks of at most 8192, throwing EOFException if the stream
	 * ends first; the buffer starts no larger than one chunk, so a large declared length is not
	 * allocated up front.
	 */
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		final byte[] chunk = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			final int result = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (result < 0) {
				throw new EOFException();
			}
			out.write(chunk, 0, result);
			remaining -= result;
		}
		return out.toByteArray();
	}

	/**
	 * Most significant byte first: bytes 01 02 03 04 give 0x01020304. The OR of the four reads is
	 * negative exactly when one of them returned -1, because real bytes are 0..255.
	 */
	private static int readIntBE(InputStream in, String name) throws IOException {
		final int b1 = in.read();
		final int b2 = in.read();
		final int b3 = in.read();
		final int b4 = in.read();
		if ((b1 | b2 | b3 | b4) < 0) {
			throw new EOFException();
		}
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
	}

	/**
	 * Least significant byte first: bytes 01 02 03 04 give 0x04030201.
	 */
	private static int readIntLE(InputStream in, String name) throws IOException {
		final int b1 = in.read();
		final int b2 = in.read();
		final int b3 = in.read();
		final int b4 = in.read();
		if ((b1 | b2 | b3 | b4) < 0) {
			throw new EOFException();
		}
		return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0);
	}

	private static long readLongLE(InputStream in, String name) throws IOException {
		// The low word is masked to 32 bits so that its sign extension does not change the high
		// word when the two are added.
		final long lo = (long) readIntLE(in, null) & 0xFFFFFFFFL;
		final long hi = (long) readIntLE(in, null);
		return (hi << 32) + lo;
	}

	/**
	 * Reinterprets the eight little-endian bytes as IEEE 754 double bits.
	 */
	private static double readDoubleLE(InputStream in, String name) throws IOException {
		return Double.longBitsToDouble(readLongLE(in, null));
	}

	public static final void readFully(InputStream sh, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			final int result = sh.read(buffer, offset, buffer.length - offset);
			if (result < 0) {
				throw new EOFException();
			}
			offset += result;
		}
	}

	/**
	 * Loops over short reads like readFully but stops at end of stream and returns the count read,
	 * 0 for an empty stream; bytes not reached keep their previous contents.
	 */
	public static final int readAsMuchAsPossible(InputStream sh, byte[] buffer) throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			final int result = sh.read(buffer, offset, buffer.length - offset);
			if (result < 0) {
				break;
			}
			offset += result;
		}
		return offset;
	}

	/**
	 * Set by each load from a non-empty SHP stream and reused by loadData.
	 */
	private SHPShapes m_Shapes;

	private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ShapeFileLoader.class);

}
