/*
 * Loads each sheet of an uploaded XLSX workbook into its own temporary collection and reports how
 * many documents were stored. runImpl converts every sheet to documents and passes them to write,
 * which takes batches from batch and blocks on each database write while adding up the count.
 * Results from all sheets are merged, so one conversion error fails the whole import.
 */
package ambience.ie.importdata.store

import ambience.ie.FileUploadUtil
import ambience.ie.importdata.StoreDataHandler.{Context, StoreResult, Success}
import ambience.ie.importdata.{StoreDataHandler, Util, XLSXConvertor}
import org.mongodb.scala.bson.collection.immutable.Document
import com.alvator.arch.LoggingHelper2
import monix.eval.Task

import scala.collection.mutable.ListBuffer
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

object XLSXStore extends StoreDataHandler with LoggingHelper2 {

  def runImpl(cxt: Context): Task[Either[String,StoreResult]] = {
    FileUploadUtil.withFile(cxt.file) { file =>
      val wb = Util.openXSLXWorkbook(file, cxt.password)
      //Ensure that the workbook is properly closed
      try {
        val sheetNames: IndexedSeq[String] = (0 until wb.getNumberOfSheets) map wb.getSheetName

        // All sheets are processed even after one fails, so sheets already written stay in their
        // collections when a later sheet returns Left.
        val result = for ((s, i) <- sheetNames.zipWithIndex) yield {
          val ws = wb.getSheet(s)
          log.info(s"Processing sheet $s")

          XLSXConvertor.asStreamOfDocuments(ws) match {
            case Left(msg) => Left(msg)
            case Right(docs) =>
              val colName = Util.fixXLSXCollectionName(i, cxt.tempCltnName)
              log.info(s"Storing XLSX to temp collection $colName")
              val total = write(colName, docs.iterator, 0L)(cxt)

              Right(Success(total))
          }
        }

        val outcome = result.foldLeft(Collector(Nil, Nil)) { case (c, e) => c + e }

        // Error messages from every failing sheet are joined with newlines, and counts are
        // reported only when no sheet failed.
        if (outcome.left.nonEmpty) Task.now(Left(outcome.left.mkString("\n")))
        else {
          val total = outcome.right.map(_.count).sum
          Task(Right(Success(total)))
        }
      } finally {
        wb.close()
      }
    }
  }

  def write(collectionName: String, iterator: Iterator[Document], total: Long)(implicit cxt: Context): Long = {
    if (!iterator.hasNext) total
    else {
      val docs = batch(iterator).toList
      val task = importDB.writeTempData(collectionName, cxt.user, docs)

      // Each batch waits at most 10 seconds, and past that Await.result throws a TimeoutException.
      val t: Long = Await.result(task.runToFuture(scheduler), 10.seconds)

      // Recursion stops once the iterator is empty and returns the running total; batches writing
      // 500, 500 and 120 give 1120.
      write(collectionName, iterator, total + t)
    }
  }

  def batch(iterator: Iterator[Document]): ListBuffer[Document] = {
    val buffer = new ListBuffer[Document]()

    while (iterator.hasNext && buffer.size < batchSize) {
      buffer += iterator.next()
    }

    buffer
  }
}
