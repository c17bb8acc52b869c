package com.alvator.data2.datasource.object;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.data2.DataAttributes;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataType;
import com.alvator.data2.SchemaBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Build JavaScript for retrieving and converting the Java objects into a dynamic JavaScript object.
 */

public class JavaScriptGenerator {
    private String m_DataHolder = null;
    private String m_DataClass;

    /**
     * Set the name of the data class used to infer the schema.
     */
    public void setDataClass(String sDataClass) {
        m_DataClass = sDataClass;
    }

    /**
     * The data holder is the containing "bean" object that holds the data.  For
     * example if your data was obtained from an RMI server, it may look something
     * like 'com.mybusiness.myapp.RMIServer'.
     *
     * @param sDataHolder Name of data holder class.
     */
    public void setDataHolder(String sDataHolder) {
        m_DataHolder = sDataHolder;
    }

    /**
     * The data access method is the method that returns the data, either via an
     * Enumeration, Iterator or Collection of elements.  For example the method
     * 'getDataCollection' might return the java.util.Collection of data
     * elements.
     *
     * @param sDataAccessMethod The data access method name.
     */
    public void setDataAccessMethod(String sDataAccessMethod) {
        m_DataAccessMethod = sDataAccessMethod;
    }

    /**
     * Creates JavaScript code with the specified parameters.
     *
     * @return Generated JavaScript code.
     */
    public String generate() {
        // If inference fails it only logs, m_MethodSigs stays null, and genIteratorCode then
        // throws; that exception is logged and generate returns null.
        inferSchema();
        try {
            StringBuilder builder = new StringBuilder();

            // The generated script defines pushTo(cxt,dl), which ObjectDataSource calls by that
            // name with a context and a listener.
            builder.append("function pushTo(cxt,dl)\n{\n").append("dl.startData(this);\n");
            builder.append(genIteratorCode());
            builder.append("dl.endData(this);\n");
            builder.append("}");

            return builder.toString();
        } catch (Exception e) {
            m_Log.error("Generate error: " + e);
        }
        return null;
    }

    /**
     * Return inferred schema.
     *
     * @return Inferred schema.
     */

    public DataSchema getSchema() {
        return m_Schema;
    }

    ///// Private methods.

    /**
     * Attempt to infer the schema based on the defined 'accessor' methods
     * defined on the data object.  In general this involves looking at all the
     * public methods of the object that take no arguments and return a value.
     */
    private void inferSchema() {
        List lmsMethodSignatures = new ArrayList();

        try {
            ClassLoader dsLoader = Thread.currentThread().getContextClassLoader();

            // The class is loaded through the context class loader, so it must be visible to the
            // current thread.
            Class dataClass = dsLoader.loadClass(m_DataClass);
            Method[] marData = dataClass.getMethods();
            SchemaBuilder sb = new SchemaBuilder(true);

            for (int n = 0; n < marData.length; n++) {
                Method method = marData[n];
                Class rt = method.getReturnType();
                // Only public methods with no parameters and a non-void return become columns, and
                // getClass is one of them. Their order follows getMethods, which gives no fixed
                // order.
                if (rt == Void.TYPE) continue;
                Class[] params = method.getParameterTypes();
                if (params.length > 0) continue;
                lmsMethodSignatures.add(method.getName());
                // Column n and m_MethodSigs[n] are added together, so data[n] in the generated
                // loop matches schema column n.
                sb.add(guessFieldName(method.getName()), getDataType(rt), new DataAttributes());
            }
            m_Schema = sb.getSchema();
            m_MethodSigs = new String[lmsMethodSignatures.size()];
            lmsMethodSignatures.toArray(m_MethodSigs);
        } catch (Exception e) {
            m_Log.error("Can't infer schema: " + e, e);
        }
    }

    /**
     * Strips a leading get or is only when an uppercase letter follows, so getName becomes Name
     * while gettext and island stay unchanged.
     */
    private static String guessFieldName(String sCall) {
        // Simple-minded... may need to have a more 'complicated'
        // algorithm.
        sCall = sCall.replaceFirst("^get([A-Z])", "$1");
        sCall = sCall.replaceFirst("^is([A-Z])", "$1");
        return sCall;
    }

    /**
     * Boxed whole-number types widen to LONG, Float widens to DOUBLE, and Character becomes
     * STRING. Any other type, including primitives such as int, goes to DataType.getInstance by
     * class name.
     */
    private static DataType getDataType(Class clazz) {
        String sName = clazz.getName();

        if (sName.equals("java.lang.Integer")) {
            return DataType.LONG;
        }

        if (sName.equals("java.lang.Boolean")) {
            return DataType.BOOLEAN;
        }

        if (sName.equals("java.lang.Float")) {
            return DataType.DOUBLE;
        }

        if (sName.equals("java.lang.Double")) {
            return DataType.DOUBLE;
        }

        if (sName.equals("java.lang.Long")) {
            return DataType.LONG;
        }

        if (sName.equals("java.lang.Short")) {
            return DataType.LONG;
        }

        if (sName.equals("java.lang.Character")) {
            return DataType.STRING;
        }

        if (sName.equals("java.lang.Byte")) {
            return DataType.LONG;
        }

        return DataType.getInstance(sName);
    }

    /**
     * Generate the JavaScript iterator code for accessing the data object or
     * interface.  Its assumed that the accessor method follows the usual
     * conventions: no arguments, returning an Enumeration, Iterator or a java collection.
     *
     * @return JavaScript iterator code
     */
    private String genIteratorCode() throws Exception {
        // The simple class name is the part after the last dot; a name with no dot is used whole.
        String sName = m_DataHolder.substring(1 + m_DataHolder.lastIndexOf('.'));
        ClassLoader dsLoader = Thread.currentThread().getContextClassLoader();

        // Passing false loads the class without initialising it; only its access method is needed
        // to shape the script.
        Class cls = Class.forName(m_DataHolder, false, dsLoader);
        Method mDataAccess = cls.getMethod(m_DataAccessMethod);
        Class crData = mDataAccess.getReturnType();
        boolean isStatic = Modifier.isStatic(mDataAccess.getModifiers());
        StringBuilder sb = new StringBuilder();
        int n;
        String sCollectionName = null;

        sb.append("importClass(Packages." + m_DataHolder + ");\n");

        // We're assuming that either its a static class OR that if its not
        // then there is a default constructor.
        if (isStatic) {
            sb.append("var dIter = " + sName + "." + m_DataAccessMethod + "();\n");
        } else {
            sb.append("var dIter =new " + sName + "()." + m_DataAccessMethod + "();\n");
        }

        // This check is separate from the Collection and Iterator checks below. A return type
        // matching none of them leaves sCollectionName null, and the script then has no loop
        // header, so its block runs once.
        if (Enumeration.class.isAssignableFrom(crData)) {
            sb.append("while (dIter.hasMoreElements())\n");
            sCollectionName = "dIter.nextElement()";
        }

        if (Collection.class.isAssignableFrom(crData)) {
            // A Collection is turned into an iterator so both cases share the same hasNext/next
            // loop.
            sb.append("dIter = dIter.iterator();\n");
            sb.append("while (dIter.hasNext())\n");
            sCollectionName = "dIter.next()";
        } else if (Iterator.class.isAssignableFrom(crData)) {
            sb.append("while (dIter.hasNext())\n");
            sCollectionName = "dIter.next()";
        }


        sb.append("{\n");

        sb.append("\trec = this.newRecordInstance();\n");
        sb.append("\tdata = rec.getData();\n");
        sb.append("\tdataObj = " + sCollectionName + ";\n");
        for (n = 0; n < m_MethodSigs.length; n++) {
            sb.append(" data[" + n + "] = dataObj." + m_MethodSigs[n] + "();\n");
        }
        sb.append("\tdl.processRecord(rec);\n");
        sb.append("}\n");

        return sb.toString();
    }

    private String m_DataAccessMethod = "";
    private DataSchema m_Schema;
    private String[] m_MethodSigs;

    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JavaScriptGenerator.class);
}
