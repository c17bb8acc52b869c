/*
 * Parses a tab-separated UTF-8 stream into polygons plus a data table with Id and Field columns.
 * Blank lines split the input into blocks: a block's first line gives id and field, and each later
 * line gives one x and y point. The block in progress is held in fields; processLine fills them,
 * and initShape passes a finished block to addShape, which appends both a shape and a record.
 */
package com.alvator.map.basic;

import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataTable;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;
import com.alvator.map.IShapes;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loader for the basic shape format.
 */
public class BasicShapeLoader {

    /**
     * Example: lines "A\tX", "0\t0", "1\t0" and "0\t1", then a blank line, give one triangle named
     * A and one record (A, X). The schema must exist before any block is flushed, because addShape
     * builds records against it.
     */
    public IShapes loadShapes(InputStream in) throws IOException {

        // Initialise schema
        SchemaBuilder builder = new SchemaBuilder(true);
        builder.add(BasicShape.ID, DataType.STRING, new DataAttributes());
        builder.add("Field", DataType.STRING, new DataAttributes());
        m_Schema = builder.getSchema();
        m_Records.clear();

        // Loop getting lines
        m_Shapes = new BasicShapes();
        initShape();
        m_LineNo = 0;
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (;;) {
            String line = br.readLine();
            if (line == null) {
                break;
            }
            m_LineNo++;
            line = line.trim();
            // A blank line ends the current block, and repeated blank lines do nothing extra. A
            // header with no point lines is dropped, because initShape only adds a shape when
            // points are pending.
            if (line.length() == 0) {
                initShape();
            } else {
                processLine(line);
            }
        }
        // Input that ends without a blank line still has its last block flushed here.
        if (m_Points.size() > 0) {
            addShape();
            m_Points.clear();
        }
        DataRecord[] recs = new DataRecord[m_Records.size()];
        m_Records.toArray(recs);
        DataTable recs2 = new DataTable("Basic", m_Schema, recs);
        m_Shapes.setRecords(recs2);

        // Done
        return m_Shapes;
    }

    private void initShape() {
        if (m_Points.size() > 0) {
            addShape();
        }
        m_ExpectingFirstLine = true;
        m_Id = null;
        m_Field = null;
        m_Points.clear();
    }

    private void processLine(String line) throws IOException {
        // Basic parsing
        String[] fields = line.split("\t");
        // Fields after the second are ignored; a line without a tab fails with its 1-based line
        // number.
        if (fields.length < 2) {
            throw new IOException("Syntax error on line " + m_LineNo + ": " + line);
        }

        // Details or point
        if (m_ExpectingFirstLine) {
            m_Id = fields[0];
            m_Field = fields[1];
            m_ExpectingFirstLine = false;
        } else {
            // Non-numeric coordinates throw NumberFormatException rather than the IOException used
            // for syntax errors.
            float x = Float.parseFloat(fields[0]);
            float y = Float.parseFloat(fields[1]);
            m_Points.add(new Point2D.Float(x, y));
        }
    }

    private void addShape() {
        // Build attributes
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("Field", m_Field);

        // Build shape
        int count = m_Points.size();
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Point2D pt = m_Points.get(i);
            xs[i] = (float)pt.getX();
            ys[i] = (float)pt.getY();
        }
        // A block with fewer than three points makes BasicShape throw IllegalArgumentException,
        // which ends the whole load.
        m_Shapes.add(new BasicShape(m_Id, attrs, xs, ys));

        // Build record for new shape
        Object[] values = { m_Id, m_Field };
        m_Records.add(new DataRecord(m_Schema, values));
    }

    // Current state
    private final List<Point2D> m_Points = new ArrayList<Point2D>();
    private boolean m_ExpectingFirstLine;
    private String m_Id;
    private String m_Field;
    private int m_LineNo;

    // Output data
    private final List<DataRecord> m_Records = new ArrayList<DataRecord>();
    private DataSchema m_Schema;
    private BasicShapes m_Shapes;

}
