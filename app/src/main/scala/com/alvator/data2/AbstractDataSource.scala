/*
 * Base data source that adapts only to IAdaptable, returning null for other classes, and reports
 * an empty parameter list, plus a null-aware inequality helper.
 */
package com.alvator.data2

import com.alvator.arch.IAdaptable
import scala.jdk.CollectionConverters.SeqHasAsJava

object AbstractDataSource {
  def changed(o1: Any, o2: Any): Boolean = {
    // Two nulls count as unchanged and exactly one null counts as changed; otherwise equals
    // decides.
    if (o1 == null) (o2 != null)
    else (o1 != o2)
  }
}

abstract class AbstractDataSource extends IDataSource {

  override def getAdapter[T](cls: Class[T]): T = {
    if (cls eq classOf[IAdaptable]) {
      return cls.cast(this)
    }
    null.asInstanceOf[T]
  }

  def getParameters: java.util.List[Parameter] = Seq[Parameter]().asJava
}
