/*
 * Streams a push of records as one JSON object with a "schema" member and a "data" array to the
 * Writer given at construction. startData writes the opening and the serialized schema,
 * processRecord appends each record's JSON, and endData closes the array and object, so the calls
 * must come in that order. A row counter places the commas and spaces out abort checks. Every I/O
 * error is rethrown as a RuntimeException.
 */
package ambience.dsengine.datastore;

import com.alvator.data.JSONSerializers;
import com.alvator.data2.DataGroup;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DefaultPushContext;
import com.alvator.data2.IDataSource;
import com.alvator.data2.PushContext;

import java.io.IOException;
import java.io.Writer;

public class JSONDataStore implements DataListener
{
    public JSONDataStore (Writer writer) { m_Writer = writer; }
    
    public void setContext (PushContext context) { m_Context = context; }

    //=================================================================================================
    
    @Override
    public void startData (IDataSource directory)
    {
        DataSchema schema = directory.getSchema();
        String schemaText = JSONSerializers.schemaJsonString(schema);
        // Resetting the counter lets a reused instance place its commas correctly on a new push.
        m_Rows = 0;
        
        try 
        {
            m_Writer.append("{");
            m_Writer.append("\"schema\": " + schemaText);
            m_Writer.append(",\n");
            m_Writer.append("\"data\": [");
        } 
        catch (IOException e) 
        {
            throw new RuntimeException("Error in startData: " + e, e);
        }
    }
    
    @Override
    public void startGroup (DataGroup group) {}

    @Override
    public boolean processRecord (DataRecord rec)
    {
        String recText = JSONSerializers.dataRecordJsonString(rec);

        m_Rows = m_Rows + 1;
        
        try 
        {
            // Only the first record goes without a leading comma, so the array has no trailing
            // comma; with zero records the output is "data": [ followed by the closing brackets.
            if (m_Rows == 1)
                m_Writer.append("\n ");
            else
                m_Writer.append(",\n ");
            
            m_Writer.append(recText);
            
            // only check for abort every 1000 rows
            if (m_Rows % 1000 != 0) return true;
            
            // Reached only on rows 1000, 2000 and so on, so an abort set after row 1000 is not
            // seen until row 2000 and up to 999 more records are written.
            boolean boon = m_Context.isAborted();
            return (!boon);
        } 
        catch (Exception e) 
        {  
            throw new RuntimeException("Error in processRecord: " + e, e);
        }
        
    }
    
    @Override
    public void endGroup (DataGroup group) {}
    
    @Override
    public void endData (IDataSource directory)
    {
        try 
        {
            // Closes the array and object opened in startData; without this call the output is not
            // valid JSON.
            m_Writer.append("\n]\n");
            m_Writer.append("}");
        } 
        catch (IOException e) 
        {
            throw new RuntimeException("Error in endData: " + e, e);
        }
    }
    
    //=================================================================================================
    
    private PushContext m_Context = new DefaultPushContext();
    
    private int m_Rows;
    private Writer m_Writer;
}
