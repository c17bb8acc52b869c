/*
 * Looks up a workflow the user may access and lists that workflow's active records as rows of
 * selected public values. apply loads the accessible workflows that have a name, picks one by id
 * or else by name, and opens the database and collection it names. It then fetches the records
 * carrying that workflow id, keeping only their id, states and elxPublic fields. buildRow turns
 * each record into a row or drops it, using isActive to test each state.
 */
package ambience.form.designer

import ambience.etl.BsonToJson
import ambience.form.{FormSelectRequest, FormSelectRow, MongoHelper => FDM}
import ambience.framework.{DocumentManager2, URFilter2}
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.FindOptions.projections
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import monix.eval.Task
import org.bson.{BsonArray, BsonDocument, BsonInt32, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.Sorts.ascending
import org.mongodb.scala.model.{Filters, Projections}

import scala.jdk.CollectionConverters._

object FormSelectHelper extends LoggingHelper2 {

  lazy val mongoDB: MongoDB = Elixir.get[MongoDB]
  lazy val forms            = FDM.formsCltn
  lazy val workflows        = FDM.workflowsCltn

  /**
   * Pairs the chosen workflow's id with the collection that holds its records.
   */
  final case class WF(id: String, cltn: RichMongoCollection)

  // -------------------------------------------------------------------------------------------------------------------
  // External usage
  // -------------------------------------------------------------------------------------------------------------------

  def apply(user: User, request: FormSelectRequest): Task[List[FormSelectRow]] = {

    for {
      filter ← URFilter2.getAccessFilter(user)
      docs   ← workflows
        .findO(
          Filters.and(
            filter,
            DocumentManager2.exists("name")
          ),
          FindOptions(Some(Projections.include("_id", "name", "database", "collection")), Some(ascending("name")))
        )
        .toListL

      _ = log.info(s"Loaded ${docs.size} workflows")

      // An id match wins over a name match, so a request whose id matches nothing still finds a
      // workflow by its name.
      optWF = docs
        .find(_.get[BsonString]("_id").contains(org.mongodb.scala.bson.BsonString(request.workflowId)))
        .orElse(docs.find(_.get[BsonString]("name").contains(org.mongodb.scala.bson.BsonString(request.workflowName))))

      // If the workflow lacks a string _id, database or collection, this is None and apply returns
      // an empty list.
      optCltn = for {
        wf         ← optWF
        id         ← wf.get[BsonString]("_id").map(_.getValue)
        database   ← wf.get[BsonString]("database").map(_.getValue)
        collection ← wf.get[BsonString]("collection").map(_.getValue)
        _ = log.info(s"Loading records from $database $collection")
      } yield WF(id = id, cltn = FDM.getCollection(database = database, collection = collection))

      ret ← optCltn match {
        case Some(wf) ⇒
          /*
            Projecting elxPublic, this is assumed to contain only keys intended for
            external system usage.

            Also, assuming the states array is unlikely to be massively sized.

           */
          val projection = projections(
            Projections.include("_id", "states", "elxPublic")
          )

          for {
            // Records are tied to the workflow by the string id taken from the workflow document.
            docs ← wf.cltn.findO(Filters.eq("workflowId", org.mongodb.scala.bson.BsonString(wf.id)), projection).toListL
            _ = log.info(s"Found ${docs.size} rows with workflowId ${wf.id}")
            rows = docs.flatMap(buildRow(request))
          } yield rows

        case None ⇒
          log.info(s"Could not locate workflow that matches $request")
          Task.now(Nil)
      }

    } yield ret
  }

  // -------------------------------------------------------------------------------------------------------------------
  // Internal functions
  // -------------------------------------------------------------------------------------------------------------------

  def buildRow(request: FormSelectRequest)(doc: Document): Option[FormSelectRow] = {
    // A record without a string _id still yields a row, under this placeholder id.
    val id = doc.get[BsonString]("_id").map(_.getValue).getOrElse("<internal-id-error>")

    // Entries of states that are not documents are dropped.
    val states: List[Document] =
      doc
        .get[BsonArray]("states")
        .map(_.getValues.asScala.toList.collect { case d: BsonDocument ⇒ Document(d) })
        .getOrElse(Nil)

    /*
      Check whether this form is active/unresolved, i.e. has at least one state with a nodeId greater than 1

     */
    states.exists(isActive) match {
      // A record with no state whose nodeId is above 1 gives no row.
      case false ⇒ None
      case true ⇒
        val elxPublic  = Document(doc.get[BsonDocument]("elxPublic").getOrElse(org.mongodb.scala.bson.BsonDocument()))
        // Requested columns missing from elxPublic, or not converted by BsonToJson, are left out.
        // For example, columns a and b with only a present give a map holding just a.
        val jsonValues = request.columns.flatMap { col =>
          elxPublic
            .get[BsonValue](col)
            .flatMap(BsonToJson.toJson)
            .map(col -> _)
        }.toMap

        // A row is kept only if at least one requested column produced a value.
        jsonValues.nonEmpty match {
          case false => None
          case true  => Some(FormSelectRow(id, jsonValues))
        }
    }
  }

  /**
   * nodeId must be a 32-bit integer. A nodeId of 2 is active, 1 is not, and a missing or
   * differently typed nodeId counts as inactive.
   */
  def isActive(state: Document): Boolean = {
    state
      .get[BsonInt32]("nodeId")
      .exists(_.getValue > 1)
  }
}
