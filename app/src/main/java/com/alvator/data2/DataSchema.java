package com.alvator.data2;

import com.alvator.arch.ByteUtil;
import com.alvator.arch.ElxLoggerJ;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Description of the columns of a data set: column names, data types and attributes,
 * together with the date, time and timestamp formats used to parse and format values.
 * <P>
 * The DateFormat objects are not thread safe, so their use is synchronized.
 */
public final class DataSchema {

    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";
    public static final String SHORT_TIME_FORMAT = "HH:mm";
    public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String OLD_ER_DATE_FORMAT = "MM/dd/yy HH:mm:ss";
    public static final byte[] BINARY_MARKER = new byte[] {100, 115, 115, 99}; // "dssc"
    
    /**
     * Create an empty, case sensitive schema.
     */
    public DataSchema() {
        this(true, new SchemaItem[0]);
    }

    /**
     * Create a schema with the given attributes.
     * 
     * @param caseSensitive true is the column names are case sensitive
     * @param cols array containing column names
     * @param types array containing data types for the columns
     */
    public DataSchema(boolean caseSensitive, String[] cols, DataType[] types) {
        if (cols.length!=types.length) {
            throw new IllegalArgumentException("cols.length!=types.length");
        }
        this.m_IsCaseSensitive = caseSensitive;
        this.m_Items = new SchemaItem[cols.length];
        for (int i=0; i<m_Items.length; i++) {
            m_Items[i] = new SchemaItem(cols[i], types[i], new DataAttributes());
        }
    }
    
    /**
     * Create a schema with the given attributes.
     * 
     * @param caseSensitive true is the column names are case sensitive
     * @param cols array containing column names
     * @param types array containing data types for the columns
     * @param attrs array containing data attributes for the columns
     */
    public DataSchema(boolean caseSensitive, String[] cols, DataType[] types, DataAttributes[] attrs) {
        if (cols.length!=types.length) {
            throw new IllegalArgumentException("cols.length!=types.length");
        }
        if (cols.length!=attrs.length) {
            throw new IllegalArgumentException("cols.length!=attrs.length");
        }
        this.m_IsCaseSensitive = caseSensitive;
        this.m_Items = new SchemaItem[cols.length];
        for (int i=0; i<m_Items.length; i++) {
            DataAttributes columnAttrs = attrs[i];
            // A null attributes entry is replaced by an empty set so every column always has
            // non-null attrs.
            if (columnAttrs==null) {
                columnAttrs = new DataAttributes();
            }
            m_Items[i] = new SchemaItem(cols[i], types[i], columnAttrs);
        }
    }
    
    /**
     * 
     * Create a schema with the given schema items.
     * 
     * @param caseSensitive true if column names are case sensitive.
     * @param items array of schema item objects
     */
    public DataSchema(boolean caseSensitive, SchemaItem[] items) {
        this.m_IsCaseSensitive = caseSensitive;
        m_Items = new SchemaItem[items.length];
        // The array is copied so later changes to the caller's array do not alter this schema; the
        // items inside are shared.
        System.arraycopy(items, 0, m_Items, 0, items.length);
    }

    /**
     * 
     * Create a schema with the given schema item objects.
     * 
     * @param caseSensitive true if column names are case sensitive.
     * @param items collection of schema item objects
     */
    public DataSchema(boolean caseSensitive, Collection<? extends SchemaItem> items) {
        this.m_IsCaseSensitive = caseSensitive;
        m_Items = items.toArray(new SchemaItem[items.size()]);
    }

    /**
     * Get attributes for indicated column.
     * 
     * @param col index of the column
     * @return attributes for the column
     */
    public DataAttributes getAttributes(int col) {
        return m_Items[col].attrs;
    }

    /**
     * Get specific attribute for indicated column.
     * 
     * @param col index of the column
     * @param attributeClass class of specific attribute to retrieve
     * @return attribute
     */
    public <T extends DataAttribute> T getAttribute(int col, Class<T> attributeClass) {
        return m_Items[col].attrs.getAttribute(attributeClass);
    }
    
    /**
     * Add an attribute to the indicated column.
     * 
     * @param col index of column to add the attribute to
     * @param da attribute to add to the given column
     */
    public void addAttribute(int col, DataAttribute da) {
       m_Items[col].attrs.addAttribute(da);
    }
    
    /**
     * Returns the first column that carries an attribute with the given name, or -1 if none;
     * attributeName must be non-null.
     */
    public int getAttributeIndex(String attributeName) {
        for (int i=0; i<m_Items.length; i++) {
            for (DataAttribute da : m_Items[i].attrs.getAttributes()) {
                if (attributeName.equals(da.getName())) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * True if column names are case sensitive.
     * 
     * @return true if column names are case sensitive
     */
    public boolean isCaseSensitive() {
        return m_IsCaseSensitive;
    }

    /**
     * Date format for this schema.
     * 
     * @return date format
     */
    public String getDateFormat() {
        return m_DateFormat;
    }

    /**
     * Time format for this schema.
     * 
     * @return time format
     */
    public String getTimeFormat() {
        return m_TimeFormat;
    }
    
    /**
     * Timestamp format for this schema.
     * 
     * @return timestamp format
     */
    public String getTimestampFormat() {
        return m_TimestampFormat;
    }

    /**
     * Set the date format for this schema.
     * 
     * @param format date format 
     */
    public void setDateFormat(String format) {
        this.m_DateFormat = format;
        // A setter replaces the formatter instance, so a thread already synchronized on the old
        // one finishes with the old pattern.
        m_DateFormatter = new SimpleDateFormat(m_DateFormat);
    }

    /**
     * Set the time format for this schema.
     * 
     * @param format time format
     */
    public void setTimeFormat(String format) {
        this.m_TimeFormat = format;
        this.m_TimeFormatter = new SimpleDateFormat(m_TimeFormat);
    }
    
    /**
     * Set the timestamp format for this schema.
     * 
     * @param format timestamp format
     */
    public void setTimestampFormat(String format) {
        this.m_TimestampFormat = format;
        this.m_TimestampFormatter = new SimpleDateFormat(m_TimestampFormat);
    }
    
    /**
     * The list is a read-only view over the internal array; the SchemaItem objects themselves are
     * shared, not copied.
     */
    public List<SchemaItem> getColumns() {
        return Collections.unmodifiableList(Arrays.asList(m_Items));
    }
    
    /**
     * Number of columns in this schema.
     * 
     * @return number of columns in this schema
     */
    public int getColumnCount() {
        return m_Items.length;
    }
    
    /**
     * Get the schema item for indicated column.
     * 
     * @param col column index
     * @return schema item of indicated column
     */
    public SchemaItem getColumn(int col) {
        return m_Items[col];
    }
    
    /**
     * Get column name for indicated index. Will throw an ArrayIndexOutOfBounds 
     * exception if the column index is out of bounds.
     *    
     * @param col column index
     * @return column name of indicated column
     */
    public String getColumnName(int col) {
        return m_Items[col].name;
    }
    
    /**
     * Get data type for indicated column. Will throw an ArrayIndexOutOfBounds 
     * exception if the column index is out of bounds.
     * 
     * @param col column index
     * @return data type of indicated column
     */
    public DataType getColumnType(int col) {
      return m_Items[col].type;  
    }
    
    /**
     * Returns the index of the indicated column name. Returns -1
     * if no column matching the name exists. Does a case sensisitve
     * name match if the column names are case sensitive.
     * 
     * @param col column name
     * @return index of indicated column name
     */
    public int getColumnIndex(String col) {
        // The first matching column wins when names repeat, and a null name always gives -1.
        int idx = -1;
        if (col==null) {
            return idx;
        }
        if (m_IsCaseSensitive) {
            for (int i=0; i<m_Items.length; i++) {
                if (col.equals(m_Items[i].name)) {
                    idx = i;
                    break;
                }
            }
        } else {
            for (int i=0; i<m_Items.length; i++) {
                if (col.equalsIgnoreCase(m_Items[i].name)) {
                    idx = i;
                    break;
                }
            }
        }
        return idx;
    }

    /**
     * Convert data assumed to be of the source type to the target type. The source type is not 
     * required when the data can safely be converted to the target type (i.e. floating to integer).
     * 
     * @param dataType target data type of the data
     * @param data data object to convert
     * @param srcDataType source data type of the data
     * @return converted object
     */
    public Object convert(DataType dataType, Object data, DataType srcDataType) {
        // For types other than the three numeric kinds and UNKNOWN, the value is formatted using the
        // target type and then parsed using the source type; srcDataType must be non-null on that
        // path.
        if (data==null) {
            return data;
        }
        switch(dataType.getTypeId()) {
            case DataType.UNKNOWN_ID : return data;
            case DataType.LONG_ID : return asLong(data);
            case DataType.DOUBLE_ID : return asDouble(data);
            case DataType.DECIMAL_ID : return asDecimal(data);
            default : {
                return parse(srcDataType, format(dataType, data));
            }
        }
    }
    
    /**
     * Parse a string from the indicate data type. Throws a RuntimeException when the
     * string can't be parsed.
     * 
     * @param dataType data type of the string
     * @param data string containing the data
     * @return instance parsed from the string
     */
    public Object parse(DataType dataType, String data) {
        // Empty and null strings both become null for every type, including strings, so an empty
        // string value does not survive parse.
        if ((data==null) || (data.length()==0)) {
            return null;
        }
        try {
            switch(dataType.getTypeId()) {
                case DataType.UNKNOWN_ID : return data;
                case DataType.STRING_ID : return data;
                case DataType.BOOLEAN_ID : return Boolean.valueOf(data.trim());
                case DataType.DATE_ID : return parseDate(data.trim());
                case DataType.DOUBLE_ID : return Double.valueOf(data.trim());
                // Integers go through Double so "3.9" parses to 3 (truncated); values beyond about
                // 2^53 lose precision on the way.
                case DataType.LONG_ID : return Double.valueOf(data.trim()).longValue();
                case DataType.TIME_ID : return parseTime(data.trim());
                case DataType.TIMESTAMP_ID : return parseTimestamp(data.trim());
                case DataType.BYTE_ARRAY_ID : return ByteUtil.decodeBase64(data.trim());
                case DataType.DECIMAL_ID : return new BigDecimal(data.trim());
                default: throw new RuntimeException("Unknown DataType: "+dataType.getTypeName());
            }
        } catch (Exception e) {
            // Only timestamp failures are logged, and the logged pattern is the date format, not
            // the timestamp format.
            if (dataType.getTypeId()==DataType.TIMESTAMP_ID) {
                m_Log.error("Can't parse "+data+ " expecting format: "+m_DateFormat);
            }
            throw new RuntimeException("DataSchema.parse("+dataType.getTypeName()+","+data+") Exception: "+e,e);
        }
    }
    

    /**
     * Format an object as a string based on the data type.
     * 
     * @param dataType type of the data object
     * @param data object to format
     * @return this object formatted as a string
     */
    public String format(DataType dataType, Object data) {
        if (data == null) {
            return "";
        }
        if (data instanceof NullGroup) {
            return "";
        }
        try {
            switch (dataType.getTypeId()) {
                case DataType.STRING_ID:
                    return data.toString();
                case DataType.DATE_ID : return formatDate((Date) data);
                case DataType.TIME_ID : return formatTime((Date) data);
                case DataType.TIMESTAMP_ID : return formatTimestamp((Date) data);
                case DataType.DOUBLE_ID : {
                    // A non-Double value here lands in the ClassCastException handler and formats
                    // as "<Error>" instead of throwing.
                    Double val = (Double) data;
                    // Infinity and NaN are handled first because BigDecimal.valueOf throws
                    // NumberFormatException on them.
                    if (Double.isInfinite(val)) {
                        return "Infinity";
                    }
                    if (val.isNaN()) {
                        return "NaN";
                    }    
                    try {
                        // toPlainString avoids exponent notation, e.g. 1.0E10 formats as
                        // "10000000000".
                        BigDecimal bd = BigDecimal.valueOf( (Double) data);
                        return bd.toPlainString();
                    } catch (NumberFormatException nfe) {
                        m_Log.error("Can't parse "+data+"as Double");
                        return data.toString();
                    }
                }
                case DataType.BYTE_ARRAY_ID : {
                    if (data instanceof byte[]) {
                        byte[] contents = (byte[]) data;
                        return ByteUtil.encodeBase64(contents);
                    }
                    // Any non-byte[] value for BYTE_ARRAY_ID formats as an empty string.
                    return "";
                }
                case DataType.DECIMAL_ID : return ((BigDecimal) data).toPlainString();
                default:
                    return data.toString();
            }
        } catch (ClassCastException e) {
            m_Log.error("Attempt to cast a " + data.getClass().getSimpleName() + " to a " + dataType.getTypeName());
            return "<Error>";
        }
    }
    
    /**
     * Coerce the object to precisely the type indicated by {@code type}. Numeric
     * values become only Long, Double or BigDecimal.
     * 
     * @param type data type to convert object to
     * @param o object to convert
     * @return converted object, or null if it can't be converted
     */
    public Object narrow(DataType type, Object o) {
        if (o==null) {
            return o;
        }
        // Numeric types are converted to exactly Long, Double or BigDecimal and can yield null for
        // non-numbers; other known types pass through unchecked, and strings use toString.
        switch(type.getTypeId()) {
            case DataType.UNKNOWN_ID : return o;
            case DataType.LONG_ID : return asLong(o);
            case DataType.DOUBLE_ID : return asDouble(o);
            case DataType.DECIMAL_ID : return asDecimal(o);
                
            case DataType.BYTE_ARRAY_ID : return o;
            case DataType.BOOLEAN_ID : return o;
            case DataType.DATE_ID : return o;
            case DataType.TIME_ID : return o;
            case DataType.TIMESTAMP_ID : return o;

            case DataType.STRING_ID : return o.toString();
            default : throw new RuntimeException("Unknown DataType: "+type.getTypeName());
        }
    }
    
    @Override
    public boolean equals(Object o) {
        if (o==this) {
            return true;
        }
        if (!(o instanceof DataSchema)) {
            return false;
        }
        DataSchema ds = (DataSchema) o;
        if (ds.m_IsCaseSensitive!=m_IsCaseSensitive) {
            return false;
        }
        if (ds.m_Items.length!=m_Items.length) {
            return false;
        }
        for (int i=0; i<m_Items.length; i++) {
            // In case sensitive schemas names must match exactly; the insensitive check that
            // follows applies to both modes.
            if (m_IsCaseSensitive && (!ds.m_Items[i].name.equals(m_Items[i].name))) {
                return false;
            }
            if (!ds.m_Items[i].name.equalsIgnoreCase(m_Items[i].name)) {
                return false;
            }
            // Types are compared by reference, so this relies on one DataType instance per type.
            if (ds.m_Items[i].type!=m_Items[i].type) {
                return false;
            }
            // A null attribute set and an empty one compare equal.
            if (!equal(ds.m_Items[i].attrs, m_Items[i].attrs)) {
                return false;
            }
        }
        // Formats are compared by pattern string only; the formatter objects are not compared.
        if (!ds.m_DateFormat.equals(m_DateFormat)) {
            return false;
        }
        if (!ds.m_TimeFormat.equals(m_TimeFormat)) {
            return false;
        }
        if (!ds.m_TimestampFormat.equals(m_TimestampFormat)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses only values that equals compares exactly, so equal schemas hash alike.
        int h = m_IsCaseSensitive ? 1 : 0;
        h = 31*h + m_Items.length;
        for (SchemaItem item : m_Items) {
            h = 31*h + (item.type==null ? 0 : item.type.getTypeId());
        }
        h = 31*h + m_DateFormat.hashCode();
        h = 31*h + m_TimeFormat.hashCode();
        h = 31*h + m_TimestampFormat.hashCode();
        return h;
    }
    
    /**
     * Walks the same checks in the same order as equals and names the first mismatch, so the two
     * must be changed together.
     */
    public String whatIsDifferent(Object o) {
        if (o==this) {
            return "Same object";
        }
        if (!(o instanceof DataSchema)) {
            return "Not a schema";
        }
        DataSchema ds = (DataSchema) o;
        if (ds.m_IsCaseSensitive!=m_IsCaseSensitive) {
            return "Wrong case sensitivity";
        }
        if (ds.m_Items.length!=m_Items.length) {
            return "Different column length";
        }
        for (int i=0; i<m_Items.length; i++) {
            if (m_IsCaseSensitive && (!ds.m_Items[i].name.equals(m_Items[i].name))) {
                return "different column name (sensitive)";
            }
            if (!ds.m_Items[i].name.equalsIgnoreCase(m_Items[i].name)) {
                return "different column name (insensitive)";
            }
            if (ds.m_Items[i].type!=m_Items[i].type) {
                return "different types";
            }
            if (!equal(ds.m_Items[i].attrs, m_Items[i].attrs)) {
                return "different attributes";
            }
        }
        if (!ds.m_DateFormat.equals(m_DateFormat)) {
            return "different date format";
        }
        if (!ds.m_TimeFormat.equals(m_TimeFormat)) {
            return "different time format";
        }
        if (!ds.m_TimestampFormat.equals(m_TimestampFormat)) {
            return "different timestamp format";
        }
        return "Same contents";
    }
    
    public void write(DataOutputStream out) throws IOException {
        // Field order here is the wire format and must stay in step with read(): marker, case flag
        // as a two-byte char, the three format strings, column count, then per column name, type
        // id, attribute count and one memento per attribute.
        out.write(BINARY_MARKER);
        out.writeChar(m_IsCaseSensitive ? 'T' : 'F');
        out.writeUTF(m_DateFormat);
        out.writeUTF(m_TimeFormat);
        out.writeUTF(m_TimestampFormat);
        int count = getColumnCount();
        out.writeInt(count);
        for (int i=0; i<count; i++) {
            out.writeUTF(getColumnName(i));
            out.writeInt(getColumnType(i).getTypeId());
            List<DataAttribute> attributes = m_Items[i].attrs.getAttributes();
            out.writeInt(attributes.size());
            for (DataAttribute da : attributes) {
                out.writeUTF(da.getMemento());
            }
        }
    }
    
    public static DataSchema read(DataInputStream dis) throws IOException {
        // The four bytes must match BINARY_MARKER exactly; a stream written by anything other than
        // write() is rejected before any other field is read.
        byte[] header = new byte[4];
        dis.readFully(header);
        
        for (int i=0; i<BINARY_MARKER.length; i++) {
            if (header[i]!=BINARY_MARKER[i]) {
                throw new IOException("Invalid schema header");
            }
        }
        
        // Any char other than 'T' reads as case insensitive, matching the 'T'/'F' written by
        // write().
        boolean sensitive = 'T'==dis.readChar();
        SchemaBuilder sb = new SchemaBuilder(sensitive, true);
        sb.setDateFormat(dis.readUTF());
        sb.setTimeFormat(dis.readUTF());
        sb.setTimestampFormat(dis.readUTF());
        int count = dis.readInt();
        for (int i=0; i<count; i++) {
            String name =  dis.readUTF();
            // The type is stored by numeric id, so renumbering type ids breaks schemas already
            // written.
            DataType dt =  DataType.getInstance(dis.readInt());
            int amount = dis.readInt();
            DataAttributes attrs = new DataAttributes();
            for (int j=0; j<amount; j++) {
                String code = dis.readUTF();
                DataAttribute da = DataAttribute.newDataAttribute(code);
                // An attribute memento that cannot be rebuilt fails the whole read rather than
                // silently dropping the attribute.
                if (da==null) {
                    throw new IOException("Unknown data attribute: "+code);
                }
                attrs.addAttribute(da);
            }
            sb.add(name, dt, attrs);
        }
        return sb.getSchema();
    }
    
    //////////////////////////
    // Private helper methods

    private boolean equal(DataAttributes one, DataAttributes two) {
        // Treats null and empty as the same so schemas built with and without explicit empty
        // attributes still compare equal.
        if ((one==null) || (one.isEmpty())) {
            if ((two==null) || (two.isEmpty())) {
                return true;
            } else {
                return false;
            }
        }
        return one.equals(two);
    }
    
    /**
     * Convert an arbitrary {@code o} to a {@code Long} result or null. Fractional
     * numbers are truncated; NaN and non-numbers return null.
     * 
     * @param o object representing a long
     * @return a {@code Long} representation of argument or null
     */
    private Long asLong(Object o) {
        if (o instanceof Number) {
            if (o instanceof Long) {
                return (Long) o;
            }
            // NaN is checked through doubleValue because longValue would turn it into 0;
            // infinities are not caught and become Long.MIN_VALUE or Long.MAX_VALUE.
            double dv = ((Number) o).doubleValue();
            if (Double.isNaN(dv) ) {
                return null;
            }
            // Fractions are truncated toward zero, e.g. -2.7 becomes -2.
            return ((Number) o).longValue();
        } else {
            return null;
        }
    }    
    
    /**
     * Convert an arbitrary {@code o} to a {@code Double} result or null. This
     * allows possible loss in precision and truncation. 
     * 
     * @param o object representing a double
     * @return a {@code double} representation of argument or null
     */
    private Double asDouble(Object o) {
        if (o instanceof Number) {
            if (o instanceof Double) {
                return (Double) o;
            } else {
                return ((Number) o).doubleValue();
            }
        } else {
            return null;
        }
    }
    
    private BigDecimal asDecimal(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        } else if (o instanceof Number) {
            double value = ((Number) o).doubleValue();
            // Goes through double, so the exact binary value is kept: 0.1f becomes
            // 0.100000001490116119384765625; NaN or infinite input throws NumberFormatException.
            return new BigDecimal(value);
        } else {
            return null;
        }
    }    

    /**
     * Parse date using the DataSchema's date formatter. Is synchronized on the 
     * date format object.
     * 
     * @param data string to parse containing a date
     * @return date represented by the string or null 
     * @throws ParseException 
     */
    protected Date parseDate(String data) throws ParseException {
        if ((data==null) || (data.trim().length()==0)) {
            return null;
        }
        // SimpleDateFormat keeps parse state in the instance, so every use of a formatter is
        // synchronized on it.
        synchronized(m_DateFormatter) {
            return m_DateFormatter.parse(data);
        }
    }

    /**
     * Parse time using the DataSchema's time formatter. Is synchronized on the 
     * time format object.
     *  
     * @param data string to parse containing a time
     * @return time represented by the string or null
     * @throws ParseException 
     */
    protected Date parseTime(String data) throws ParseException {
        if ((data==null) || (data.trim().length()==0)) {
            return null;
        }
        try {
            synchronized(m_TimeFormatter) {
                return m_TimeFormatter.parse(data);
            }
        } catch (ParseException e) {
            // fall back to the short time format
        }
        // Falls back to "HH:mm", so "09:30" is accepted when the time format needs seconds; the
        // short format is fixed and not changed by setTimeFormat.
        return parseShortTime(data);
    }

    /**
     * Parse time assuming an hour:minute short time format. Is synchronized on the 
     * short time format object.
     *  
     * @param data string to parse containing a time
     * @return time represented by the string or null 
     * @throws ParseException 
     */
    protected Date parseShortTime(String data) throws ParseException {
        if ((data==null) || (data.trim().length()==0)) {
            return null;
        }
        synchronized(m_ShortTimeFormatter) {
            return m_ShortTimeFormatter.parse(data);
        }
    }
    
    /**
     * Parse timestamp using the DataSchema's timestamp formatter. Is synchronized on the 
     * timestamp format object.
     * 
     * @param data string to parse containing a timestamp
     * @return timestamp represented by the string or null
     * @throws ParseException 
     */
    protected Date parseTimestamp(String data) throws ParseException {
        if ((data==null) || (data.trim().length()==0)) {
            return null;
        }
        try {
            synchronized(m_TimestampFormatter) {
                // Any 'T' in the input is replaced by a space before parsing, so
                // "2020-01-02T03:04:05" matches the default "yyyy-MM-dd HH:mm:ss" pattern; this
                // also alters any literal 'T' a custom pattern expects.
                return m_TimestampFormatter.parse(data.replace("T", " "));
            }
        } catch (ParseException e) {
            // fall back to the date format
        }
        // Falls back to the date format with the unaltered text, so a date-only value such as
        // "2020-01-02" is accepted as a timestamp at midnight; a failure here propagates as
        // ParseException.
        return parseDate(data);
    }    
    
    /**
     * Format a date using the DataSchema's date formatter. Is synchronized 
     * on the date format object.
     * 
     * @param date date to format
     * @return formatted date
     */
    protected String formatDate(Date date) {
        synchronized(m_DateFormatter) {
            return m_DateFormatter.format(date);
        }
    }

    /**
     * Format a time using the DataSchema's time formatter. Is synchronized 
     * on the time format object.
     * 
     * @param date time to format
     * @return formatted time
     */
    protected String formatTime(Date date) {
        synchronized(m_TimeFormatter) {
            return m_TimeFormatter.format(date);
        }
    }

    /**
     * Format a timestamp using the DataSchema's timestamp formatter. Is synchronized 
     * on the timestamp format object.
     * 
     * @param date timestamp to format
     * @return formatted timestamp
     */
    protected String formatTimestamp(Date date) {
        synchronized(m_TimestampFormatter) {
            return m_TimestampFormatter.format(date);
        }
    }

    /**
     * Whether or not column names are case sensitive.
     */
    protected final boolean m_IsCaseSensitive;

    /**
     * Schema items for this schema.
     */
    protected final SchemaItem[] m_Items;
    
    /**
     * Date formatter for this schema.
     */
    protected DateFormat m_DateFormatter = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

    /**
     * Time formatter for this schema.
     */
    protected DateFormat m_TimeFormatter = new SimpleDateFormat(DEFAULT_TIME_FORMAT);

    /**
     * Short time formatter for this schema.
     */
    protected DateFormat m_ShortTimeFormatter = new SimpleDateFormat(SHORT_TIME_FORMAT);

    /**
     * Timestamp formatter for this schema.
     */
    protected DateFormat m_TimestampFormatter = new SimpleDateFormat(DEFAULT_TIMESTAMP_FORMAT);

    /**
     * Date format for this schema.
     */
    protected String m_DateFormat = DEFAULT_DATE_FORMAT;
    
    /**
     * Time format for this schema.
     */
    protected String m_TimeFormat = DEFAULT_TIME_FORMAT;
    
    /**
     * Timestamp format for this schema.
     */
    protected String m_TimestampFormat = DEFAULT_TIMESTAMP_FORMAT;
    
    ////////////////////////
    // Class private logger
    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(DataSchema.class);
    
}
