/*
 * Analyses an uploaded import file by loading its rows into a freshly named temporary collection
 * and then inferring the fields stored there. handleAnalysis gunzips the upload when needed, swaps
 * in the unzipped bytes and passes the import to doAnalysis. doAnalysis rejects unknown extensions
 * and dispatches on the detected import type. Each format handler chains, in an EitherT over Task,
 * a new collection name, a store step that writes the data, and BSONAnalysis over that collection;
 * a Left from any step becomes AnalysisFailure carrying its message.
 */
package ambience.ie.importdata

import java.text.SimpleDateFormat
import java.util.{Date, UUID}

import ambience.SystemScheduler
import ambience.ie.FileUploadUtil
import ambience.ie.ImportModule.FileImport
import ambience.ie.importdata.analysis.BSONAnalysis
import ambience.ie.importdata.store._
import ambience.importdata.ImportModel._
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{FileDataBytes, LoggingHelper2}
import monix.eval.Task
import monix.execution.Scheduler

import scala.util.Try

object AnalysisHandler extends LoggingHelper2 {
  import ImportTypeDetector._
  import Util._
  import GzipHelper._

  /**
   * SimpleDateFormat is not thread-safe, so tempCollectionName synchronizes on this shared
   * instance before formatting.
   */
  val simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd")

  implicit val scheduler: Scheduler = SystemScheduler.global

  /**
   * Only the data is replaced after gunzipping and the filename is kept, so a name such as
   * "rows.csv.gz" still ends in ".gz"; that is why the compressed suffixes must stay in this list.
   */
  val VALIDEXTS = List(".jsonl", ".json", ".csv", ".xlsx", ".bson", ".gz", ".gzip")

  def handleAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] = {
    unzipIfNecessary(fi.file) match {
      case Some(gunzipPath) =>
        val bytes = FileDataBytes(gunzipPath.toFile)
        val newFile = fi.file.copy(data = bytes)
        // doAnalysis can throw before any Task exists, for example on an unsupported import type.
        // The doOnFinish cleanup is never attached in that case, so the temporary file is deleted
        // here and the exception is rethrown.
        val task = try doAnalysis(fi.copy(file = newFile), optPassword) catch {
          case e: Throwable =>
            gunzipPath.toFile.delete()
            throw e
        }
        // the unzipped temporary file is removed once the analysis is done
        task.doOnFinish { _ =>
          Task {
            log.info(s"reclaiming $gunzipPath")
            gunzipPath.toFile.delete()
            ()
          }
        }
      case None =>
        doAnalysis(fi, optPassword)
    }
  }

  def doAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] = {
    // The suffix check runs before type dispatch and is case-sensitive, so "DATA.CSV" or
    // "notes.txt" returns UnsupportedFileType whatever the content.
    if (!validExt(fi)) {
      Task(UnsupportedFileType(FileImport.toFileInfo(fi)))
    } else {
      fi.importType match {
        case CSV => handleCSVAnalysis(fi)
        case XLSX => handleXLSXAnalysis(fi, optPassword)
        case XLSXCantDecrypt => Task.now(AnalysisFailure(FileImport.toFileInfo(fi), "Valid Password Required"))
        case JSON(isJsonArary) => handleJSONAnalysis(fi, isJsonArary)
        case BSON => handleBSONAnalysis(fi)
        // This is thrown while the Task is being built, not inside it, so callers see it as a
        // synchronous exception.
        case _ => throw new IllegalArgumentException("Unsupported Import Type" + fi.importType)
      }
    }
  }
  def validExt(fi: FileImport): Boolean = {
    VALIDEXTS.exists(fi.file.filename.endsWith(_))
  }
  def handleCSVAnalysis(fi: FileImport): Task[FileAnalysisResult] = {
    log.info(s"Handling CSV file for analysis ${fi.file.filename}")
    val res:EitherT[Task,String,(String,List[Field])] = for {
      _colName <- EitherT.right[String](Task(tempCollectionName()))
      _ <- {
        val cxt = StoreDataHandler.Context(fi.user, fi.file.filename, fi.file, _colName)
        EitherT(CSVStore.run(cxt))
      }
      res <- {
        EitherT.right[String](BSONAnalysis.run(_colName)).map(fields => (_colName, fields))
      }
    } yield res
    res.value.map {
      case Right((colName, fields)) => AnalysisSuccess(FileImport.toFileInfo(fi), None, colName, fields)
      case Left(msg) => AnalysisFailure(FileImport.toFileInfo(fi), msg)
    }
  }
  def handleXLSXAnalysis(fi: FileImport, optPassword: Option[String]): Task[FileAnalysisResult] = {
    log.info(s"Handling XLSX file for analysis ${fi.file.filename}")
    val res: EitherT[Task,String,(String,List[XLSXSheet])] = for {
      _colName <- EitherT.right[String](Task(tempCollectionName()))
      // Worksheet names are read before the store step so that each sheet's collection can be
      // matched to its name by position.
      sheetNames <- EitherT.right[String](Task(getWorksheetNames(fi, optPassword)))
      _ <- {
        val cxt = StoreDataHandler.Context(fi.user, fi.file.filename, fi.file, _colName, optPassword)
        EitherT(XLSXStore.run(cxt))
      }
      sheets <- {
        val tasks: Seq[Task[XLSXSheet]] = sheetNames.zipWithIndex.map { case (n, idx) =>
          // Each sheet is analysed in its own collection derived from its index and the base name;
          // the third sheet, for example, gets index 2 and the key "s2".
          val cn = fixXLSXCollectionName(idx, _colName)
          BSONAnalysis.run(cn).map(fs => XLSXSheet(SheetName(n, s"s$idx"), fs))
        }
        // Task.sequence keeps the results in sheet order, so the returned list lines up with the
        // workbook's sheet indices.
        EitherT.right[String](Task.sequence(tasks))
      }
    } yield (_colName, sheets.toList)
    res.value.map {
      case Right((colName, sheets)) => XLSXAnalysisSuccess(FileImport.toFileInfo(fi), None, colName, sheets)
      case Left(msg) => AnalysisFailure(FileImport.toFileInfo(fi), msg)
    }
  }
  def getWorksheetNames(fi: FileImport, optPassword: Option[String]): Seq[String] = {
    FileUploadUtil.withFile(fi.file) { xlsx =>
        val wb = openXSLXWorkbook(xlsx, optPassword)
        // A failure while listing names yields Nil, which leaves no sheets to analyse; the finally
        // block closes the workbook in every case.
        try Try {
          (0 until wb.getNumberOfSheets).map(i => wb.getSheetName(i))
        }.getOrElse(Nil)
        finally wb.close()
    }
  }
  def handleJSONAnalysis(fi: FileImport, isJsonArray: Boolean): Task[FileAnalysisResult] = {
    log.info(s"Handling JSON file for analysis ${fi.file.filename}")
    val res: EitherT[Task,String,(String,List[Field])] = for {
      _colName <- EitherT.right[String](Task(tempCollectionName()))
      cxt <- EitherT.right[String](Task(StoreDataHandler.Context(fi.user, fi.file.filename, fi.file, _colName)))
      cxt2 <- {
        EitherT(toJsonLines(cxt, isJsonArray))
      }
      _ <- {
        EitherT(JSONStore.run(cxt2))
      }
      fields <- {
        EitherT.right[String](BSONAnalysis.run(_colName)).map(fields => (_colName, fields))
      }
    } yield fields
    res.value.map {
      case Right((colName, fields)) => AnalysisSuccess(FileImport.toFileInfo(fi), None, colName, fields)
      case Left(msg) => AnalysisFailure(FileImport.toFileInfo(fi), msg)
    }
  }
  def toJsonLines(cxt: StoreDataHandler.Context,
                            isJsonArray: Boolean): Task[Either[String,StoreDataHandler.Context]] = {
    // A top-level JSON array is first turned into JSON lines by replacing the context's file data;
    // the Left from the conversion becomes the failure message.
    if (isJsonArray) {
      JsonLinesHelper.run(FileUploadUtil.getInputStream(cxt.file))
        .map {
          case Left(value) => Left(value)
          case Right(data) => {
            val item = cxt.file.copy(data = data)
            Right(cxt.copy(file = item))
          }
        }
    } else {
      // Line-delimited JSON needs no conversion and is passed on unchanged.
      Task.now(Right(cxt))
    }
  }
  def handleBSONAnalysis(fi: FileImport): Task[FileAnalysisResult] = {
    log.info(s"Handling BSON file for analysis ${fi.file.filename}")
    val res:EitherT[Task,String,(String,List[Field])] = for {
      _colName <- EitherT.right[String](Task(tempCollectionName()))
      _ <- {
        val cxt = StoreDataHandler.Context(fi.user, fi.file.filename, fi.file, _colName)
        EitherT(BSONStore.run(cxt))
      }
      res <- {
        EitherT.right[String](BSONAnalysis.run(_colName)).map(fields => (_colName, fields))
      }
    } yield res
    res.value.map {
      case Right((colName, fields)) => AnalysisSuccess(FileImport.toFileInfo(fi), None, colName, fields)
      case Left(msg) => AnalysisFailure(FileImport.toFileInfo(fi), msg)
    }
  }
  def tempCollectionName(): String = {
    // A UUID string has 36 characters, so takeRight(30) drops its first six characters; the name
    // ends with today's date in yyyy-MM-dd form.
    s"import-${UUID.randomUUID.toString.takeRight(30)}-data-${simpleDateFormat.synchronized(simpleDateFormat.format(new Date))}"
  }
}
