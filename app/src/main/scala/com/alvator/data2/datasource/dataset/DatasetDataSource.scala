/*
 * Describes a data source backed by a named dataset that is read through DSBridge. Setters change
 * a field only when the value differs, and then mark the source dirty. pushTo fills the
 * input-parameter template with context values, fetches the records and streams them to a listener
 * between startData and endData. inferSchema asks the bridge for the dataset's schema instead.
 */
package com.alvator.data2.datasource.dataset

import com.alvator.arch.Holder
import com.alvator.data2._
import com.alvator.data2.iterator._

class DatasetDataSource extends FileBasedDataSource {
  private val m_Name         = new Holder[String]
  private val m_Description  = new Holder[String]
  private val m_Dataset      = new Holder[String]
  private val m_InParameters = new Holder[String]
  private val m_Schema       = new Holder[DataSchema]

  /**
   * Reports itself as an IDataRecordIterable, and sends other adapter requests to the parent.
   */
  override def getAdapter[T](cls: Class[T]): T =
    if (cls == classOf[IDataRecordIterable]) cls cast this
    else super.getAdapter(cls)

  override def getName: String = m_Name.value
  override def getDescription: String = m_Description.value

  def getDataset: String = m_Dataset.value
  def getInParameters: String = m_InParameters.value

  def setName(name: String): Unit = update (m_Name, name)
  def setDescription(desc: String): Unit = update (m_Description, desc)
  def setSchema(schema: DataSchema): Unit = update (m_Schema, schema)

  def setDataset(ds: String) = update(m_Dataset, ds)
  def setInParameters(ip: String) = update(m_InParameters, ip)

  def getType = DatasetDataSource.Type

  /**
   * Parameters are parsed from the input-parameter template on every call, not stored.
   */
  override def getParameters: java.util.List[Parameter] = {
    val map = new ArgumentMap
    map extractParameters m_InParameters.value
    map.getParameters()
  }

  def getSchema: DataSchema = m_Schema.value

  @throws(classOf[DataException])
  def pushTo(cxt: PushContext, dl: DataListener): Unit = {
    val inParams = substitute(cxt, m_InParameters.value)
    try {
      import ambience.api.DSBridge
      val it = DSBridge.getInstance getRecords (m_Dataset.value, m_Schema.value, inParams)

      dl.startData(this)
      // exists stops at the first record for which processRecord returns false, and endData runs
      // even if iteration throws.
      try it exists (r => !dl.processRecord(r))
      finally dl endData this
    } catch {
      case ex: Exception => throw new DataException(s"Can't read from Dataset: $ex", ex)
    }
  }

  def substitute(cxt: PushContext, s: String) = {
    // escapes double quotes in substituted values
    val wrapper = new ArgumentMap.ICallback {
      // Backslash-escapes double quotes, so a value of He said "hi" becomes He said \"hi\" and can
      // sit inside a quoted string in the template.
      def getValue(name: String, tpe: String): String = {
        val result = cxt getValue (name, tpe)
        result.replace("\"", "\\\"")
      }
    }
    ArgumentMap.substitute(s, wrapper)
  }

  @throws(classOf[DataException])
  def inferSchema(cxt: PushContext): DataSchema =
    try {
      import ambience.api.DSBridge
      DSBridge.getInstance schema m_Dataset.value match {
        case Some(schema) => schema
        case None =>
          throw new DataException(s"Can't get Dataset schema: ${m_Dataset.value}")
      }
    } catch {
      case ex: Exception => throw new DataException(s"Can't read schema: $ex", ex)
    }

  /**
   * An unset holder counts as changed only for a non-null value, so setting null on an empty field
   * leaves it clean.
   */
  private def changed[T](o1: Holder[T], o2: T): Boolean =
    if (!o1.isDefined) o2 != null
    else o1 != o2

  private def update[T](o1: Holder[T], o2: T): Unit =
    if (changed(o1, o2)) {
      o1 set o2
      setDirty(true)
    }
}

object DatasetDataSource {
  val Type = "Dataset"
}
