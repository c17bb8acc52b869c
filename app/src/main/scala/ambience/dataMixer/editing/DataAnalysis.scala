/*
 * Analyzes dataset records column by column. fetchData reads the schema, keeps the headers that
 * keepField accepts, and turns each stored document into a row of strings. analyze compiles the
 * column definitions into a tokenizer. describe then tokenizes every field and adds each word
 * token to a WordFrequency for that column. The frequency array is created before the Task runs
 * and is filled as a side effect while rows are described, so it is only read afterwards.
 * fetchFrequencies and extractData build word counts and rows straight from records.
 */
package ambience
package dataMixer
package editing

import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson._
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.coredata.Data
import datablend.parser.Parser
import datablend.proc.{ Model, Token, Tokenizer2, WordFrequency }
import module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import api.Datasets
import datablend.server.MixerData
import datablend.DSPanelModel
import ambience.etl.ETLRecord

case class DataAnalysis(
  columnDefinitions: String,
  headers: List[String],
  records: List[Model.Desc],
  fieldCount: Int,
  rowCount: Int,
  wordFrequencies: Vector[WordFrequency]
)

object DataAnalysis extends LoggingHelper2 {

  private lazy val dsAPI = Elixir.get[Datasets]

  // --- Private functions ---

  private def keepField(f: Data.Field): Boolean = !(
    f.name.startsWith("_") || (f.dataType match {
      // A field is kept only if its name has no leading underscore and its type is string, 32-bit
      // int or boolean, the same three types buildRecord can render.
      case Data.StringType | Data.Int32Type | Data.BooleanType => false
      case _ => true
    })
  )

  /**
   * Produces one cell per header, in header order, so rows line up with the headers. A missing key
   * or any other BSON type becomes an empty string.
   */
  private def buildRecord(headers: List[String], document: Document): List[String] = {
    headers.map { h =>
      document.get(h) match {
        case Some(value) =>
          value match {
            case x: BsonString => x.getValue
            case x: BsonInt32 => x.getValue.toString
            case x: BsonBoolean => x.getValue.toString
            case _ => ""
          }
        case None => ""
      }
    }
  }

  // Return a description for a record.
  //
  private def describe(tok: Tokenizer2, wordFrequencies: Array[WordFrequency])(record: Model.Record):
      Model.Desc = {
    // The zero-based field position i selects that column's WordFrequency. It must stay below the
    // number of headers, because the header count sets the array's size.
    val allTokens = record.values.zipWithIndex.map { case (field, i) =>
      val tokens = tok.run(field)

      tokens.foreach { t =>
        t match {
          case Token.Word(s) => wordFrequencies(i).add(s)
          case _ =>
        }
      }

      // The set keeps no order or repeats, but the counting above has already seen every
      // occurrence.
      tokens.toSet
    }

    Model.Desc(original = record, words = allTokens)
  }

  // --- Public functions ---

  /** Returns the analysis of the data records after applying some column
    * definitions to extract relevant patterns.
    *
    * @param columnDefinitions the input column definitions.
    * @param md the input headers and records.
    * @return the data analysis result.
    */
  def analyze(columnDefinitions: String)(md: MixerData): Task[DataAnalysis] = {
    val fieldCount = md.headers.size
    // One counter per header, shared by every row that describe processes.
    val wordFrequencies: Array[WordFrequency] = Array.fill(fieldCount)(new WordFrequency)
    // Compile errors are joined as "[e1,e2]" into one exception, which makes the Task fail through
    // fromEither.
    val results = Parser.compile(columnDefinitions).left.map { errors =>
      new RuntimeException(errors.items.mkString("[", ",", "]"))
    }

    Task.fromEither(results)
      .map { instructions =>
        val tokenizer = new Tokenizer2(instructions)
        // idx is the row's zero-based position in rawRecords.
        val structure = md.rawRecords.zipWithIndex.map { case (r, id) => Model.Record(idx = id, values = r.toVector) }
        structure.map(describe(tokenizer, wordFrequencies))
      }
      .map { rows =>
        DataAnalysis(
          columnDefinitions = columnDefinitions,
          headers           = md.headers,
          records           = rows,
          fieldCount        = md.headers.size,
          rowCount          = rows.size,
          wordFrequencies   = wordFrequencies.toVector
        )
      }
  }

  private def fetchData(user: User, req: DSPanelModel.Request): Task[MixerData] = {
    val dsName = Datasets.Name(req.dataset)

    def getHeaders: Task[List[String]] =
      dsAPI.getSchema(user, dsName).map { schema =>
        schema.fields.filter(f => keepField(f)).map(_.name)
      }

    def getRecords(headers: List[String]): Task[List[List[String]]] =
      dsAPI
        .buildRecords(user, dsName, Datasets.Parameters(Json.fromValues(Nil)))
        .map(r => buildRecord(headers, r))
        .toListL

    // Workflow for data extraction.
    for {
      headers <- getHeaders
      // Records need the filtered headers, so the schema call must finish first.
      records <- getRecords(headers)
    } yield MixerData(headers = headers, rawRecords = records)
  }

  def run(user: User, req: DSPanelModel.Request): Task[DataAnalysis] =
    fetchData(user, req).flatMap(md => analyze(req.columnDefinitions)(md))

  def fetchSchema(user: User, name: Datasets.Name): Task[List[String]] =
    dsAPI.getSchema(user, name).map { schema =>
      schema.fields.filter(f => keepField(f)).map(_.name)
    }

  def fetchFrequencies(user: User, dsName: Datasets.Name, column: String):
      Task[List[DSPanelModel.WFPair]] =
    dsAPI
      .buildRecords(user, dsName, Datasets.Parameters(Json.fromValues(Nil)))
      .flatMap { rec =>
        // A missing or non-string value adds no words. Splitting on a single space keeps empty
        // strings between runs of spaces: "a  b" gives "a", "" and "b".
        val row = rec.get(column)
          .collect { case s: BsonString => s.getValue }
          .toList
          .flatMap(_.split(" "))
        Observable.fromIterable(row)
      }
      .toListL
      .map { words =>
        // Counts each distinct word; ["x","y","x"] gives (x,2) and (y,1), in no guaranteed order.
        words.groupBy(identity)
          .view
          .mapValues(_.size)
          .toList
          .map { case (w, f) => DSPanelModel.WFPair(word = w, count = f) }
      }

  def extractData(recordsO: Observable[ETLRecord], headers: List[String] = List.empty):
      Task[MixerData] = {
    def extractColumns(cols: List[String], doc: Document): List[String] = buildRecord(cols, doc)

    for {
      hdrs    <- Task.now(headers)
      // Each record is flattened to the given headers; with the default empty list every row is
      // empty.
      records <- recordsO.map(r => extractColumns(headers, r)).toListL
    } yield MixerData(headers = hdrs, rawRecords = records)
  }

}
