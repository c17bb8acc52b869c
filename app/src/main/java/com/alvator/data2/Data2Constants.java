/*
 * Holds the XML namespace, with prefix "ds", under which data source elements and attributes are
 * created.
 */
package com.alvator.data2;

import com.alvator.jdom.Namespace;

//--------------------------------------------------- INTERFACE Data2Constants --

public interface Data2Constants
{

    public static final Namespace NS_DATASOURCE =
            Namespace.getNamespace("ds", "http://www.alvator.com/DataSource");
}
