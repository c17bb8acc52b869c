/*
 * Declares, over IDataStore2, the abstract members a Scala data store implements: start and end
 * callbacks for a data source and a DataGroup, a Boolean-returning record callback, and name,
 * context, parameter and DataStore accessors.
 */
package com.alvator.data2.output

import com.alvator.data2.{ DataGroup, DataRecord, IDataSource, Parameter, PushContext }
import com.alvator.data2.datasource.composite.DataStore

trait ScalaDataStore extends IDataStore2 {
    def startData(src: IDataSource): Unit
    def startGroup(group: DataGroup): Unit
    def processRecord(record: DataRecord): Boolean
    def endGroup(group: DataGroup): Unit
    def endData(src: IDataSource): Unit
    def getAdapter[T](cls: Class[T]) : T
    def getName() : String
    def setName(name: String): Unit
    def setContext(cxt: PushContext): Unit
    def getParameters() : java.util.List[Parameter]
    def getDataStore() : DataStore
    def setDataStore(store: DataStore): Unit
}
