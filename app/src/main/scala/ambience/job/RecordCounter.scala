/*
 * Wraps another DataListener, forwarding every callback unchanged while counting the records
 * passed to processRecord. The count resets on each startData, so getCount reports only the latest
 * run.
 */
package ambience.job

import com.alvator.data2._

class RecordCounter(val nested: DataListener) extends DataListener {

  private var m_Count : Long = _

  override def startData(src: IDataSource): Unit = {
    m_Count = 0
    nested.startData(src)
  }

  override def startGroup(group: DataGroup): Unit = nested.startGroup(group)

  override def processRecord(record: DataRecord): Boolean = {
    m_Count += 1
    nested.processRecord(record)
  }

  override def endGroup(group: DataGroup): Unit = nested.endGroup(group)

  override def endData(src: IDataSource): Unit = nested.endData(src)

  def getCount: Long = m_Count

}
