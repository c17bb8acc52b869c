/*
 * Reads a Java properties file into an immutable string map, opening the input stream through ARM
 * inside ARM.run.
 */
package ambience.etl.jdbc

import java.io.File

import com.alvator.arch.{ ARM, LoggingHelper2 }
import com.alvator.arch.enrichFile

import scala.jdk.CollectionConverters.PropertiesHasAsScala

class DefaultConnectionPoolLoader extends ConnectionPoolLoader.LoaderImplementation with LoggingHelper2 {
  override def load(file: File): Map[String, String] = {
    log.info(s"Loading ${ file.getAbsolutePath }")

    import java.util.Properties
    val properties = new Properties

    ARM.run { arm =>
      properties.load(arm.manage(file.input))
    }

    // If a key repeats, Properties.load keeps the later value.
    properties.asScala.toMap
  }
}
