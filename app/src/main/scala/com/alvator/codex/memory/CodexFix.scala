/*
 * Command-line tool that reads one file of documents, keeps those that fix accepts, and passes the
 * survivors with the same file to writeDocuments under a non-temporary collection info named fix.
 * If reading fails, the error is printed and nothing is written.
 */
package com.alvator.codex.memory

import java.io.File

import com.alvator.arch.Elixir
import com.typesafe.config.ConfigFactory
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import scala.util.{Failure, Success}

object CodexFix {

  import InMemoryCodexDB._

  def main (args: Array[String]): Unit = {
    Elixir.registerInstance(ConfigFactory.load())
    args.toList match {
      // Exactly one argument is accepted; none or several print the usage line.
      case head :: Nil => fix(new File(head))
      case _ => println("Usage: CodexFix filename")
    }
  }

  def fix(file: File): Unit = {
    val cltnInfo = CltnInfo("fix", isTemp = false)
    readDocuments(file) match {
      case Success(docs) => writeDocuments(cltnInfo, file, docs.flatMap(fix))
      case Failure(ex) => println(s"Error: Can't load ${file.getAbsolutePath}: $ex")
    }
  }

  // Drops documents whose _id is an empty string
  def fix(doc: Document): Option[Document] = {
    doc.get[BsonString]("_id").map(_.getValue) match {
      case Some("") => None
      case _ => Some(doc)
    }
  }
}
