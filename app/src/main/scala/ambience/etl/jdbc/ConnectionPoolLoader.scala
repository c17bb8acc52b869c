/*
 * Loads connection-pool settings as a string map by delegating to a loader class named in config
 * under elixir.data.jdbc.connection-pool.loader. The loader is resolved once, lazily, and kept as
 * a Try, so a bad class fails every later load the same way. Load logs any failure and returns an
 * empty map.
 */
package ambience.etl.jdbc

import java.io.File

import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.Config

import scala.util.{ Failure, Success, Try }

object ConnectionPoolLoader extends LoggingHelper2 {
  trait LoaderImplementation {
    def load(file: File): Map[String, String]
  }

  def load(file: File): Map[String, String] = {
    val tryProps = tryLoader.flatMap { loader =>
      for(props <- Try { loader.load(file) }) yield {
        props
      }
    }

    tryProps match {
      case Failure(ex) =>
        log.error(ex.getMessage)
        Map.empty

      case Success(props) =>
        props
    }
  }

  lazy val tryLoader: Try[LoaderImplementation] = Try {
    val loaderClassName = get[Config].getString("elixir.data.jdbc.connection-pool.loader")
    log.info(s"Using loader: $loaderClassName")

    val cls = Class.forName(loaderClassName, true, Thread.currentThread.getContextClassLoader)

    val ctors = cls.getConstructors

    // The class must have exactly one public constructor, and it must take no arguments, or
    // getConstructor throws.
    ctors.length match {
      case 1 => cls.getConstructor().newInstance() match {
        case loader: LoaderImplementation => loader
        case x => throw new RuntimeException(s"Loader expected. Got: $x")
      }
      case _ => throw new RuntimeException(s"Class ${ cls.getName } has multiple constructors")
    }
  }
}
