/*
 * Builds a ZIP download of selected page records. apply loads the records that pass the access
 * filter, are among the requested ids and have the name field; buildZip then groups them by group
 * id, merges same-named pages into one record, and writes each as indented relaxed JSON under a
 * temporary directory. With one named group the files are zipped flat; otherwise each group
 * becomes an inner zip inside the outer one. The response streams the outer zip, and the temporary
 * directory is deleted when that stream ends, fails or is cancelled, or at once if building
 * throws.
 */
package ambience.cms.management.pages

import java.nio.charset.StandardCharsets
import java.util.UUID

import ambience.cms.GroupName
import ambience.cms.management.groups.GroupsManager
import ambience.module.UserDB.User
import better.files.File
import com.alvator.api.AuditAPI
import com.alvator.api.AuditAPI.Success
import com.alvator.arch.{DataBytes, FileDataBytes, LoggingHelper2, MimeTypes, Path}
import com.alvator.codex.CodexFilter.{And, Exists, In}
import com.alvator.codex._
import com.alvator.gravity.Gravity.{Header, Headers}
import com.alvator.gravity.GravityResponse
import com.alvator.gravity.GravityResponse.ContentDisposition
import monix.eval.Task
import org.bson.BsonInt32
import org.bson.json.{JsonMode, JsonWriterSettings}
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonArray, BsonString, BsonValue}

object PageBulkDownload extends LoggingHelper2 {

  val RelaxedJsonSettings = JsonWriterSettings
    .builder()
    .indent(true)
    .outputMode(JsonMode.RELAXED)
    .build()

  final case class Result(action: AuditAPI.Action, response: GravityResponse)

  def apply(
    user: User,
    cltnT: Task[CodexCollection],
    groupsManager: GroupsManager,
    extension: String,
    accessFilter: CodexFilter,
    filename: String,
    ids: Set[BsonValue],
    nameField: String
  ): Task[Result] = {

    val filter = And(accessFilter, In("_id", ids), Exists(nameField))

    // The header filename comes from buildZipFilename, while the audit entry below uses the
    // trimmed raw filename plus ".zip", so the two can differ.
    val actualFilename = buildZipFilename(filename)
    val contentType = Header.ContentType(MimeTypes.ZIP.value)
    val contentDisposition = ContentDisposition.attachment(actualFilename)
    val headers = Headers(contentType, contentDisposition)

    for {
      cltn ← cltnT
      grpMap ← groupsManager.getGroupMap(user)
      records ← cltn.findO(filter).toListL
      zip <- Task.now(buildZip(grpMap, records, nameField, extension))
      action <- Task.now(Success.bulk(zip.names, "bulk-download", Some(filename.trim + ".zip")))
    } yield Result(action, GravityResponse(headers = headers, body = zip.bytes))
  }

  def buildZipFilename(filename: String): String = {
    Path(Path(filename).withoutExtension.name).withExtension(".zip").toRelativeString
  }

  final case class Intermediate(names: List[String], bytes: DataBytes)

  def buildZip(grpMap: Map[String, String], documents: List[Document], nameField: String, extension: String): Intermediate = {

    log.info(s"buildZip ${documents.size}")
    // Records without a string group fall under the key "". The flatMap drops any group id missing
    // from grpMap, and the filter drops groups whose display name is blank.
    val pagesByGroupMap =
      documents
        .groupBy(_.get[BsonString]("group").map(_.getValue()).getOrElse(""))
        .flatMap {
          case (grpId, docs) =>
            grpMap.get(grpId) map (n => GroupName(n) -> combineVersions(grpId, docs))
        }.toList
        .filter(_._1.value.trim.nonEmpty)

    pagesByGroupMap.foreach{
      case (key,  docs) =>
        log.info(s"buildZip name$key, ${docs.size}")
    }
    val builder = new Builder(nameField, extension)
     // One group goes to runSingle; zero or several go to run, and an empty list yields a zip of
     // the empty root folder with no names. If building throws, the temporary directory is removed
     // here because the stream guard below is not attached yet.
     val intermediate = try pagesByGroupMap match {
        case x :: Nil => builder.runSingle(x._2) //If only one group then no need to zip by groups
        case _ => builder.run(pagesByGroupMap)

      } catch { case e: Throwable => builder.dispose(); throw e }
    // The temporary directory is deleted once the response byte stream ends, errors or is cancelled.
    intermediate.copy(
      bytes = DataBytes {
        // guarantee runs dispose after the byte stream completes, errors or is cancelled, so the
        // zip file stays on disk while it is being sent.
        intermediate
          .bytes
          .observable
          .guarantee(Task(builder.dispose()))
      }
    )

  }

  /*
   * Combine pages with same name and different content version into one document with a pageVersions array.
   */
  def combineVersions(group: String, docs: List[Document]): List[Document] = {
    // Records without a string name share the key "" and are merged together.
    docs.groupBy(_.get[BsonString]("name").map(_.getValue()).getOrElse(""))
      .map {
        case (n, ds @ x :: Nil) => x
        case (n, ds) =>
          // Versions sort ascending by contentVersion; records lacking it sort first.
          val docs  = ds.sortBy(_.get[BsonInt32]("contentVersion"))
          // The merged record gets a fresh random _id on every call. exportDoc reads nameField
          // from it, and it carries only "name", so it is written only when nameField is "name".
          Document(
            "_id" -> BsonString(UUID.randomUUID().toString),
            "name" -> BsonString(n),
            "group" -> BsonString(group),
            "pageVersions" -> BsonArray.fromIterable(docs.map(_.toBsonDocument))
          )

      }.toList
  }

  class Builder(nameField: String, extension: String) {

    /**
     * Constructing a Builder creates its temporary directory at once; the owner must call dispose
     * to remove it.
     */
    val tmpDir = File.newTemporaryDirectory()
    val zipFile = tmpDir.createChild("bulk.zip", asDirectory = false)
    val outFolder = tmpDir.createChild("root", asDirectory = true)

    def runSingle(documents: List[Document]): Intermediate = {
      val fullNames = documents.flatMap {
        doc => exportDoc(outFolder, doc)
      }
      outFolder.zipTo(zipFile)
      Intermediate(fullNames, FileDataBytes(zipFile.toJava))
    }

    def run(pagesByGroupMap: List[(GroupName, List[Document])]): Intermediate = {
      val fullNames = pagesByGroupMap.flatMap {
        gp =>
          val grp = gp._1.value
          val groupZipFile = outFolder.createChild(s"${safe(grp)}.zip", asDirectory = false)
          val groupOutFolder = outFolder.createChild(safe(grp), asDirectory = true)
          // Names are prefixed with the group, so group "Sales", page "home", extension "json"
          // gives "Sales-home.json".
          val names = gp._2.flatMap(exportDoc(groupOutFolder, _)).map(grp + "-" + _)
          groupOutFolder.zipTo(groupZipFile)
          // Removing the unzipped folder leaves only the group zips for the outer zip.
          groupOutFolder.delete()
          names
      }
      outFolder.zipTo(zipFile)
      Intermediate(fullNames, FileDataBytes(zipFile.toJava))
    }

    def exportDoc(outFolder: File, doc: Document): Option[String] = {
      getName(nameField, doc) map {
        name =>
          val fullName = name + "." + extension
          // Because the file is opened for appending, two records whose safe names collide end up
          // in one file, and the name is returned for each.
          val file = (outFolder / safe(fullName)).createFileIfNotExists(true)
          file.appendText(doc.toJson(RelaxedJsonSettings))(StandardCharsets.UTF_8)
          fullName
      }
    }

    /**
     * Example: "a/b:c.json" becomes "a_b_c.json".
     */
    def safe(fullName: String): String = fullName.replace("\\", "_").replace("/", "_").replace(":", "_")

    def dispose(): Unit = {
      log.info(s"Deleting temporary directory ${tmpDir.path}")
      tmpDir.delete()
    }
  }

  /**
   * Gives None when the field is absent, and exportDoc then skips that record.
   */
  def getName(nameField: String, doc: Document): Option[String] = {
    doc.get[org.bson.BsonString](nameField).map(_.getValue())
  }

}
