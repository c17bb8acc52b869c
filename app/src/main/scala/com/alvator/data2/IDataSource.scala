/*
 * Describes a named, typed data source with parameters and schema that pushes its data to a
 * DataListener.
 */
package com.alvator.data2

import java.util.{List => JList}

import com.alvator.arch.IAdaptable

trait IDataSource extends IAdaptable {
   def getName: String

   def getDescription: String

   def getType: String

   def getParameters: JList[Parameter]

   def getSchema: DataSchema

   def pushTo(cxt: PushContext, dl: DataListener): Unit

}
