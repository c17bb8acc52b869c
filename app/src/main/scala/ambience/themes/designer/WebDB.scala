/*
 * Stores and retrieves theme designer file records in the "Web" collection of the shared CodexDB,
 * each operation as a Monix Task. Every method first runs the lazily held collection task, then
 * issues one query or write. Matching documents are turned into Collection records through
 * Collection.apply, and any that cannot be built are dropped. Delete and undelete apply DBUtil's
 * actions to the "path" key, while resetAll removes documents with deleteMany. Most writes log a
 * failure and return it as a Left message; batchInsert and the first two lookups let errors fail
 * the Task, and load also fills ThemeCache.
 */
package ambience.themes.designer

import scala.language.`3.0-migration`
import scala.language.postfixOps
import ambience.module.UserDB.User
import ambience.theme.{FileId, FilePath, ThemeId}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.codex._
import monix.eval.Task
import org.bson.BsonString
import org.mongodb.scala.bson.collection.immutable.Document
import org.mongodb.scala.bson.{BsonBinary, BsonDateTime}

object WebDB extends LoggingHelper2 {
  import ambience.themes.designer.FileInfo.Collection

  lazy val codexDB: CodexDB = Elixir.get
  /**
   * Every method sequences this Task first, so each call's Task includes obtaining the collection
   * before its query runs.
   */
  lazy val webCltnT: Task[CodexCollection] = codexDB.getCodexCollection("Web")

  val UniqueKey: String = "path"
  /**
   * Filters that include this match only documents where the "path" field is present, the same key
   * handed to deleteAction and undeleteAction below.
   */
  val exists: CodexFilter.Exists = CodexFilter.Exists(UniqueKey)

  /**
   * Unlike colFiles, this adds no exists filter and no error handling, so documents without "path"
   * are included and a query failure fails the Task.
   */
  def getColFileInfoByThemeId(id: ThemeId): Task[List[Collection]] = for {
    webCltn <- webCltnT
    list <- webCltn.findO(DBUtil.withThemeThemeId(id)).toListL
    res = list.flatMap(Collection.apply)
  } yield res

  def getThemeIdFromFileId(id: FileId): Task[Option[ThemeId]] = for {
    webCltn <- webCltnT
    // The result is None when no document matches or when the document has no themeId field.
    res <- webCltn.findOneO(DBUtil.withFileId(id)) map { doc =>
      doc.get[BsonString]("themeId") map (v => ThemeId(v.getValue))
    } firstOrElseL None
  } yield res

  def colFileInfo(id: FileId): Task[Option[Collection]] = for {
    webCltn <- webCltnT
    // Query errors become an empty stream, so a failure, an unbuildable document and no match all
    // yield None.
    res <- webCltn.findOneO(DBUtil.withFileId(id)) map Collection.apply onErrorHandleWith (ex => monix.reactive.Observable.empty) firstOrElseL None
  } yield res

  def colFiles(themeId: ThemeId, filter: CodexFilter = CodexFilter.All): Task[List[Collection]] = for {
    webCltn <- webCltnT
    // The caller's filter is ANDed with the theme and exists filters; documents Collection cannot
    // build are skipped.
    res <- webCltn.findO(CodexFilter.And(DBUtil.withThemeThemeId(themeId), exists, filter)) flatMap { doc ⇒ Collection(doc) match {
      case None ⇒ monix.reactive.Observable.empty
      case Some(cfi) ⇒ monix.reactive.Observable(cfi)
    }
    } onErrorHandleWith { ex ⇒
      log.error(s"Error loading from Web Collection: $ex", ex)
      monix.reactive.Observable.empty
    } toListL
  } yield res

  def load(themeId: ThemeId): Task[Either[String, Unit]] = for {
    webCltn <- webCltnT
    // Each buildable document is put into ThemeCache as the stream is consumed, and each emits
    // Right.
    res <- webCltn.findO(CodexFilter.And(DBUtil.withThemeThemeId(themeId), exists)) map { doc ⇒
      Collection(doc).foreach(ThemeCache.put)
      Right(())
    } onErrorHandle { ex ⇒
      log.error(s"Error loading cache: $ex", ex)
      Left("Error loading cache")
    } lastOrElseL Right(())
  } yield res

  def add(user: User, themeId: ThemeId, path: FilePath, bytes: Array[Byte],
          inWebFolder: Boolean, updated: Option[Long]): Task[Either[String, FileId]] = {
    // The id is generated before the insert so the same value can be returned on success.
    val id = DBUtil.newId()
    for {
      webCltn <- webCltnT
      res <- webCltn.insertOneT(DBUtil.toDoc(themeId, id, path, bytes, inWebFolder, updated))
        .map(_ => Right(id))
        .onErrorHandle { ex =>
          log.error(s"Error inserting $path: $ex", ex)
          Left(s"Error inserting $path")
        }
    } yield res
  }

  def update(user: User, id: FileId, bytes: Array[Byte]): Task[Either[String, Unit]] = {
    val ts = DBUtil.now()
    // Both fields change in one update, so new bytes always carry the timestamp taken above.
    val updates = CodexUpdate.Combine(
      CodexUpdate.Set("bytes", BsonBinary(bytes)),
      CodexUpdate.Set("updated", BsonDateTime(ts))
    )

    for {
      webCltn <- webCltnT
      res <- webCltn.updateOneT(DBUtil.withFileId(id), updates)
        .map(_ => Right(()))
        .onErrorHandle { ex =>
          log.error(s"Error updating $id: $ex", ex)
          Left(s"Error updating $id")
        }
    } yield res
  }

  def resetByIds(ids: Set[FileId]): Task[Either[String, Unit]] = {
    for {
      webCltn <- webCltnT
      // Succeeds however many ids matched, including none.
      res <- webCltn.updateManyT(DBUtil.withFileIds(ids), DBUtil.deleteAction(UniqueKey))
        .map(_ => Right(()))
        .onErrorHandle { ex: Throwable =>
          log.error(s"Error resetting by ids: $ex", ex)
          Left("Error resetting by ids")
        }
    } yield res
  }

  def unreset(user: User, themeId: ThemeId, id: FileId): Task[Either[String, Collection]] =
    for {
      webCltn <- webCltnT
      res <- webCltn.findOneAndUpdateT(DBUtil.withFileId(id), DBUtil.undeleteAction(UniqueKey))
        .map { optDoc: Option[Document] =>
          // A missing document and one Collection cannot build both become Left.
          optDoc.flatMap(Collection.apply) match {
            case None ⇒ Left(s"unreset document not found in collection $id")
            case Some(cfi) ⇒ Right(cfi)
          }
        }
        .onErrorHandle { ex ⇒
          log.error(s"Error undeleting $id: $ex", ex)
          Left(s"Error deleting $id")
        }
    } yield res

  def resetAll(user: User, themeId: ThemeId): Task[Either[String, Unit]]= for {
    webCltn <- webCltnT
    // Unlike deleteAll, this removes the theme's documents rather than applying deleteAction.
    res <- webCltn.deleteManyT(DBUtil.withThemeThemeId(themeId))
      .map(_ => Right(()))
      .onErrorHandle { ex =>
        log.error(s"Error resetting all: $ex", ex)
        Left("Error resetting all")
      }
  } yield res

  def deleteByPath(user: User, themeId: ThemeId, path: FilePath): Task[Either[String, Collection]] ={
    // The exists filter means only a document that still has "path" can match, and at most one is
    // changed.
    val filters = CodexFilter.And(DBUtil.withThemeThemeId(themeId), exists, DBUtil.withPath(path))
    for {
      webCltn <- webCltnT
      res ← webCltn.findOneAndUpdateT(filters, DBUtil.deleteAction(UniqueKey))
        .map {
          case None ⇒ Left(s"No document found with path: $path")
          case Some(doc) ⇒
            Collection(doc) match {
              case Some(cfi) => Right(cfi)
              // The update has already been applied when this Left is returned.
              case None => Left(s"buildColFileInfo error: $path")
            }
        }
        .onErrorHandle { ex ⇒
          log.error(s"Error deleting $path: $ex", ex)
          Left(s"Error deleting $path")
        }
    } yield res
  }

  def deleteById(user: User, id: FileId): Task[Either[String, Unit]] = {
    for {
      webCltn <- webCltnT
      res ← webCltn.findOneAndUpdateT(DBUtil.withFileId(id), DBUtil.deleteAction(UniqueKey))
        .map {
          case None ⇒ Left(s"No document found with id: $id")
          // Only whether a document matched is checked; its content is ignored.
          case Some(doc) ⇒ Right(())
        }
        .onErrorHandle { ex ⇒
          log.error(s"Error deleting $id: $ex", ex)
          Left(s"Error deleting $id")
        }
    } yield res
  }

  def undeleteById(user: User, id: FileId): Task[Either[String, Unit]] = {
    for {
      webCltn <- webCltnT
      res ← webCltn.findOneAndUpdateT(DBUtil.withFileId(id), DBUtil.undeleteAction(UniqueKey))
        .map {
          case Some(doc) ⇒ Right(())
          case None ⇒ Left("undeleteById Document not found")
        }
        .onErrorHandle { ex ⇒
          log.error(s"Error undeleting $id: $ex", ex)
          Left(s"Error deleting $id")
        }
    } yield res
  }

  def deleteAll(user: User, themeId: ThemeId): Task[Either[String, Unit]] = for {
    webCltn <- webCltnT
    // Right is returned even if no document for the theme matched.
    res <- webCltn.updateManyT(DBUtil.withThemeThemeId(themeId), DBUtil.deleteAction(UniqueKey))
      .map(_ => Right(()))
      .onErrorHandle { ex ⇒
        log.error(s"Error deleting all for $themeId: $ex", ex)
        Left(s"Error deleting all for $themeId")
      }
  } yield res

  def undeleteAll(user: User, themeId: ThemeId): Task[Either[String, Unit]] =
    for {
      webCltn <- webCltnT
      res <- webCltn.updateManyT(DBUtil.withThemeThemeId(themeId), DBUtil.undeleteAction(UniqueKey))
        .map(_ => Right(()))
        .onErrorHandle { ex ⇒
          log.error(s"Error undeleting all for $themeId: $ex", ex)
          Left(s"Error undeleting all for $themeId")
        }
    } yield res

  /**
   * Errors are not handled here, so a failed insert fails the returned Task.
   */
  def batchInsert(batch: List[Document]): Task[Unit] = for {
    webCltn <- webCltnT
    _ <- webCltn.insertManyT(batch)
  } yield ()

}
