/*
 * Packs a workgroup and its artifacts into an in-memory zip for download. The first overload looks
 * up the workgroup under the user's access filter, then hands it to the second overload. The
 * second overload writes the workgroup JSON as the first entry, then has each supplier add its
 * artifacts. All of them write into one shared ZipOutputStream, which is closed only after every
 * supplier task has finished.
 */
package ambience
package workgroups

//==============================================================================
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.{ZipEntry, ZipOutputStream}

import monix.eval.Task

import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.{LogMessage, LoggingHelper2}
import com.alvator.codex.CodexFilter

import api.WorkgroupsAPI.ArtifactSupplier
import arch._
import codex.{BulkDownload => BD, _}
import framework.UserRoleInfo2
import module.UserDB.User

//==============================================================================
object BuildDownload extends LoggingHelper2 {

  //============================================================================
  final case class Download(filename: String, bytes: Array[Byte])

  //============================================================================
  def apply(
    user: User, workgroupId: String, suppliers: List[ArtifactSupplier])
  : TELM[Download] =
    getWorkgroup(user, workgroupId).flatMap {
      case Some(wdoc) => apply(user, workgroupId, wdoc, suppliers)

      // A workgroup the user cannot access is also reported as not found, because the access
      // filter is part of the query.
      case None => Task.now(Left(LogMessage.Error("Workgroup not found")))
    }

  //============================================================================
  def apply(
    user: User, workgroupId: String, wdoc: Document,
    suppliers: List[ArtifactSupplier])
  : TELM[Download] = {
    log.info(s"Building download of $workgroupId for ${user.name}")

    val baos = new ByteArrayOutputStream
    // The whole archive is buffered in memory and returned as one byte array.
    val zos = new ZipOutputStream(baos)

    // The workgroup entry is written straight away, before any supplier task runs.
    val name = addWorkgroup(zos, wdoc)

    // Each supplier writes its artifacts into the zip as they are loaded
    val all = suppliers.map { supplier =>
      supplier.artifactsWithWorkgroup(user, workgroupId)
        .toListL
        .map { artifacts =>
          log.info(
            s"Found ${artifacts.size} artifacts from ${supplier.label}")

          artifacts.foreach { a =>
            // Artifacts whose name cannot be read are skipped silently.
            supplier.nameLens.getOption(a).map { filename =>
              val ze = new ZipEntry(filename + supplier.fileExtension)

              zos.putNextEntry(ze)
              // The artifact is pretty-printed with two-space indentation.
              zos.write(a.spaces2.getBytes(UTF_8))
              zos.closeEntry
            }
          }
        }
    }

    // Task.sequence runs the supplier tasks one after another, so their entries never interleave
    // in the shared stream. Closing afterwards writes the zip's central directory, and reading
    // baos before that gives an incomplete archive.
    Task.sequence(all).map { _ =>
      zos.close

      val bytes = baos.toByteArray

      // A workgroup named Alpha is downloaded as Alpha.zip.
      Right(Download(name + ".zip", bytes))
    }
  }

  //============================================================================
  def getWorkgroup(user: User, workgroupId: String): Task[Option[Document]] =
    URFilter.accessFilterT(user).flatMap { userAccess =>
      // The loaded value is ignored; this step only ensures loading happens before the query.
      UserRoleInfo2.load.flatMap { _ =>
        val withId = CodexFilter.Eq("_id", BsonString(workgroupId))
        // Documents without a name field are excluded.
        val hasName = CodexFilter.Exists("name")

        Collections.workgroups.flatMap {
          _.findO(CodexFilter.And(userAccess, withId, hasName)).firstOptionL
        }
      }
    }

  //============================================================================
  def addWorkgroup(zos: ZipOutputStream, doc: Document): String = {
    // If name is missing or not a string, the file becomes unknown.workgroup.json.
    val name = doc.get[BsonString]("name").map(_.getValue).getOrElse("unknown")
    val filename = name + ".workgroup.json"
    val ze = new ZipEntry(filename)

    zos.putNextEntry(ze)

    val bytes = doc.toJson(BD.RelaxedJsonSettings).getBytes(UTF_8)

    zos.write(bytes)
    zos.closeEntry

    name
  }
}

//==============================================================================
//==EOF==========================================================================
