/*
 * Parses one column element into its name, type text and attributes, each attribute child going
 * through RichDataAttribute; RichSchema consumes the result.
 */
package com.alvator.data

import scala.xml.Node
import com.alvator.arch.XMLUtil._
import com.alvator.data2.DataAttribute

object SchemaColumn {

    def apply(c: Node): SchemaColumn = {
        require(c.label == "column")
        val name = textOrFail(c, "@name")
        val dtype = textOrFail(c, "@type")
        val attrs = for (a <- c \ "attribute") yield RichDataAttribute(a)
        SchemaColumn(name, dtype, attrs)
    }
}

case class SchemaColumn(name: String, dtype: String, attrs: Seq[DataAttribute])
