/*
 * For each incoming record, this ETL step loads a stored workflow by a name read from the record,
 * renames it and can retarget its database and collection, then inserts it as a new workflow or
 * replaces the one that already has the new name. The step's settings are kept as JSON in the
 * shape of Info: the panel methods edit it, and build decodes it and hands run to the pipeline as
 * the flow. In run, the lookup, rewrite and write steps are chained with EitherTELM, so the first
 * Left ends that record's chain. That Left goes to cxt.logRecord, while success adds the stored id
 * to the record as newId.
 */
package ambience.workflow.etl

import ambience.api.Workflow
import ambience.arch.TELM
import ambience.arch.Arch.opts
import ambience.arch.EitherTELM
import ambience.bson.BsonETL
import ambience.etl.Builder.Context
import ambience.etl.*
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.serverui.PanelBuilder.Context as PBContext
import ambience.module.UserDB
import ambience.panel.Panel
import ambience.workflow.MongoHelper.workflowDB
import cats.implicits.catsSyntaxEither
import com.alvator.arch.Elixir.get
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.LogMessage.{Error, ErrorEx}
import io.circe.generic.auto.*
import io.circe.syntax.EncoderOps
import io.circe.Json
import monix.eval.Task
import monix.execution.Scheduler
import monix.reactive.Observable
import org.bson.BsonString
import org.mongodb.scala.model.Filters
import java.util.UUID

object DuplicateWorkflow extends PanelBuilder with LoggingHelper2:
  /**
   * The first four fields hold names of record fields to read values from, not the values
   * themselves. The overwrite flag decides whether a workflow already stored under the new name
   * may be replaced.
   */
  case class Info(workflowField: String = "", nameField: String = "", databaseField: String = "",
                  collectionField: String = "", overwrite: Boolean = false)

  lazy val workflowAPI: Workflow = get[Workflow]
  lazy val userDB: UserDB        = get[UserDB]

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global
  
  val stepType: ETLStepType = ETLStepType("workflow.DuplicateWorkflow")

  override def buildPanel(cxt: PBContext, step: ETLStep): Task[Panel] =
    // Missing or undecodable step JSON falls back to an empty Info, so the panel opens with blank
    // fields instead of failing.
    val info = step.json.as[Info].toOption.getOrElse(Info())

    val workflowField   = PanelItem.text("workflowField", "Workflow Field", info.workflowField)
    val nameField       = PanelItem.text("nameField", "New Name Field", info.nameField)
    val databaseField   = PanelItem.text("databaseField", "New Database Field", info.databaseField)
    val collectionField = PanelItem.text("collectionField", "New Collection Field", info.collectionField)
    val overwriteField  = PanelItem.checkbox("overwrite", "Allow Overwrite", info.overwrite)

    Task.now(Panel(List(
      workflowField, nameField,
      databaseField, collectionField,
      overwriteField
    )))

  def savePanel(cxt: PBContext, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task:
    // A decoding failure becomes a Left holding its message; otherwise the step's JSON is rebuilt
    // from the decoded Info.
    results.as[Info].bimap(_.message, info => step.copy(json = info.asJson))

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] =
    // A decode error is turned into a BuildError by error(step); on success run is partially
    // applied and returned as the flow.
    step.json.as[Info].bimap(error(step), run(cxt, _))

  def run(cxt: Context, info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // mapEval handles records one at a time in stream order, so each record's write finishes
    // before the next lookup starts.
    from.mapEval: doc =>
      val ret =
        for
          wfName <- EitherTELM(getWorkflowName(doc, info))
          wf     <- EitherTELM(getWorkflow(wfName))
          wf2    <- EitherTELM(updateWorkflow(info, wf, doc))
          id2    <- EitherTELM(addOrReplaceWorkflow(info, wf2))
        yield id2

      // The record is passed to cxt.logRecord on failure, and whatever that returns takes the
      // record's place in the stream.
      ret.value.flatMap:
        case Right(id) => Task.now(doc.updated("newId" -> id))
        case Left(msg) => cxt.logRecord(doc, msg)

  /**
   * This reads the field directly, without the opts step that getString applies.
   */
  def getWorkflowName(doc: ETLRecord, info: Info): TELM[String] = Task:
    BsonETL.getString(doc, info.workflowField) match
      case Some(value) => Right(value.getValue)
      case _           => Left(Error(s"Missing workflow field ${ info.workflowField }"))

  def getWorkflow(name: String): TELM[ETLRecord] =
    workflowDB.findO(Filters.eq("name", name)).firstOptionL
      .map(_.toRight(Error(s"Can't load workflow $name")))

  def updateWorkflow(info: Info, wf: ETLRecord, doc: ETLRecord): TELM[ETLRecord] = (
    for
      wf2 <- EitherTELM(updateName(info, wf, doc))
      wf3 <- EitherTELM(updateDatabase(info, wf2, doc))
      wf4 <- EitherTELM(updateCollection(info, wf3, doc))
    yield wf4).value

  /**
   * Only the new name is required; updateDatabase and updateCollection leave the workflow
   * unchanged when their field yields nothing.
   */
  def updateName(info: Info, wf: ETLRecord, doc: ETLRecord): TELM[ETLRecord] = Task:
    getString(doc, info.nameField) match
      case Some(value) => Right(wf.updated("name" -> value))
      case _           => Left(Error(s"Missing new name from ${ info.nameField }"))
       
  def updateDatabase(info: Info, wf: ETLRecord, doc: ETLRecord): TELM[ETLRecord] = Task:
    getString(doc, info.databaseField) match
      case Some(value) => Right(wf.updated("database" -> value))
      case _           => Right(wf)

  def updateCollection(info: Info, wf: ETLRecord, doc: ETLRecord): TELM[ETLRecord] = Task:
    getString(doc, info.collectionField) match
      case Some(value) => Right(wf.updated("collection" -> value))
      case _           => Right(wf)

  /**
   * Returns None when opts gives nothing for the field name or the record has no string at that
   * field.
   */
  def getString(doc: ETLRecord, field: String): Option[BsonString] =
    opts(field).flatMap(BsonETL.getString(doc, _))

  def addOrReplaceWorkflow(info: Info, doc: ETLRecord): TELM[String] =
    // This is the new name set by updateName, so the lookup finds a workflow that would clash with
    // the copy.
    val name = doc("name")
    workflowDB.findO(Filters.eq("name", name)).firstOptionL.flatMap:
      case Some(existing) =>
        // The copy is written under the existing document's _id, so it replaces that document in
        // place.
        if info.overwrite then replaceWorkflow(existing[BsonString]("_id"), doc)
        else Task.now(Left(Error(s"Can't overwrite existing workflow $name")))
      case _ =>
        addWorkflow(doc)

  def addWorkflow(doc: ETLRecord): TELM[String] =
    // The copy gets a fresh random UUID as _id, and an insert failure is recovered into a Left
    // instead of failing the stream.
    val uuid = UUID.randomUUID.toString

    workflowDB.insertOneT(doc.updated("_id" -> uuid)).as(
      Right(uuid)).onErrorRecover {
      case ex => Left(ErrorEx(s"Error writing workgroup $ex", ex))
    }

  def replaceWorkflow(uuid: BsonString, doc: ETLRecord): TELM[String] =
    val bson = Filters.eq("_id", uuid)

    workflowDB.replaceOneT(bson, doc.updated("_id" -> uuid)).as(
      Right(uuid.getValue)).onErrorRecover {
      case ex => Left(ErrorEx(s"Error writing workgroup $ex", ex))
    }
