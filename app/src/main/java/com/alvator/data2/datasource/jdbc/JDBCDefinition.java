package com.alvator.data2.datasource.jdbc;

import com.alvator.arch.ElxLoggerJ;
import com.alvator.arch.StringUtil;
import com.alvator.data2.Data2Constants;
import com.alvator.data2.DataException;
import com.alvator.data2.DataSchema;
import com.alvator.data2.DataSourceManager;
import com.alvator.data2.IDataSource;
import com.alvator.data2.datasource.DataSourceDefinition;
import com.alvator.jdom.Element;

import java.util.List;

/**
 * JDBCDefinition defines an IDataSource in XML.
 */
public class JDBCDefinition extends DataSourceDefinition
    implements JDBCConstants, Data2Constants {

    /**
     * Returns an instance of JDBCDataSource loaded from an XML DataSourceDefinition.
     *
     * @param mgr data source manager.
     * @param xml XML defining the JDBC data source.
     * @return the new JDBCDataSource
     */
    @Override
    public IDataSource getDataSource(DataSourceManager mgr, Element xml)
        throws DataException
    {
        // check xml
        if (!"datasource".equals(xml.getName()) || xml.getNamespace() != NS_DATASOURCE)
            throw new IllegalArgumentException("Element " + xml.getName() + " is not a ds:datasource");

        String name = xml.getAttributeValue ("name");

        Element elSchema = xml.getChild ("schema", NS_DATASOURCE);
        if (elSchema == null) {
            throw new DataException ("Can't load schema");
        }

        // build the schema
        DataSchema schema = loadSchema(elSchema);

        // build the inner Jdbc element
        Element elJdbc = xml.getChild ("jdbc", NS_DATASOURCE);

        if (elJdbc == null) {
            throw new DataException ("Can't load jdbc element");
        }

        // build the sql element
        Element elSQL = elJdbc.getChild(SQL, NS_DATASOURCE);
        if (elSQL == null) {
            throw new DataException ("Can't load jdbc/sql element");
        }

        // build the optional qb element
        Element elQB = elJdbc.getChild(QB);

        // get name, instantiate JDBCDataSource
        JDBCDataSource jds = new JDBCDataSource (name, schema);

        // set the qb element
        jds.setQBXML(elQB);

        // get the optional description
        jds.setDescription (xml.getAttributeValue("description"));

        // configure the security handler
        jds.setSecurity(loadSecurity(xml));

        // get the optional connection type
        String connType = elJdbc.getAttributeValue (CONNECTION_TYPE);
        if ("POOL".equals(connType)) {
            // get connection data out of the xml
            JDBCConnector.Pool conn = new JDBCConnector.Pool();

            conn.pool = elJdbc.getAttributeValue (CONNECTION_POOL);
            try {
                conn.timeout = Long.parseLong (elJdbc.getAttributeValue (CONNECTION_POOL_TIMEOUT));
            }
            catch (Exception e) {
                // ignore any parse errors
            }

            // set it
            jds.setConnector (conn);
        }
        // unsupported
        else {
            m_Log.warn (name + " unsupported connection type: " + connType);

            // provide default connection
            JDBCConnector.Pool conn = new JDBCConnector.Pool();

            conn.pool = "";
            conn.timeout = 0;

            jds.setConnector (conn);
        }

        // set the raw sql text
        jds.setSQL (elSQL.getText().trim());

        // set max rows
        jds.setMaxRows (elJdbc.getAttributeValue(MAX_ROWS));

        // set fetch size
        jds.setFetchSize (elJdbc.getAttributeValue(FETCH_SIZE));

        // set timeout
        jds.setTimeout (elJdbc.getAttributeValue(TIMEOUT));

        // set callable statement
        String callableStatement = elJdbc.getAttributeValue (CALLABLE_STATEMENT);
        jds.setCallableStatement ("Yes".equals(callableStatement));

        // set out type and scale
        jds.setOutTypeValue (elJdbc.getAttributeValue (OUT_TYPE));

        // set nulls to strings
        String nullsToStrings = elJdbc.getAttributeValue (NULLS_TO_STRINGS);
        jds.setNullsToStrings ("Yes".equals(nullsToStrings));

        // set read only
        String readOnly = elJdbc.getAttributeValue(READ_ONLY);
        if (StringUtil.notEmpty (readOnly)) {
            jds.setReadOnly("Yes".equals(readOnly));
        }

        // set auto commit
        String autoCommit = elJdbc.getAttributeValue(AUTO_COMMIT);
        if (StringUtil.notEmpty (autoCommit)) {
            jds.setAutoCommit("Yes".equals(autoCommit));
        }

        // append any jdbc in parameters
        for (Element inParam : (List<Element>) elJdbc.getChildren (IN_PARAM, NS_DATASOURCE)) {
            String typeName = inParam.getAttributeValue ("type");
            String value = inParam.getAttributeValue (VALUE);

            if (typeName == null || value == null)
                continue;

            JDBCDataSource.InParameter param = new JDBCDataSource.InParameter (typeName, value);
            jds.addInParameter (param);
        }

        // done
        return jds;
    }

    /**
     * Returns the XML representation of the JDBC data source definition
     * specified.
     *
     * @param ds data source to define
     * @return XML representation of the data source passed in
     */
    @Override
    public Element setDataSource(IDataSource ds) {
        // check ds and cast
        if (!(ds instanceof JDBCDataSource))
            throw new IllegalArgumentException ("Not a JDBCDataSource");

        JDBCDataSource jds = (JDBCDataSource)ds;

        // define the elements
        Element xml = defineDataSource(jds);
        saveSchema (jds.getSchema(), xml);
        saveSecurity(jds.getSecurity(), xml);

        // define inner Jdbc element
        Element elJdbc = new Element ("jdbc", NS_DATASOURCE);

        // set out the connection type
        JDBCConnector.Pool conn = jds.getConnector();

        setAttribute (elJdbc, CONNECTION_TYPE, "POOL");
        setAttribute (elJdbc, CONNECTION_POOL, conn.pool);
        setAttribute (elJdbc, CONNECTION_POOL_TIMEOUT,
                      Long.toString(conn.timeout));

        setAttribute (elJdbc, MAX_ROWS, jds.getMaxRows());

        setAttribute (elJdbc, TIMEOUT, jds.getTimeout());

        setAttribute (elJdbc, FETCH_SIZE, jds.getFetchSize());

        setAttribute (elJdbc, CALLABLE_STATEMENT, jds.isCallableStatement());

        setAttribute (elJdbc, OUT_TYPE, jds.getOutTypeValue());

        setAttribute (elJdbc, CONNECTION_REUSE,
                      Long.toString(jds.getReuseKeepAlive()));
        setAttribute (elJdbc, NULLS_TO_STRINGS,
                      jds.isNullsToStrings());

        setAttribute (elJdbc, READ_ONLY, jds.isReadOnly());

        setAttribute (elJdbc, AUTO_COMMIT, jds.isAutoCommit());

        // append in parameters, if any
        List<JDBCDataSource.InParameter> in = jds.getInParameters();
        for (JDBCDataSource.InParameter inParam : in) {
            Element elInParam = new Element (IN_PARAM, NS_DATASOURCE);

            elInParam.setAttribute ("type", inParam.type.getTypeName());
            elInParam.setAttribute (VALUE, inParam.value);

            elJdbc.addContent (elInParam);
        }

        // set sql text
        Element elSQL = new Element (SQL, NS_DATASOURCE);
        elSQL.setText (jds.getSQL());

        elJdbc.addContent (elSQL);

        // move the qb element into the output
        Element elQB = jds.getQBXML();
        if (elQB != null) {
            elJdbc.addContent (elQB.detach());
        }

        // append jdbc element
        xml.addContent (elJdbc);

        return xml;
    }


    private static final ElxLoggerJ m_Log = ElxLoggerJ.getLogger(JDBCDefinition.class);

    /////////////////////////////////////////////////////////////////
    // XML elements and attributes
    /////////////////////////////////////////////////////////////////

    // connection type
    public static final String CONNECTION_TYPE = "connection-type";

    // resource names
    public static final String RESOURCE_NAME = "resource-name";

    // max rows to return
    public static final String MAX_ROWS = "max-rows";

    // query execution timeout
    public static final String TIMEOUT = "timeout";

    // JDBC fetch size
    public static final String FETCH_SIZE = "fetch-size";

    // read only mode
    public static final String READ_ONLY = "read-only";

    // auto commit mode
    public static final String AUTO_COMMIT = "auto-commit";

    // callable statement
    public static final String CALLABLE_STATEMENT = "callable-statement";

    // callable out type
    public static final String OUT_TYPE = "out-type";

    // sql statement
    public static final String SQL = "sql";

    // in parameter declaration
    public static final String IN_PARAM = "in-param";
    public static final String VALUE = "value";

    // connection reuse declaraction
    public static final String CONNECTION_REUSE = "connection-reuse";

    // connection pool name and timeout
    public static final String CONNECTION_POOL = "connection-pool";
    public static final String CONNECTION_POOL_TIMEOUT = "connection-pool-timeout";

    // qb element
    public static final String QB = "qb";

    // resource property
    public static final String PROPERTY = "property";

    // test mode
    public static final String TEST_MODE = "test-mode";

    // convert nulls to strings
    public static final String NULLS_TO_STRINGS = "nulls-to-strings";
}
