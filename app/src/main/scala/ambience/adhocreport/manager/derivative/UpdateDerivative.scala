/*
 * Applies an edit to one derivative of an ad hoc report stored in MongoDB. It reads the report's
 * derivatives, groups and fields in one projected query, replaces the derivative at the index the
 * update names, and renames group and field dimensions from oldName to the derivative's new name.
 * It then writes all three arrays back in one $set. Each step yields a Task of Either chained
 * through EitherT, so the first Left skips every later step, including the database write.
 */
package ambience.adhocreport.manager.derivative

import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.LogMessage
import com.alvator.json.JsonLens._
import com.alvator.mongodb.{BsonETL, BsonTransform}
import com.alvator.mongodb.BsonUtils.toJson
import com.alvator.mongodb.FindOptions.projections
import com.alvator.mongodb.JsonTransformer.toBson
import io.circe.Json
import monix.eval.Task
import org.bson.{BsonDocument, BsonValue}
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.model.Filters
import org.mongodb.scala.model.Projections.fields
import org.mongodb.scala.bson.collection.immutable.Document

object UpdateDerivative {
    def updateExistingDerivative(reportId: String, derivativeUpdate: Json): Task[Either[LogMessage, Unit]] = {
        // Both updateDims calls read the originally loaded data, so dimension renaming does not
        // depend on the result of the derivative replacement.
        val result: EitherT[Task, LogMessage, Unit] = for {
            // doc with common root path for Derivatives, Groups and Fields
            data <- EitherT(loadData(reportId))

            //  update derivatives in settings.derivatives
            updatedDerivatives <- EitherT(updateDerivative(data, derivativeUpdate))

            // update settings.data.groups
            updatedGroupDims <- EitherT(updateDims("groups", data, derivativeUpdate))

            // update settings.data.fields
            updatedFieldDims <- EitherT(updateDims("fields", data, derivativeUpdate))

            // build update
            buildUpdate <- EitherT(buildUpdate(updatedDerivatives, updatedGroupDims, updatedFieldDims))

            // update in database
            _ <- EitherT(Derivative.updateCltn(reportId, buildUpdate))
        } yield ()
        result.value
    }

    private def updateDerivative(data: Document, derivativeUpdate: Json): Task[Either[LogMessage, BsonArray]] = Task {

        // A missing derivative key, a missing index, a non-array derivatives value or an
        // out-of-range index each collapse to None, reported with the same error.
        val result = for {
            derivative <- root.derivative.json.getOption(derivativeUpdate)
            targetIdx <- Derivative.getTargetIdx(derivativeUpdate)
            derivatives <- BsonETL.get(data, "derivatives")
            updatedDerivatives <- updateDerivativesArr(derivatives, targetIdx, derivative)
        } yield updatedDerivatives

        result match {
            case Some(derivativesBsonArr) => Right(derivativesBsonArr)
            case None => Left(LogMessage.Error("Unable to update derivatives"))
        }
    }

    private def buildUpdate(derivatives: BsonValue,
                            groupDims: BsonValue,
                            fieldDims: BsonValue): Task[Right[LogMessage, Document]] = {

        // Dotted keys make $set replace only these three nested arrays, leaving the other settings
        // fields untouched.
        val updateSettings: Document = Document(
            "settings.derivatives" -> derivatives,
            "settings.data.fields" -> fieldDims,
            "settings.data.groups" -> groupDims
        )
        Task {
            Right(Document("$set" -> updateSettings))
        }
    }

    private def updateDims(dimName: String,
                           data: Document,
                           derivativeUpdate: Json): Task[Either[LogMessage, BsonArray]] = Task {

        val result = for {
            // The rename needs both names as strings; if either is absent, the whole update fails
            // and nothing is written, even when the derivative itself could be replaced.
            oldName <- root.oldName.string.getOption(derivativeUpdate)
            newName <- root.derivative.name.string.getOption(derivativeUpdate)
            dimArr <- getDimArr(data, dimName)
            updateArr <- Some(updateNameDims(dimArr, oldName, newName))
        } yield BsonArray.fromIterable(updateArr map (_.toBsonDocument))

        result match {
            case Some(bsonArr) => Right(bsonArr)
            case None => Left(LogMessage.Error("Unable to update dim Groups and Fields"))
        }
    }

    private def updateNameDims(dimArr: Array[BsonDocument], oldName: String, newName: String): Array[Document] = {

        // Matching is exact string equality, so oldName "Revenue" with newName "Net Revenue"
        // renames {name:"Revenue"} but leaves {name:"revenue"} and {name:"Cost"} as they are.
        def isNameMatch(oldName: String, d: Document): Boolean =
            BsonETL.get(d, "name").map {
                case nameBsonStr:BsonString => nameBsonStr.getValue
            }.contains(oldName)

        def replaceName(newName: String, oldName: String, d: Document): Document = {
            isNameMatch(oldName, d) match {
                case true => BsonETL.put(d, "name", BsonString(newName))
                case false => d
            }
        }

        // Element order is kept, so dimensions stay at their original positions in the written
        // array.
        dimArr.map(Document(_)) map (replaceName(newName, oldName, _))
    }

    private def updateDerivativesArr(maybeArr: BsonValue, targetIdx: Int, derivative: Json): Option[BsonArray] = {
        // replace the derivative at targetIdx in place
        toArrayOpt(maybeArr).filter(arr => targetIdx >= 0 && targetIdx < arr.size()) map { arr =>
            arr.remove(targetIdx)
            arr.add(targetIdx, toBson(derivative))
            arr
        }
    }

    private def getDimArr(data: Document, dimName: String): Option[Array[BsonDocument]] = {
        for {
            maybeArr <- BsonETL.get(data, dimName)
            dimArr <- toArrayOpt(maybeArr)
            // Only BsonDocument elements survive the collect, so any other element in the stored
            // array is dropped from what gets written back.
            dims <- Some(dimArr.toArray.collect {case doc: BsonDocument => doc})
        } yield dims
    }

    /**
     * Any non-array value, including BsonNull, becomes None, which later steps turn into an error.
     */
    private def toArrayOpt(maybeArr: BsonValue): Option[BsonArray] = maybeArr match {
        case bsonArr: BsonArray => Some(bsonArr)
        case _ => None
    }

    private def loadData(reportId: String): Task[Either[LogMessage.Error, Document]] = {

        // The projection lifts the nested arrays to the top-level keys derivatives, groups and
        // fields, the short names getDimArr and updateDerivative read.
        val filter = Filters.eq("_id", BsonString(reportId))
        val projection = projections(fields(
            Document("derivatives" -> BsonString("$" + Derivative.derivativesPath)),
            Document("groups" -> BsonString("$settings.data.groups")),
            Document("fields" -> BsonString("$settings.data.fields"))))

        // A missing report becomes a Left carrying the id, which stops the chain before any update
        // is built.
        Derivative.adhocReportCltn.findO(filter, projection).firstOptionL map {
            case Some(doc) => Right(doc)
            case None => Left(LogMessage.Error(s"Adhoc Report does not exists. Id:$reportId"))
        }
    }

    private def debug1(doc: Document) = Task {
        println("DEBUG1")
        println(toJson(doc))
        Right(())
    }

    private def debug2(doc: BsonValue) = Task {
        println("DEBUG2")
        println(BsonTransform.toJson(doc))
        Right(())
    }

}
