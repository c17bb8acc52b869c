/*
 * Imports an uploaded workgroup JSON export. The bytes are parsed and checked against the
 * workgroup upload structure, and the artifactLists and roles are stripped. The rest is handed to
 * a SafeUploadHandler, and the stored workgroup is then looked up by name to learn its id. Each
 * artifact list then goes to its supplier, with the new id added to the artifacts' workgroups when
 * it differs from the exported id. Per-artifact log messages come back as one JSON response. Each
 * step in the for-comprehension runs after the one before it, so the name lookup follows the
 * handler's upload.
 */
package ambience.workgroups

import ambience.api.WorkgroupsAPI
import ambience.framework.SafeUploadHandler
import ambience.framework.SafeUploadHandler.ExtractedInfo
import ambience.module.UserDB.User
import com.alvator.codex.CodexFilter
import com.alvator.coredata.JsonProcessor._
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.Json
import com.alvator.arch.DataBytes.UTF_8
import com.alvator.arch.Elixir.get
import com.alvator.arch.LogMessage
import com.alvator.arch.LogMessage.{None => _, _}
import com.alvator.codex.CodexCollection
import com.alvator.gravity.Gravity.BadRequestResponseT
import com.alvator.gravity.GravityResponse
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

@SuppressWarnings(Array(
  "org.wartremover.warts.NonUnitStatements",
  "org.wartremover.warts.Equals"
))
object LegacyJsonUpload {
  final case class WorkgroupUnaugmented(
    name: String,
    _id: String
  )

  final case class ArtifactName(
    name: String
  )

  final case class LogWithArtifactName(
    log: LogMessage,
    artifactName: ArtifactName
  )

  // Strips the artifactLists and roles elements from the uploaded workgroup json
  val UnAugmenter: Json => Json = run(List(
    Remove(JsonPath("artifactLists")),
    Remove(JsonPath("roles"))
  ))

  /**
   * Lazy, so the module lookup waits until the first upload. It is shared with the handler built
   * in buildSafeUploadHandler.
   */
  lazy val cltnT: Task[CodexCollection] = get[WorkgroupsModule].workgroupsManager.cltnT

  /**
   * Left holds a ready-made bad-request response. Right holds the artifact lists, which are read
   * before UnAugmenter removes them.
   */
  def isValidContent(json: Json): Either[Task[GravityResponse], List[ArtifactList]] =
    json
      .as[WorkgroupsUploadStructure]
      .left.map(_ => BadRequestResponseT("Did not recognise upload as a Workgroup"))
      .map(_.artifactLists)

  def apply(
    user: User,
    bytes: Array[Byte],
    optName: Option[String],
    overwrite: Boolean
  ): Task[GravityResponse] =
    // The bytes are read as UTF-8. A parse failure becomes a bad request carrying the parser's
    // message.
    io.circe.parser.parse(new String(bytes, UTF_8)) match {
      case Left(err) => BadRequestResponseT(s"Error parsing ${err.message}")
      case Right(incomingJson) => handleUpload(user, incomingJson, optName, overwrite)
    }

  def handleUpload(
    user: User,
    json: Json,
    optName: Option[String],
    overwrite: Boolean
  ): Task[GravityResponse] =
    isValidContent(json) match {
      // Validation uses the full JSON, because the stripped copy no longer has artifactLists.
      case Right(artifactLists) => upload(user, UnAugmenter(json), artifactLists, optName, overwrite)
      case Left(msg) => msg
    }

  def upload(
    user: User,
    json: Json,
    artifactLists: List[ArtifactList],
    optName: Option[String],
    overwrite: Boolean
  ): Task[GravityResponse] =
    for {
      cltn <- cltnT
      _ <- buildSafeUploadHandler().handleUpload(user, json, optName, overwrite)
      // The lookup name is optName when it is non-empty, otherwise the JSON name, otherwise "".
      // For example, optName Some("") with JSON name "Ops" looks up "Ops".
      doc <- cltn.findO(CodexFilter.Eq("name", new BsonString(optName.filter(_.nonEmpty).orElse(json.as[WorkgroupUnaugmented].toOption.map(_.name)).getOrElse("")))).firstOptionL
      oldId <- Task(getOldId(json))
      newId <- Task(getNewId(doc))
      // One task is built per artifact list, and Task.sequence keeps the results in list order.
      log <- Task.sequence(artifactLists.map(al => uploadToSupplier(user, al, overwrite, newId, oldId))) map logMessagesToGravity
    } yield log

  def uploadToSupplier(
    user: User,
    artifactList: ArtifactList,
    overwrite: Boolean,
    newId: String,
    oldId: String
  ): Task[SupplierLogMessages] =
    WorkgroupsAPI.getArtifactSupplier(artifactList.supplierId) match {
      case Some(supplier) =>
        // deepMerge lays the addNewId result over the artifact. Only the workgroups field can
        // change, and every other field is kept.
        val ret = for {
          artifact <- artifactList.artifacts
        } yield supplier.upload(user, artifact deepMerge addNewId(artifact, newId, oldId), overwrite) map (logMessage =>
          augmentLogmessage(logMessage, artifact))
        Task.sequence(ret) map (m =>
          SupplierLogMessages(supplier.label, m map (a => logMatch(a.log, a.artifactName.name))))
      // An unknown supplier id yields one error entry with artifact name "N/A", labelled with the
      // id rather than a supplier label.
      case None => Task(SupplierLogMessages(
        artifactList.supplierId,
        List(SupplierLogMessage(error = true, s"Unable to find supplier: ${artifactList.supplierId}", "N/A"))))
    }

  def getOldId(
    json: Json
  ): String =
    json.as[WorkgroupUnaugmented] match {
      case Left(_) => ""
      case Right(value) => value._id
    }

  def getNewId(
    optDoc: Option[Document]
  ): String =
    (for {
      doc <- optDoc
      bson <- doc.get[BsonString]("_id")
    } yield bson.getValue) getOrElse ""

  def addNewId(
    json: Json,
    newId: String,
    oldId: String
  ): Json =
    // With oldId "a", newId "b" and workgroups ["x"], this gives {"workgroups":["b","x"]}. Equal
    // ids, or a missing or non-string-list field, return the JSON unchanged, so the later merge
    // changes nothing.
    if (oldId != newId) {
      json.hcursor.downField("workgroups").as[List[String]] match {
        case Left(_) => json
        case Right(workgroups) => Json.obj("workgroups" -> (newId :: workgroups).asJson)
      }
    } else {
      json
    }

  def augmentLogmessage(
    logMessage: LogMessage,
    json: Json
  ): LogWithArtifactName =
    json.as[ArtifactName] match {
      // An artifact with no decodable name is logged under "".
      case Left(_) => LogWithArtifactName(logMessage, ArtifactName(""))
      case Right(name) => LogWithArtifactName(logMessage, name)
    }

  def logMessagesToGravity(
    logMessages: List[SupplierLogMessages]
  ): GravityResponse =
    GravityResponse.json(logMessages.asJson)

  def logMatch(
    logMessage: LogMessage,
    artifactName: String
  ): SupplierLogMessage =
    logMessage match {
      case Error(msg) => SupplierLogMessage(error = true, msg, artifactName)
      // Warnings are reported with the error flag set, the same as errors.
      case Warn(msg) => SupplierLogMessage(error = true, msg, artifactName)
      case ErrorEx(msg, _) => SupplierLogMessage(error = true, msg, artifactName)
      case LogMessageList(list) =>
        // A nested list is folded from an empty message for this artifact. Each inner message is
        // combined with the message type's + operator, recursing through deeper lists.
        list.foldLeft(SupplierLogMessage(artifactName = artifactName))((acc, m) => acc + logMatch(m, artifactName))
      case m => SupplierLogMessage(error = false, m.msg, artifactName)
    }

  def buildSafeUploadHandler(): SafeUploadHandler =
    new SafeUploadHandler {
      override def cltnT: Task[CodexCollection] = LegacyJsonUpload.cltnT

      // Only name and _id are decoded here. The _id is passed as a BSON string with the name.
      override def isValidContent(json: Json): Either[Task[SafeUploadHandler.Result], ExtractedInfo] =
        json
          .as[WorkgroupUnaugmented]
          .left.map(decodingFailed("workgroups"))
          .map(dus => ExtractedInfo(new BsonString(dus._id), dus.name))
    }

}
