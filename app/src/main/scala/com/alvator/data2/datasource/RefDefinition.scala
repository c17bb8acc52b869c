/*
 * Converts reference data sources to and from ds:datasource XML elements. Reading checks the
 * element's name and namespace and builds a RefDataSource from its name, description, ref-name and
 * scoped attributes. It then adds one argument per keyed argument child and loads the security
 * settings. Writing emits the same attributes, one argument child per argument and the security
 * settings.
 */
package com.alvator.data2.datasource

import com.alvator.data.RichSchema
import com.alvator.data2._
import com.alvator.jdom.Element

/**
 * Attribute and child-element names used in the XML form.
 */
object RefDefinition {
    val REF_NAME    = "ref-name"
    val ARGUMENT    = "argument"
    val KEY         = "key"
    val VALUE       = "value"
    val SCOPED      = "scoped"
}

class RefDefinition extends DataSourceDefinition {
    import RefDefinition._

    def getDataSource(dsm: DataSourceManager, e: Element): IDataSource = {
        if ((e.getName() != "datasource") || (e.getNamespace() != Data2Constants.NS_DATASOURCE)){
            throw new IllegalArgumentException("Element " + e.getName() + " is not a ds:datasource")
        }
        val name = e.getAttributeValue("name")
        val description = e.getAttributeValue("description")
        val dsname = e.getAttributeValue(REF_NAME)
        val scoped = e.getAttributeValue(SCOPED)
        val src = new RefDataSource(name, dsm, dsname)
        src.setDescription(description)
        // Only the exact string Yes turns scoping on; a missing attribute or any other value
        // leaves it off.
        src.setScoped("Yes" == scoped)
        val it = e.getChildren(ARGUMENT, Data2Constants.NS_DATASOURCE).iterator()
        while (it.hasNext()) {
            val prop = it.next().asInstanceOf[Element]
            val key = prop.getAttributeValue(KEY)
            val value = prop.getAttributeValue(VALUE)
            // Children without a key are skipped; a missing value is kept as null.
            if (key != null) src.addArgument(key, value)
        }
        src.setSecurity(loadSecurity(e))

        src
    }

    def setDataSource(ds: IDataSource): Element = {
        if (!ds.isInstanceOf[RefDataSource]) {
            throw new IllegalArgumentException("Not a RefDataSource")
        }

        val src = ds.asInstanceOf[RefDataSource]
        val datasource = defineDataSource(src)

        val dsName = src.getDataSourceName
        // Written as Yes or No so that getDataSource reads it back unchanged.
        val scoped = if (src.isScoped) "Yes" else "No"
        datasource.setAttribute(SCOPED, scoped)

        datasource.setAttribute(REF_NAME, dsName)

        // Arguments are written in getArguments order, newest added first.
        val it = src.getArguments.iterator
        while (it.hasNext) {
            val arg = it.next()

            val prop = new Element(ARGUMENT, RichSchema.NS_DATASOURCE)
            prop.setAttribute(KEY, arg.getName())
            prop.setAttribute(VALUE, arg.getValue())
            datasource.addContent(prop)
        }
        saveSecurity(src.getSecurity(), datasource)
        datasource
    }
}
