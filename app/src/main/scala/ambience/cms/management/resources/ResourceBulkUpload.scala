/*
 * Unpacks an uploaded zip of resources into a temporary directory and stores each file in it under
 * a category and filename taken from its place in the tree. Extractor lazily writes the bytes to a
 * temp file, unzips them and picks the root folder; extract then reads an optional top-level
 * metadata JSON, checks the depth and pairs files with metadata entries. apply turns each
 * resulting Info into an upload task and deletes the temp files once all tasks end, or at once if
 * extraction fails. Extraction problems give one Left; each upload failure becomes an error Result
 * instead.
 */
package ambience.cms.management.resources

import ambience.cms.management.resources.ResourceBulkDownload.ElxResourceMetaJSON
import ambience.cms.management.resources.ResourcesRouteBuilder.{BulkUploadInfo, UploadInfo}
import ambience.module.UserDB.User
import better.files.File
import com.alvator.arch.MimeInfo.mimeType
import com.alvator.arch.{FullDataBytes, LoggingHelper2, MimeInfo, MimeType, Path}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode
import monix.eval.Task

import java.nio.charset.Charset
import scala.jdk.CollectionConverters._

object ResourceBulkUpload extends LoggingHelper2 {

  /**
   * Outcome of one file's upload; msg holds the store's error text, or "FileExists", and is empty
   * on success.
   */
  final case class Result(category: String, name: String, error: Boolean, msg: String)

  val ElxMetaJSON = ElxResourceMetaJSON

  final case class Info(
                   file: File,
                   store: String,
                   category: String,
                   filename: String,
                   depth: Int,
                   meta: Option[ResourceBulkDownload.Info] = None
                 ) {
    /**
     * The metadata name and description win over the zip's filename and an empty description.
     */
    def getName: String        = meta.map(_.name).getOrElse(filename)
    def getDescription: String = meta.map(_.description).getOrElse("")
  }

  def apply(
             user: User,
             docManager: ResourcesManager,
             info: BulkUploadInfo
           ): Task[Either[String, List[Result]]] = {
    val builder = new Extractor(info)
    builder.extract() match {
      case Left(value) =>
        builder.cleanup()
        Task.now(Left(value))
      case Right(list) =>
        list.foreach(s => log.info(s"${s.getName} store:${s.store}"))
        val tasks = list.map(doUpload(user, docManager, info.overwrite, _))
        // The guarantee runs cleanup after the sequenced uploads finish, fail or are cancelled, so
        // the files are still there while their bytes are read.
        Task.sequence(tasks).map(Right(_)).guarantee(Task.eval(builder.cleanup()))
    }
  }

  class Extractor(info: BulkUploadInfo) {

    lazy val file: File = {
      val f = File.newTemporaryFile(suffix = info.filename)
      f.writeByteArray(info.bytes.bytes)
      f
    }

    private lazy val unzipped: File = unzipWithinTarget(file)

    lazy val dest: File = calculateRealDest(unzipped)

    /**
     * Reading the lazy vals here creates them if extract never ran. Both paths in apply call this
     * only after extract.
     */
    private[ResourceBulkUpload] def cleanup(): Unit = {
      file.delete(swallowIOExceptions = true)
      unzipped.delete(swallowIOExceptions = true)
    }

    private def unzipWithinTarget(zip: File): File = {
      val target = File.newTemporaryDirectory()
      val base   = target.path.normalize()
      // Entries whose normalized path would resolve outside the target directory are not written.
      zip.unzipTo(target, entry => base.resolve(entry.getName).normalize().startsWith(base))
    }

    lazy val basePath: java.nio.file.Path = dest.path

    /**
     * Every regular, non-hidden file below dest, at any depth; getFileListInfo then works out each
     * one's depth.
     */
    lazy val files: List[File] = dest.list(f => !f.isDirectory && !f.isHidden).toList

    def extract(): Either[String, List[Info]] = {
      val list = getFileListInfo(info.store, files)
      for {
        metaList <- getMetaJSON(list)
        _        <- validate(list)
        // The metadata is parsed before the depth check, so a broken metadata file is reported
        // even when the tree is also too deep.
        res      <- zipMeta(list, metaList)
      } yield res
    }

    def zipMeta(
      list: List[Info],
      metaListOpt: Option[List[ResourceBulkDownload.Info]]
    ): Either[String, List[Info]] =
      // With metadata, only the files it lists are uploaded, and every entry must match a file by
      // category and name, or the whole batch fails.
      metaListOpt match {
        case Some(metaList) =>
          val res = metaList.flatMap(
            mi =>
              list.find(i => nameWithExt(mi) == i.filename && mi.category == i.category).map(i => i.copy(meta = Some(mi)))
          )
          if (res.size == metaList.size) Right(res)
          else {
            log.warn("InvalidMetaContentMapping")
            Left("InvalidMetaContentMapping")
          }
        case None => Right(list)
      }

    def nameWithExt(info: ResourceBulkDownload.Info): String =
      // A name with no extension gets one from its content type. Entry "logo" with an image
      // content type is matched against "logo." plus the extension MimeInfo gives for that type.
      Path(info.name).extension match {
        case Some(_) => info.name
        case None    => s"${info.name}.${MimeInfo.extension(MimeType(info.contentType))}"
      }

    def getFileListInfo(store: String, files: List[File]): List[Info] = {
      log.info("Building file info list with store:" + store)
      files.flatMap { f =>
        // The path is split into its parts relative to the chosen root. "images/a.png" gives
        // category "images", filename "a.png" and depth 2. A top-level "a.png" gets an empty
        // category and depth 1.
        val pList = basePath.relativize(f.path).iterator().asScala.toList
        pList match {
          case Nil         => None
          case path :: Nil => Some(Info(f, store, "", path.toString, pList.size))
          case c :: n1 :: _ =>
            Some(Info(f, store, c.toString, n1.toString, pList.size))
        }
      }
    }

    //Skip MACOSX and other hidden files
    def calculateRealDest(initDest: File): File = {
      // Takes the direct children of initDest, leaving out initDest itself, hidden entries and a
      // "__MACOSX" directory.
      val roots = initDest
        .list(f =>
          !f.isSameFileAs(initDest) && !f.isHidden && (!f.isDirectory || f.name != "__MACOSX"),
          1
        )
        .toList

      if (roots.length == 1) {
        roots.headOption match {
          // When the only remaining child is a non-empty directory, that directory becomes the
          // root, so a zip of one wrapping folder loads like a flat one.
          case Some(file) if file.isDirectory && file.nonEmpty =>
            initDest
              .list(f => !f.isHidden && f.isDirectory && f.name == file.name)
              .toList
              .headOption
              .getOrElse(initDest)
          case _ => initDest
        }
      } else {
        initDest
      }
    }

    def validate(list: List[Info]): Either[String, Unit] =
      // A file such as "a/b/c.png" has depth 3 and rejects the whole upload.
      if (!list.forall(_.depth <= 2)) {
        log.warn(
          "" + ElxMetaJSON + " structure invalid. Directory levels > 2 deep"
        )
        Left("InvalidZipStructure")
      } else Right(())

    def getMetaJSON(infoList: List[Info]): Either[String, Option[List[ResourceBulkDownload.Info]]] =
      (infoList
        .find(i => i.depth == 1 && i.filename == ElxMetaJSON)
        .map(_.file) map { file =>
        decode[List[ResourceBulkDownload.Info]](file.contentAsString(Charset.forName("UTF-8"))) match {
          case Left(err) =>
            log.warn("" + ElxMetaJSON + " structure invalid: " + err)
            Left("InvalidMetaStructure")
          case Right(list) => Right(Some(list))
        }
      }).getOrElse(Right(None))
  }

  def doUpload(user: User, docManager: ResourcesManager, overwrite: Boolean, info: Info): Task[Result] = {
    val uInfo = UploadInfo(info.getName, info.getDescription,
      info.category, info.store, overwrite, FullDataBytes(info.file.byteArray),
      info.file.size, info.filename, mimeType(Path(info.filename)).toString())

    // Overwrite deletes the existing entry first and stores only if the delete succeeds. Otherwise
    // the store only goes ahead when the name check answers exactly "Ok", and any other answer
    // gives "FileExists".
    if (overwrite) {
      ResourceBinaryStore.delete(user, docManager, overwrite, info.store, info.category, info.filename).flatMap {
        case Left(lm) => Task.now(Result(info.category, info.filename, error = true, lm.msg))
        case Right(_) =>
          doStore(overwrite, true, user, docManager, uInfo)
      }
    } else {
      docManager.validateStoreCategoryName(
        user,
        Json.obj(
          "store" -> Json.fromString(info.store),
          "category" -> Json.fromString(info.category),
          "name" -> Json.fromString(info.filename)
        )) flatMap {
        res => doStore(overwrite, res == "Ok", user, docManager, uInfo)
      }
    }
  }

  def doStore(overwrite: Boolean, canUpload: Boolean, user: User, manager: ResourcesManager, info: UploadInfo): Task[Result] =
    if (canUpload)
      ResourceBinaryStore.write(user, manager, info) map {
        case Left(lm) => Result(info.category, info.filename, error = true, lm.msg)
        case Right(_) => Result(info.category, info.filename, error = false, "")
      } else Task.now(Result(info.category, info.filename, error = true, "FileExists"))
}
