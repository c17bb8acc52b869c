package com.alvator.opc.docprocessor;

import com.alvator.data2.DataException;
import com.alvator.data2.DataTable;

import java.io.IOException;
import java.util.Map;

/**
 * Supplies data tables and resource contents by name.
 */
public interface ResourceLoader {
    /**
     * Generate a data table.
     *
     * @param sqlid the id of the sql statement.
     * @param parms parameters for substitution
     * @return the generated table.
     * @throws DataException if there is an error with data.
     */
    DataTable generateData(String sqlid, Map<String, String> parms) throws DataException;

    /**
     * Get the contents of a text resource.
     *
     * @param name the name of the resource
     * @return the string contents
     * @throws IOException on error
     */
    String getStringContents(String name) throws IOException;

    /**
     * Get the contents of a resource as a byte array.
     *
     * @param name the resource name
     * @return the contents of the resource
     * @throws IOException on error
     */
    byte[] getByteContents(String name) throws IOException;
}
