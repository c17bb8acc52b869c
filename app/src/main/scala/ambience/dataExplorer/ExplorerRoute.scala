/*
 * Builds request handlers that list a user's datasets, return a dataset's column names, and
 * validate every column of a dataset named by a path segment. Whole-dataset validation loads the
 * columns through DataLayout and wraps each as a valid column. It then runs DatasetValidation on
 * each column inside Task and encodes the list as JSON. Any failure while loading or validating
 * becomes a logged bad-request response.
 */
package ambience
package dataExplorer

import com.alvator.arch.Elixir
import ambience.api.Datasets
import com.alvator.gravity.Gravity.{Handler, Segment}
import io.circe.generic.auto._
import io.circe.syntax._
import com.alvator.gravity.{ Gravity, GravityResponse, GravitySystem}
import module.UserDB.User
import monix.eval.Task
import io.circe.Encoder
import com.alvator.arch.LoggingHelper2

object ExplorerRoute extends LoggingHelper2 {

  import Datasets._
  import GravityResponse._
  import GravitySystem._

  def getDatasets(user: User): Handler = _ => 
    Elixir.get[Datasets].getDatasets(user)
      .map(_.map(_.value))
      .map(_.asJson)
      .map(json)

  /**
   * A None result becomes a failed Task, so the sequence in validateDataColumnsT fails as a whole.
   */
  private def doValidateSingleColumn(column: DataColumn) = Task.fromEither(
      DatasetValidation.validateColumn(column)
      .toRight(new RuntimeException(s"Unable to find column $column")))

  def validateWhole(user: User): Handler = extractOne { seg =>
      { _ =>
        val ds = Name(seg.value)
        extractDataColumnsT(user, ds).flatMap(validateDataColumnsT)
        .onErrorRecover({
          case _ =>
            log.error(s"Can't load dataset: ${seg.value}")
            Gravity.BadRequestResponse("Can't load dataset")
        })
          
      }
  }

  private def validateDataColumnsT(columns: List[DataLayout.DataColumn]): Task[GravityResponse] =
    // Results keep the input column order, and one failed column fails the entire list.
    Task.sequence(
      columns
        .map(ddc => DataColumn.ValidColumn(ddc.field, ddc.values))
        .map(doValidateSingleColumn)
    )
      .map(asJsonR[List[DataColumnValidations]])

  private def extractDataColumnsT(user: User, ds: Name): Task[List[DataLayout.DataColumn]] = {
    val dl = new DataLayout(user)
    // Column order follows the iteration order of the map returned by withDataOf.
    dl.withDataOf(ds.value)
      .map(_.values.values.toList)
  }

  def columns(user: User): Handler = extractOne {
    case Segment(ds) => { _ => 
      val layout = new DataLayout(user)
      layout.getColumnNames(Name(ds)).map(asJsonR[List[String]])
    }
  }
  
  private def asJsonR[T](arg: T)(implicit encoder: Encoder[T]): GravityResponse = json(arg.asJson)

}
