package ambience.ie.importdata.store

import ambience.ie.FileUploadUtil
import ambience.ie.importdata.StoreDataHandler
import ambience.ie.importdata.StoreDataHandler.StoreResult
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.collection.immutable.Document

import java.io.{BufferedReader, InputStreamReader}

object JSONStore extends StoreDataHandler {

  /** Reads the uploaded file line by line, one JSON document per line,
    * and writes the documents to the temp collection in batches of 100.
    */
  def runImpl(cxt: StoreDataHandler.Context): Task[Either[String, StoreResult]] = {
    log.info(s"Storing JSON to temp collection ${cxt.tempCltnName}")

    // Deferred in a Task so the file opens only when the stream is subscribed.
    val use = Task {
      val reader = new InputStreamReader(FileUploadUtil.getInputStream(cxt.file))
      new BufferedReader(reader)
    }

    // Any bad line ends the run as Left; earlier batches stay written.
    Observable
      .fromLinesReader(use)
      .map(Document(_))
      .bufferTumbling(100)
      .mapEval { docs =>
        for {
          totalWritten <- importDB.writeTempData(cxt.tempCltnName, cxt.user, docs)
        } yield totalWritten
      }
      .foldLeft(0L)(_ + _)
      .map { t =>
        // An empty file still yields Success(0), since the fold emits its seed.
        Right(StoreDataHandler.Success(t))
      }
      .firstL
      .onErrorRecover { case e => Left(e.getMessage) }
    }
}
