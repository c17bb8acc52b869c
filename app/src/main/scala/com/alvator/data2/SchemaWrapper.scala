/*
 * Presents another IDataSource under a substituted schema, delegating the name, description,
 * parameters, type and adapters to it. During pushTo, each record's data array is paired with the
 * new schema by position, and the wrapper is reported as the source.
 */
package com.alvator.data2

import java.util.List

class SchemaWrapper(
  private[this] val ds: IDataSource,
  private[this] val s: DataSchema
) extends IDataSource {

  override def getName : String  =  ds.getName

  override def getDescription: String = ds.getDescription

  override def getParameters: List[Parameter] = ds.getParameters

  override def getSchema: DataSchema = s

  override def getType: String = ds.getType

  class SchemaDataListener(private[this] val dl: DataListener)
      extends DataListener {
    /**
     * Passing the wrapper rather than src makes a listener's getSchema call see the substituted
     * schema.
     */
    override def startData(src: IDataSource) = dl.startData(SchemaWrapper.this)

    override def startGroup(group: DataGroup) = dl.startGroup(group)

    override def processRecord(record: DataRecord): Boolean = {
      dl.processRecord(new DataRecord(s, record.getData()))
    }

    override def endGroup(group: DataGroup) = dl.endGroup(group)

    override def endData(src: IDataSource) = dl.endData(SchemaWrapper.this)
  }

  override def pushTo(cxt: PushContext, dl: DataListener ) =
    ds.pushTo(cxt, new SchemaDataListener(dl))

  override def getAdapter[T](cls: Class[T]): T = ds.getAdapter(cls)
}
