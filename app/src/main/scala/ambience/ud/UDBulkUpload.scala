/*
 * Unpacks an uploaded zip archive into a temporary directory, turns each regular file in it into
 * an upload entry and stores the entries one after another for a user. Extractor lazily writes the
 * bytes to a temporary file, unzips them, picks the real root and takes the category from the
 * first path segment and the file name from the second. An optional metadata JSON file at the root
 * supplies names, descriptions and roles, and every entry in it must match a file. apply runs
 * doUpload for each entry and deletes the temporary file and directory when it finishes.
 */
package ambience.ud

import java.nio.charset.Charset
import java.nio.file.{Path => JPath}

import scala.jdk.CollectionConverters._

import ambience.module.UserDB.User
import ambience.ud.UDBulkDownload.{Info => UDInfo}
import ambience.ud.store.Store
import better.files.File
import com.alvator.arch._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode
import monix.eval.Task

object UDBulkUpload extends LoggingHelper2 {

  final case class Result(category: String, name: String, error: Boolean, msg: String)

  val ElxMetaJSON: String = UDBulkDownload.ElxMetaJSON

  final case class Info(
      file: File, category: String, filename: String, depth: Int, meta: Option[UDInfo] = None) {
    /**
     * Without metadata the stored name is the archive file name.
     */
    def getName: String = meta.map(_.name).getOrElse(filename)
    def getDescription: String = meta.map(_.description).getOrElse("")
    def getRoles: List[String] = meta.map(_.roles).getOrElse(Nil)
  }

  def apply(user: User, docManager: UploadManager,
            info: UploadModule.BulkUploadInfo): Task[Either[String, List[Result]]] = {
    // Lazy, so a Store is built only when at least one entry reaches doUpload; a Left from
    // extraction or an empty list never creates one.
    lazy val store = Store()
    val builder = new Extractor(info)
    (builder.extract() match {
      case Left(value) => Task.now(Left(value))
      case Right(list) =>
        val tasks = list.map(i => doUpload(user, store, docManager, info.overwrite, i))
        Task.sequence(tasks).map(list => Right(list))
    }).guarantee(Task {
      builder.file.delete(swallowIOExceptions = true)
      builder.target.delete(swallowIOExceptions = true)
      ()
    })
  }

  class Extractor(info: UploadModule.BulkUploadInfo) {
    lazy val file: File = {
      val f = File.newTemporaryFile("", info.filename)
      val bs = info.bytes.bytes
      f.writeByteArray(bs)
      f
    }

    lazy val target: File = File.newTemporaryDirectory()

    lazy val dest: File = {
      val root = target.path.toAbsolutePath.normalize
      // An entry such as "../a.txt" normalizes to a path outside root, so startsWith fails and it
      // is not extracted.
      calculateRealDest(
        file.unzipTo(target, entry => root.resolve(entry.getName).normalize.startsWith(root))
      )
    }

    lazy val basePath: JPath = dest.path

    /**
     * Directories and hidden files are left out, so only regular files become entries.
     */
    lazy val files: List[File] = dest.list(f => !f.isDirectory && !f.isHidden).toList

    /**
     * Metadata is decoded before the depth check, so a malformed metadata file is reported ahead
     * of a too-deep structure.
     */
    def extract(): Either[String, List[Info]] = {
      val list = getFileListInfo(files)
      getMetaJSON(list).flatMap(
        metaList => validate(list).flatMap(_ => zipMeta(list, metaList))
      )
    }

    def zipMeta(list: List[Info], metaListOpt: Option[List[UDInfo]]): Either[String, List[Info]] =
      metaListOpt match {
        case Some(metaList) =>
          // Each metadata entry takes the first file with the same category and name. When
          // metadata exists, files it does not list are dropped, and one unmatched metadata entry
          // fails the whole upload.
          val res = metaList.flatMap(mi =>
            list.find(i => nameWithExt(mi) == i.filename && mi.category == i.category)
              .map(i => i.copy(meta = Some(mi)))
          )
          if (res.size == metaList.size) Right(res)
          else {
            log.warn("InvalidMetaContentMapping")
            Left("InvalidMetaContentMapping")
          }
        case None => Right(list)
      }

    def nameWithExt(info: UDInfo): String = {
      Path(info.name).extension match {
        case Some(_) => info.name
        case None =>
          // A blank content type falls back to the default MIME type before the extension is
          // appended.
          val mt = if (info.contentType.trim.isEmpty) MimeTypes.DEFAULT
          else MimeType(info.contentType)
          info.name + "." + MimeInfo.extension(mt)
      }
    }

    def getFileListInfo(files: List[File]): List[Info] = {
      files.flatMap { f =>
        // "finance/q1.pdf" gives category "finance", filename "q1.pdf" and depth 2; a root file
        // "a.txt" gives category "" and depth 1.
        val pList = basePath.relativize(f.path).iterator.asScala.toList
        pList match {
          case Nil => None
          case path :: Nil =>
            Some(Info(f, "", path.toString, pList.size))
          case path :: next :: _ =>
            Some(Info(f, path.toString, next.toString, pList.size))
        }
      }
    }

    // If the archive holds a single top-level directory, use it as the root
    def calculateRealDest(initDest: File): File = {
      // Depth 1 lists only direct children; the directory itself and macOS resource folders are
      // skipped.
      val roots = initDest.list(
        f => !f.isSameFileAs(initDest) && !f.isHidden && !(f.isDirectory && f.name == "__MACOSX"), 1
      ).toList
      roots match {
        case file :: Nil if file.isDirectory && file.nonEmpty =>
          initDest.list(f => !f.isHidden && f.isDirectory && f.name == file.name)
            .toList.headOption.getOrElse(initDest)
        case _ => initDest
      }
    }

    def validate(list: List[Info]): Either[String, Unit] =
      if (list.forall(_.depth <= 2)) Right(())
      else {
        log.warn(s"$ElxMetaJSON structure invalid. Directory levels > 2 deep")
        Left("InvalidZipStructure")
      }

    def getMetaJSON(infoList: List[Info]): Either[String, Option[List[UDInfo]]] =
      // Only a metadata file at the root counts; without one the result is Right(None) and every
      // file is uploaded without metadata.
      infoList.find(i => i.depth == 1 && i.filename == ElxMetaJSON).map(_.file).map(file =>
        decode[List[UDInfo]](file.contentAsString(Charset.forName("UTF-8"))) match {
          case Left(err) =>
            log.warn(s"$ElxMetaJSON structure invalid: $err")
            Left("InvalidMetaStructure")
          case Right(list) => Right(Some(list))
        }
      ) match {
        case Some(either) => either
        case None => Right(None)
      }
  }

  def doUpload(user: User, store: Store, docManager: UploadManager, overwrite: Boolean, info: Info): Task[Result] = {
    val uInfo = UploadModule.UploadInfo(
      info.getName, info.getDescription, info.category, info.getRoles, overwrite,
      info.file.size, FullDataBytes(info.file.byteArray), info.filename,
      Some(MimeInfo.mimeType(Path(info.filename)).toString)
    )

    if (overwrite)
      // With overwrite, the existing document is deleted first, and a failed delete becomes an
      // error Result without storing.
      store.delete(user, docManager, overwrite, info.category, info.getName).flatMap {
        case Left(lm) => Task.now(Result(info.category, info.filename, error = true, lm.msg))
        case Right(_) => doStore(overwrite, canUpload = true, user, docManager, store, uInfo)
      }
    else
      docManager.validateCategoryAndName(
        user, Json.obj(
          "category" -> Json.fromString(info.category), "name" -> Json.fromString(info.getName)
        )
      ).flatMap(res => doStore(overwrite, res == "Ok", user, docManager, store, uInfo))
  }

  def doStore(overwrite: Boolean, canUpload: Boolean, user: User, manager: UDManager, store: Store,
              info: UploadModule.UploadInfo): Task[Result] = {
    if (canUpload)
      // Store failures become per-entry error Results, so one bad file does not fail the other
      // uploads.
      store.write(user, manager, info).map {
        case Left(lm) => Result(info.category, info.filename, error = true, lm.msg)
        case Right(_) => Result(info.category, info.filename, error = false, "")
      }
    else
      Task.now(Result(info.category, info.filename, error = true, "FileExists"))
  }
}
