/*
 * Registers the loaded configuration, then reads the documents of the single file named on the
 * command line and prints each as one line of compact JSON. A read failure is printed, not thrown.
 */
package com.alvator.codex.memory

import com.alvator.arch.Elixir._
import com.typesafe.config.ConfigFactory
import org.bson.json.JsonWriterSettings

import java.io.File
import scala.util.{Failure, Success}

/**
  * Simple utility to dump the documents of a file as JSON.
  */
object CodexDump {
  def main(args: Array[String]): Unit = {
    registerInstance(ConfigFactory.load())
    args.toList match {
      case head :: Nil   => dump(new File(head))
      // Any argument count other than one only prints usage.
      case _ => println("Usage: CodexDump filename")
    }
  }

  def dump(file: File): Unit = {
    val settings = JsonWriterSettings.builder.indent(false).build()
    InMemoryCodexDB.readDocuments(file) match {
      case Success(docs) => docs foreach { doc => println(doc.toJson(settings)) }
      case Failure(ex)   => println(s"Error: Can't load ${file.getAbsolutePath}: $ex")
    }
  }
}
