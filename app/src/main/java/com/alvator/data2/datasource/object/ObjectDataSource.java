/*
 * Supplies records by running a user-written JavaScript program that must define a pushTo
 * function. pushTo substitutes the context into the script text and runs it in a new engine scope.
 * It then declares the schema as the bean Schema and calls the script's pushTo with this data
 * source, the context and the listener. The script can call back into newRecordInstance,
 * buildRecord and getRepositoryFileContents to build records. Every setter marks the source dirty,
 * and getParameters rescans the current script text.
 */
package com.alvator.data2.datasource.object;

import com.alvator.arch.Elixir;
import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.job.JobLogging;
import com.alvator.data2.ArgumentMap;
import com.alvator.data2.DataException;
import com.alvator.data2.DataListener;
import com.alvator.data2.DataRecord;
import com.alvator.data2.DataSchema;
import com.alvator.data2.FileBasedDataSource;
import com.alvator.data2.Parameter;
import com.alvator.data2.PushContext;
import com.alvator.js.JavaScriptEngine;
import com.alvator.js.ScriptException;
import com.alvator.repository.RMLFileObject;
import com.alvator.repository.RMLRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.mozilla.javascript.Scriptable;

public class ObjectDataSource extends FileBasedDataSource {

    public ObjectDataSource() {
    }

    public ObjectDataSource(String sName, DataSchema ds) {
        this();
        setName(sName);
        setSchema(ds);
    }

    public void setName(String sName) {
        m_Name = sName;
        setDirty(true);
    }

    @Override
    public String getName() {
        return m_Name;
    }

    @Override
    public String getDescription() {
        return m_Description;
    }

    public void setDescription(String sDescription) {
        m_Description = sDescription;
        setDirty(true);
    }

    @Override
    public String getType() {
        return "Java";
    }

    public void setSchema(DataSchema schema) {
        m_Schema = schema;
        setDirty(true);
    }

    @Override
    public DataSchema getSchema() {
        return m_Schema;
    }

    /**
     * Create a new DataRecord instance with the internal array set to the correct size.
     */
    public DataRecord newRecordInstance() {
        // Requires a schema to be set. The array length equals the column count and every slot
        // starts null, so a script can fill data[n] by column index.
        Object[] adata = new Object[m_Schema.getColumnCount()];
        return new DataRecord(m_Schema, adata);
    }

    /**
     * Gives scripts the text of a repository file, decoded as UTF-8. Returns null, and logs an
     * error, when the repository has no such file or reading it fails.
     */
    public String getRepositoryFileContents(String sFile) {
        RMLRepository repo = Elixir.get(RMLRepository.class);
        RMLFileObject file = repo.getFileJ(sFile);

        if (file == null) {
            m_Log.error("Can't read repository file contents: " + sFile);
            return null;
        }

        try (InputStream is = file.getInputStream()) {
            byte[] ba = is.readAllBytes();
            String sData = new String(ba, StandardCharsets.UTF_8);
            is.close();
            return sData;
        } catch (IOException ioe) {
            m_Log.error("Exception reading repository file contents: " + sFile + " : " + ioe);
        }

        return null;
    }


    /**
     * Create a new DataRecord instance from the named properties of the given
     * script object, narrowed to the schema column types.
     */
    public DataRecord buildRecord(Scriptable scrData) {
        // Each column is looked up on the script object by its schema column name and narrowed to
        // the column's type. For example, with columns id and name, slot 0 takes narrow(type of
        // id, value of id) and slot 1 does the same for name. A failed conversion is logged and
        // leaves only that slot null, so the rest still fill. A null scrData gives a record of all
        // nulls.
        Object[] adata = new Object[m_Schema.getColumnCount()];

        if (scrData != null) {
            Scriptable scrPrototype = scrData.getPrototype();

            for (int n = 0; n < adata.length; n++) {
                try {
                    Object oValue = scrData.get(m_Schema.getColumnName(n), scrPrototype);
                    adata[n] = m_Schema.narrow(m_Schema.getColumnType(n), oValue);
                } catch (RuntimeException re) {
                    m_Log.warn("Can't convert value into appropriate type: " + re);
                }
            }
        }
        return new DataRecord(m_Schema, adata);
    }

    public void setJavaScript(String sJavaScript) {
        m_JavaScript = sJavaScript;
        setDirty(true);
    }

    public String getJavaScript() {
        return m_JavaScript;
    }

    // Scans script for arguments
    @Override
    public List<Parameter> getParameters() {
        // A new ArgumentMap is built on each call, so the list follows the current script text.
        ArgumentMap args = new ArgumentMap();
        args.extractParameters(m_JavaScript);
        return args.getParameters();
    }

    @Override
    public void pushTo(PushContext context, DataListener dl) {
        Throwable ex = null;
        // A cancelled job ends the push quietly, with no exception.
        try {
            JavaScriptEngine jsEngine = JavaScriptEngine.getInstance();
            // The scope pushed here is popped in the finally block, so every push is matched by a
            // pop even when the script fails.
            jsEngine.pushScope();
            try {
                // Running the substituted script defines its functions. This has to happen before
                // the call below, which looks up pushTo by name.
                jsEngine.execute(this.getClass().getName(), context.substitute(m_JavaScript),
                                 JavaScriptEngine.getSystemCodeSource());

                // Schema is declared only after the top-level script has run, so top-level
                // statements run before it exists; the pushTo function is called after.
                jsEngine.declareBean("Schema", m_Schema);
                jsEngine.call("pushTo", this, new Object[] {context, dl});
            } catch (JobLogging.JobCancelledException jce) {
                // cancelled job: stop quietly
            } catch (ScriptException se) {
                // A DataException raised inside the script is unwrapped and rethrown. Any other
                // script error is logged and replaced by a DataException that names this source.
                ex = se.getCause();
                if (ex instanceof DataException) {
                    throw (DataException) ex;
                } else {
                    ElxLoggerJ.getLogger(ObjectDataSource.class).error(m_Name + " JavaScript error: " + se, se);
                    throw new DataException(m_Name + " Error in JavaScript:" + se +
                            ". Check all necessary jars are in /ext");
                }
            } catch (Throwable t) {
                ElxLoggerJ.getLogger(ObjectDataSource.class).error(m_Name + " JavaScript error: " + t, t);
                throw new DataException(m_Name + " Error in JavaScript:" + t +
                        ". Check all necessary jars are in /ext");
            } finally {
                jsEngine.popScope();
            }
        } catch (Exception e) {
            // Every exception that leaves the inner block, including the DataExceptions built
            // above, reaches callers wrapped in a RuntimeException, because pushTo declares no
            // checked exceptions.
            throw new RuntimeException("pushTo Exception", e);
        }
    }

    ///// Private data

    private String m_Name;
    private String m_Description;
    private DataSchema m_Schema;
    protected String m_JavaScript;
    protected final ArgumentMap m_Arguments = new ArgumentMap();

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(ObjectDataSource.class);
}
