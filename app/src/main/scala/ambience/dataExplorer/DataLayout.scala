/*
 * Builds column-oriented views of a dataset for one user: schema fields become named columns, and
 * record values are gathered into them. The Datasets API is looked up lazily and supplies both the
 * schema and the record stream. Fields whose names start with "_metadata." are dropped wherever
 * columns come from the schema. Each method that changes columns returns a new DataLayout instead
 * of altering this one.
 */
package ambience.dataExplorer

import ambience.api.Datasets
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.coredata.Data.Field
import io.circe.Json
import monix.eval.Task
import monix.reactive.Observable
import org.bson.BsonValue
import org.mongodb.scala.bson.{BsonNull, Document}

import DataLayout._
import ambience.api.Datasets.{Name => DatasetName}
import ambience.dataExplorer.DataColumn.{InvalidColumn, ValidColumn}

object DataLayout {
  case class DataColumn(field: Field, values: List[BsonValue] = List.empty) {
    def +(value: BsonValue): DataColumn = this.copy(values = values ++ List(value))
    /**
     * Ends in a colon, so `v :: col` is right-associative and prepends v; rollRecords relies on
     * this, so values end up in reverse record order.
     */
    def ::(bson: BsonValue): DataColumn = this.copy(values = bson :: values)
  }
}

class DataLayout(val user: User, val values: Map[String, DataColumn] = Map.empty) {
  private lazy val api: Datasets = Elixir.get[Datasets]

  def getColumnNames(ds: DatasetName): Task[List[String]] =
    api
      .getSchema(user, ds)
      .map(
        _.fields
          .map(_.name)
          .filterNot(_.startsWith("_metadata."))
      )

  def withColumnsOf(ds: DatasetName): Task[DataLayout] = {
    val columns = api
      .getSchema(user, ds)
      .map(
        _.fields
          .filterNot(_.name.startsWith("_metadata."))
      )

    columns
      .map(_.map(f => f.name -> DataColumn(f)).toMap)
      .map(cols => new DataLayout(user, cols))
  }

  /**
   * Yields one value per record, in stream order, and a record without the field gives BsonNull.
   * An unknown column name yields InvalidColumn without folding the records.
   */
  def getColumnData(ds: DatasetName, column: String): Task[ambience.dataExplorer.DataColumn] = {
    val schemaT = api.getSchema(user, ds)
    val recordsO = api.buildRecords(user, ds, Datasets.Parameters(Json.fromValues(Nil)))
    schemaT
      .map(
        _.fields
          .find(_.name == column)
          .map(f => ambience.dataExplorer.DataColumn(f))
          .getOrElse(InvalidColumn)
      )
      .flatMap {
        case InvalidColumn => Task.now(InvalidColumn)
        case empty: ValidColumn =>
          recordsO
            .foldLeft(empty) { (accum, rec) =>
              accum.copy(values = accum.values ++ List(rec.get[BsonValue](column).getOrElse(BsonNull())))
            }
            .firstL
      }
  }

  def withDataOf(ds: String): Task[DataLayout] = {
    val dsName   = DatasetName(ds)
    val recordsO = api.buildRecords(user, dsName, Datasets.Parameters(Json.fromValues(Nil)))
    val dlMT     = withColumnsOf(dsName).map(_.values)

    dlMT
      .flatMap(rollRecords(recordsO))
      .map(layout => new DataLayout(user, layout))
  }

  // Prepends each record's field values to the column of the same name; fields without a column are ignored.
  private def rollRecords(
      recordsO: Observable[Document]
  )(layout: Map[String, DataColumn]): Task[Map[String, DataColumn]] =
    recordsO.foldLeft(layout) { (accum, rec) =>
      rec.iterator.foldLeft(accum) {
        case (inner, (f, v)) =>
          // A hit gives one pair that replaces the old column, while a miss gives an empty map, so
          // inner stays unchanged.
          val column = inner.get(f).map(c => v :: c).map(c => f -> c).toMap
          inner ++ column
      }
    }.firstL

  /**
   * Returns a fresh layout for the same user that keeps only the columns whose field passes fn.
   */
  def filterFields(fn: Field => Boolean): DataLayout =
    new DataLayout(user, values.filter(kv => fn(kv._2.field)))
}
