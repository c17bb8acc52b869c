/*
 * Builds the rows of a form launcher for one user. It first picks the requested workflow from
 * those the user's access filter allows, then queries that workflow's record collection,
 * optionally matching a public field against the source id and sorting by a public field. It keeps
 * only records the user may access that have an active state and at least one requested column.
 * getWorkflowCollection resolves the workflow into a WF; apply combines matchingFilter,
 * accessControl and buildRow over the fetched documents inside a Monix Task.
 */
package ambience.form.designer

import ambience.bson.BsonETL
import ambience.etl.BsonToJson
import ambience.form.*
import ambience.framework.*
import ambience.module.UserDB.User
import org.bson.conversions.Bson
import com.alvator.arch.LoggingHelper2
import com.alvator.mongodb.FindOptions
import com.alvator.mongodb.RichMongoCollection
import monix.eval.Task
import org.mongodb.scala.bson.*
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.model.*
import scala.jdk.CollectionConverters.*

//
// Start of FormLauncherHelper
//
object FormLauncherHelper extends LoggingHelper2 {
  def apply(
    user:    User,
    request: FormLauncherRequest,
  ): Task[List[FormLauncherRow]] = {
    for {
      wf <- getWorkflowCollection(user, request.workflowId, request.workflowName)
      ret <- wf match {
        case Some(wf) =>
          val filter1 = Filters.eq("workflowId", BsonString(wf.id))
          // Records are always limited to the workflow's id; the matching-field condition is ANDed
          // on only when the request names a matching field.
          val filter  = matchingFilter(request).map(f => Filters.and(filter1, f)).getOrElse(filter1)
          // An empty sortBy leaves the order to the database; for example sortBy "date" with
          // sortAscending false sorts descending on elxPublic.date.
          val optSorts =
            if request.sortBy.isEmpty then None
            else if request.sortAscending then Some(Sorts.ascending(s"elxPublic.${request.sortBy}"))
            else Some(Sorts.descending(s"elxPublic.${request.sortBy}"))
          val projections =
            Some(Projections.include("_id", "states", "elxPublic", "elxPrivate"))
          val findOptions = FindOptions(projections, optSorts)

          wf.cltn.findO(filter, findOptions).toListL map { list ⇒
            if request.matchingField.nonEmpty then
              log.info(
                s"""Found ${list.size} rows with ${request.matchingField}=${request.sourceId} and workflowId ${wf.id}"""
              )
            else
              log.info(
                s"""Found ${list.size} rows with workflowId ${wf.id}"""
              )
            for
              doc ← list
              // Access is checked before buildRow, so rows are built only for documents the user
              // may see.
              if accessControl(user)(doc)
              row ← buildRow(request)(doc)
            yield row
          }

        // An unmatched workflow yields an empty list rather than a failure.
        case None =>
          log.info(s"Could not locate workflow that matches ${request}")
          Task.now(Nil)
      }
    } yield ret
  }

  //
  // accessControl
  //
  def accessControl(
    user: User
  )(doc:  Document
  ): Boolean = {
    val access: List[String] =
      doc.get[BsonDocument]("elxPrivate") match {
        case Some(elxPrivate) =>
          Document(elxPrivate).get[BsonValue]("elxAccess") match {
            case Some(value) => accessList(value)
            case None        => Nil
          }
        case _ => Nil
      }
    // A document without elxAccess is open to every user; for example elxAccess "u1" or
    // ["u1","u2"] admits only those ids.
    access.isEmpty || access.contains(user.id)
  } // End of accessControl

  //
  // accessList
  //
  def accessList(value: BsonValue): List[String] =
    value match {
      case bs: BsonString ⇒ List(bs.getValue)
      // Array elements that are not strings are skipped.
      case ba: BsonArray  ⇒ ba.getValues.asScala.collect { case s: BsonString ⇒ s.getValue }.toList
      case _              ⇒ Nil
    }

  //
  // getWorkflowCollection
  //
  def getWorkflowCollection(
    user:         User,
    workflowId:   String,
    workflowName: String,
  ): Task[Option[WF]] = {
    import DocumentManager2.exists
    for {
      filter ← URFilter2.getAccessFilter(user)
      list ← workflows
        .findO(
          Filters.and(filter, exists("name")),
          FindOptions(
            Some(Projections.include("_id", "name", "database", "collection")),
            Some(Sorts.ascending("name")),
          ),
        ).toListL
    } yield {
      for {
        // The list is sorted by name, so when several workflows match, the first by name is used.
        wf         ← list.find(findWorkflow(workflowId, workflowName))
        id         ← wf.get[BsonString]("_id") map (_.getValue)
        database   ← wf.get[BsonString]("database") map (_.getValue)
        collection ← wf.get[BsonString]("collection") map (_.getValue)
        // Wrapping the log call in Some keeps it inside the Option chain, so it logs only when id,
        // database and collection are all strings.
        _          ← Some(log.info(s"Loading records from $database $collection"))
      } yield WF(id, MongoHelper.getCollection(database, collection))
    }
  } // End of getWorkflowCollection

  //
  // findWorkflow
  //
  def findWorkflow(
    workflowId:   String,
    workflowName: String,
  )(doc:          Document
  ): Boolean = {
    // A workflow matches on its _id, or else on its name when one is given; the lazy val skips the
    // name lookup when the id already matches.
    lazy val nameMatch =
      workflowName.nonEmpty && doc.get[BsonString]("name").contains(BsonString(workflowName))
    (doc.get[BsonString]("_id").contains(BsonString(workflowId))) || nameMatch
  } // End of findWorkflow

  //
  // matchingFilter
  //
  def matchingFilter(request: FormLauncherRequest): Option[Bson] =
    if request.matchingField.nonEmpty then {
      Some(Filters.eq(s"elxPublic.${request.matchingField}", BsonString(request.sourceId)))
    } else None

  //
  // buildRow
  //
  def buildRow(
    request: FormLauncherRequest
  )(doc:     Document
  ): Option[FormLauncherRow] = {
    // A missing or non-string _id still yields a row, carrying this placeholder id.
    val id =
      doc
        .get[BsonString]("_id")
        .map(_.getValue)
        .getOrElse("<internal-id-error>")
    val states =
      doc
        .get[BsonArray]("states")
        .map(_.getValues.asScala.toList.collect { case doc: BsonDocument => Document(doc) })
        .getOrElse(Nil)
    // Records with no active state produce no row.
    if states.exists(isActive) then {
      val elxPublic =
        Document(doc.get[BsonDocument]("elxPublic").getOrElse(BsonDocument()))
      // Each requested column is looked up in elxPublic and converted to JSON; columns that are
      // absent or fail conversion are dropped, and a record left with none produces no row.
      val cols =
        request
          .columns
          .flatMap(col =>
            BsonETL
              .get(elxPublic, col)
              .flatMap(bv =>
                BsonToJson
                  .toJson(bv)
              )
              .map(v => col -> v)
          ).toMap
      if cols.nonEmpty then
        Some(
          FormLauncherRow(
            id   = id,
            columns = cols,
          )
        )
      else None
    } else None
  }

  //
  // isActive
  //
  def isActive(state: Document): Boolean =
    // A state is active only when nodeId is an Int32 above 1; a missing nodeId or one of another
    // type counts as inactive.
    state
      .get[BsonInt32]("nodeId")
      .exists(_.getValue > 1)

  //
  // Instance variables
  //
  lazy val forms     = MongoHelper.formsCltn
  lazy val workflows = MongoHelper.workflowsCltn

  //
  // WF
  //
  final case class WF(
    id:   String,
    cltn: RichMongoCollection,
  )
}
