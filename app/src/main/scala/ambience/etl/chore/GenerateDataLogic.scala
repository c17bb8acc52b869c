package ambience.etl.chore

import java.io.IOException

import scala.jdk.CollectionConverters._

import com.alvator.data2.DefaultPushContext
import com.alvator.data2.datasource.composite.CompositeDataSource
import com.alvator.ensemble.ds.DSUtil

/**
 * Generates data: pushes the records of a composite data source, with the given parameters, into
 * one of its data stores. Returns the number of records written.
 */
object GenerateDataLogic {
  def run(dataSource: String, dataStore: String, params: Map[String, String]): Int = {
    val file = ChoreRepository.getFile(dataSource).filterNot(_.isFolder)
      .getOrElse(throw new IOException(s"DataSource not available: $dataSource"))
    DSUtil.load(file.toRMLFileObject) match {
      case ds: CompositeDataSource =>
        val store = ds.getDataStores.asScala.find(_.getName == dataStore)
          .getOrElse(throw new IOException(s"DataStore not found: $dataStore in $dataSource"))
        val pc = new DefaultPushContext
        params.foreach { case (k, v) => pc.setParameter(k, v) }
        DSUtil.generate(ds, pc, store)
      case _ => throw new IOException(s"$dataSource has no data stores")
    }
  }

  /** The Java form. */
  def runJ(dataSource: String, dataStore: String, params: java.util.Map[String, String]): Int =
    run(dataSource, dataStore, params.asScala.toMap)
}
