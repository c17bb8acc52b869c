/*
 * Turns column attributes into a list of checks and applies them to records. build walks every
 * column and each of its attributes, creating a check for Nullable, RegExp, Range and Enumeration
 * attributes and ignoring other names. The constructor derives the extended schema from
 * ValidationNode and finds the failure columns. validate copies each record into that schema and
 * runs every check in order. Checks report through addError, which increments the count and
 * appends to the message list on the working record.
 */
package com.alvator.data2.datasource.processor.validation;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataAttribute;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.IDataSource;
import com.alvator.data2.attributes.Enumeration;
import com.alvator.data2.attributes.Nullable;
import com.alvator.data2.attributes.Range;
import com.alvator.data2.attributes.RegExp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

public class Validator
{
    public static Validator build(IDataSource dataSource)
    {
        DataSchema sourceSchema = dataSource.getSchema();
        
        // Steps are added column by column, then in attribute order, which fixes the order of the
        // messages.
        List<IValidator> steps = new ArrayList<IValidator>();
        
        int len = sourceSchema.getColumnCount();
        for (int i =0; i < len; i++)
        {
            DataAttributes attributes = sourceSchema.getAttributes(i);
            for (DataAttribute attr: attributes.getAttributes())
                buildValidator(steps,attr,i,sourceSchema);
        }
        
        return new Validator(sourceSchema,steps);
    }
    
    private static void buildValidator(List<IValidator> steps, DataAttribute attr, int index, DataSchema sourceSchema )
    {
        String name = sourceSchema.getColumnName(index);
        
        String type = attr.getName();
        if ("Nullable".equals(type))
        {
            Nullable n = (Nullable)attr;
            // A nullable column needs no check, so no step is added.
            if (!n.isNullable())
            {
                steps.add(new NotNullValidator(index, name));
            }
        }
        else if ("RegExp".equals(type))
        {
            RegExp re = (RegExp)attr;
            String regexp = re.getExpression();
            DataType dt = sourceSchema.getColumnType(index);
            try
            {
                // String columns are matched as they are; other types are first formatted to text
                // by the generic validator.
                if (dt == DataType.STRING)
                    steps.add(new StringRegExpValidator(index,name,regexp));
                else
                    steps.add(new GenericRegExpValidator(index,name,regexp,dt));
            }
            catch (PatternSyntaxException ex)
            {
                // A pattern that fails to compile is logged and skipped, so the rest of the schema
                // still gets validated.
                m_Log.error("Unable to compile regexp \""+regexp+"\": ", ex);
            }
        }
        else if ("Range".equals(type))
        {
            DataType dt = sourceSchema.getColumnType(index);
            Range r = (Range)attr;
            try
            {
                // Bounds are parsed into the column's type so that they compare with the values; a
                // parse failure is logged and drops only this range.
                Comparable start = (Comparable)sourceSchema.parse(dt, r.getStart());
                Comparable stop = (Comparable)sourceSchema.parse(dt, r.getStop());
                steps.add(new RangeValidator(index,name,start,stop));
            }
            catch (RuntimeException ex)
            {
                m_Log.error("Unable to parse range as "+dt.getTypeName()+": "+ ex);
            }
        }
        else if ("Enumeration".equals(type))
        {
            DataType dt = sourceSchema.getColumnType(index);
            Enumeration en = (Enumeration)attr;
            List<String> choices = en.getChoices();
            if (dt == DataType.STRING)
            {
                // String choices are used unchanged.
                Set<Object> values = new HashSet<Object>(choices);
                steps.add(new EnumerationValidator(index,name,values));
            }
            else
            {
                Set<Object> values = new HashSet<Object>(choices.size());
                for (String s: choices)
                {
                    try
                    {
                        values.add(sourceSchema.parse(dt, s));
                    }
                    catch (RuntimeException ex)
                    {
                        m_Log.warn("Ignoring enumeration - can't parse "+s + " as "+ dt.getTypeName());
                        // One unparsable choice drops the whole enumeration for this column, not
                        // just that choice.
                        return;
                    }
                }
                steps.add(new EnumerationValidator(index,name,values));
            }
            
        }
    }
    
    public Validator(DataSchema sourceSchema, List<IValidator> steps)
    {
        m_Steps = steps;
        ValidationNode node = new ValidationNode();
        
        m_SourceLength = sourceSchema.getColumnCount();
        m_Schema = node.getSchema(sourceSchema);
        m_SchemaLength = m_Schema.getColumnCount();
        
        // Fails fast if the extended schema lacks either failure column.
        m_CountIdx = m_Schema.getColumnIndex(ValidationNode.FAIL_COUNT);
        if (m_CountIdx < 0)
            throw new IllegalStateException("No Fail Count");
        m_MessagesIdx = m_Schema.getColumnIndex(ValidationNode.FAIL_MESSAGES);
        if (m_MessagesIdx < 0)
            throw new IllegalStateException("No Fail Messages");
    }
    
    public DataRecord validate(DataRecord sourceRecord)
    {
        Object[] data = new Object[m_SchemaLength];
        // Only the first m_SourceLength slots are copied, so the source record must have at least
        // that many; the rest start as null.
        System.arraycopy(sourceRecord.getData(), 0, data, 0, m_SourceLength);
        // A non-null count or message list already present is kept and added to; otherwise the
        // count starts at 0 and the messages at the empty string.
        if (data[m_CountIdx] == null)
            data[m_CountIdx] = 0L;
        if (data[m_MessagesIdx] == null)
            data[m_MessagesIdx] = "";
        DataRecord workingRecord = new DataRecord(m_Schema,data);
        for (IValidator v: m_Steps)
        {
            // Every check runs, so one record can collect several errors.
            v.validate(this,workingRecord);
        }
        return workingRecord;
    }
    
    protected void addError(String message, DataRecord record)
    {
        Object[] data = record.getData();
        Long cnt = (Long)data[m_CountIdx];
        data[m_CountIdx] = ++cnt;
        // The first message replaces the empty placeholder and later ones are joined with commas;
        // NotNull(a) followed by Range(b) gives a count of 2 and "NotNull(a),Range(b)".
        if (data[m_MessagesIdx] == "")
            data[m_MessagesIdx] = message;
        else
        {
            String msgs = (String)data[m_MessagesIdx];
            msgs = msgs + ","+ message;
            data[m_MessagesIdx] = msgs;
        }
    }

    private List<IValidator> m_Steps;
    private DataSchema m_Schema;
    private int m_SourceLength;
    private int m_SchemaLength;
    private int m_CountIdx;
    private int m_MessagesIdx;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(Validator.class);
}
