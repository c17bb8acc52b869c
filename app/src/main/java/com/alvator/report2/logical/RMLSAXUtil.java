/*
 * Serialises a logical report as RML text onto a Writer with type output turned on, then flushes;
 * the writer itself is left open for the caller.
 */
package com.alvator.report2.logical;

import com.alvator.arch.xml.XMLWriter;
import com.alvator.report2.logical.model.LogicalReport;

import java.io.IOException;
import java.io.Writer;

public class RMLSAXUtil
{
    public static void writeRML(LogicalReport logicalReport,
                                Writer writer) throws IOException
    {
        XMLWriter xmlWriter = new XMLWriter(writer);
        RMLSAXOut.process(xmlWriter, logicalReport, true);
        xmlWriter.flush();
    }

}  // end-of-class
