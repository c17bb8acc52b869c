/*
 * Serves theme files to the web layer and edits a theme's stored files, keeping an in-memory cache
 * in step with the database. When the class is constructed, it subscribes to event-bus messages
 * and loads the cache for the active theme. Each edit method runs its database action, stamps the
 * theme's last modifier, then reloads the cache, which fires a "Themes/cacheReloaded" event so
 * that other listeners reload without firing again. Reads by id check ThemeCache first and fall
 * back to WebDB on a miss. File listings merge the theme's stored files over the files found on
 * disk for the web folder.
 */
package ambience.themes.designer

import ambience.api.ThemeAPI.{Bytes, NotChanged, NotFound, ThemeResponse, ThemeId => ApiThemeId}
import ambience.module.UserDB.User
import ambience.theme.{FileId, FilePath, ThemeId, ThemeName}
import ambience.themes.designer.DBUtil.buildHash
import ambience.themes.designer.DesignerUtil._
import ambience.themes.designer.FileHelper._
import ambience.themes.designer.FileInfo.{Collection, WebFolder}
import ambience.themes.designer.MinifyHelper.minify
import ambience.SystemScheduler
import com.alvator.arch.{DataBytes, Elixir, FullDataBytes, LoggingHelper2, Path}
import com.alvator.codex.CodexFilter
import com.alvator.webserver.I18N.Language
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson.collection.immutable.Document
import ambience.framework.EventBus

class ThemeAPI extends ambience.api.ThemeAPI with LoggingHelper2 {

  private implicit val scheduler: Scheduler = SystemScheduler.global
  
  // The subscription runs on Scheduler.global and stays open for the life of the stream. mapEval
  // handles messages one at a time, in order.
  EventBus.events
    .mapEval(msg => eventBusUpdate(msg.eventType, msg.doc))
    .completedL
    .runAsyncAndForget(Scheduler.global)
  
  // Passes fireEvent = false, so the startup load does not broadcast a reload to other listeners.
  loadCache(fireEvent = false).runAsyncAndForget

  /**
   * Read from config on first use. When it is false, findActiveTheme reports no theme, so
   * loadCache leaves the cache empty.
   */
  lazy val ThemeEnabled: Boolean = Elixir.get[Config].getBoolean("ambience.theme.enabled")
  lazy val evtBus: EventBus = Elixir.get[EventBus]
  
  def eventBusUpdate(eventType:String, doc:Document): Task[Unit] = {
    
    // Only cache-reload events are handled. The reload passes fireEvent = false, so receiving an
    // event never sends one, and listeners cannot trigger each other in a loop.
    if (eventType == "Themes/cacheReloaded") 
      for {
        _   <- Task{log.info(s"cacheReloaded event received")}
        _   <- loadCache(fireEvent = false).map {
          case Left(_) => log.error(s"Failed to reload cache eventBusUpdate eventType:$eventType")
          case Right(_)     => log.info(s"Cache reload cache eventType:$eventType")                                        
        }
      } yield()
    else
      Task.unit
  }
  
  /**
   * The cache is cleared before the active theme is looked up. On any Left, or when no theme is
   * active, the cache therefore stays empty until the next successful load. The event is fired
   * only after WebDB.load returns Right.
   */
  def loadCache(fireEvent: Boolean = true): Task[Either[String, Unit]] = {
    for {
      _ <- Task{ThemeCache.clear()}
      res <- findActiveTheme().flatMap {
        case Left(msg)           => Task.now(Left(msg))
        case Right(None)         => Task.now(Right(()))
        case Right(Some(themeId)) => WebDB.load(themeId).map {
          case Left(v)  => Left(v)
          case Right(_) => {
            if (fireEvent){
              log.info(s"Firing Cache reload event")
              evtBus.addEvent("Themes/cacheReloaded", Document())
            }
            Right(())

          }
          
        }
      }
    } yield res
  }

  /**
   * If the caller's etag set already holds the cached etag, the result is NotChanged. Otherwise
   * the minified bytes are served when present, else the raw bytes. Only the cache is consulted
   * here, never the database.
   */
  override def contentT(path: String, language: Language, etags: Set[String]): Task[ThemeResponse] = Task {
    ThemeCache.findColFileInfo(FilePath(path), language) match {
      case Some(colFileInfo) if etags.contains(colFileInfo.etag) =>
        NotChanged(colFileInfo.etag)

      case Some(colFileInfo) => 
        Bytes(DataBytes(colFileInfo.minifiedBytes.getOrElse(colFileInfo.bytes)), Some(colFileInfo.etag))

      case _ => NotFound
    }
  }

  def content(path: String, language: Language): Option[DataBytes] =
    ThemeCache.contentBytesPath(FilePath(path), language).map(FullDataBytes(_))

  def findThemeName(user: User, themeId: ThemeId): Task[Option[ThemeName]] =
    ThemeDB.findThemeName(user, themeId)

  /**
   * Each web-folder file is replaced by the stored file with the same path, keeping disk order,
   * and stored files with no matching path are appended after. Example: disk [a, b] and stored
   * [b', c] give [a, b', c]. A Left or false from themeExists gives the same not-found message.
   */
  def fileList(themeId: ThemeId): Task[Either[String, List[FileInfo]]] =
    ThemeDB.themeExists(themeId).flatMap {
      case Right(true) => colFiles(themeId).map {list =>
        val found = webFiles().map(
          wf => list.find(cf => wf.path == cf.path).getOrElse(wf))

        val foundPaths = found.map(f => f.path)
        val notFound = list.filter(cf => !foundPaths.contains(cf.path))

        Right(found ++ notFound)
      }
      case _ => Task.now(Left(s"No Theme found for id: $themeId"))
    }

  /**
    * Returns all the files which are part of the Theme WebApp
    */
  def webFiles(): List[FileInfo.WebFolder] =
    buildFilePathList()
      .map(path => {
        // The path from buildFilePathList is made relative and normalised so it can match the
        // stored paths that fileList compares against.
        val p = normalisePath(toRelativePath(path).toString)
        WebFolder(FilePath(p), getRoot(p), path)
      })

  def colFiles(themeId: ThemeId): Task[List[FileInfo.Collection]] = WebDB.colFiles(themeId)

  /**
   * Checks the cache first, then the database on a miss.
   */
  def fileInfo(id: FileId): Task[Option[FileInfo.Collection]] = ThemeCache.get(id) match {
    case Some(cf) => Task.now(Some(cf))
    case _        => colFileInfo(id)
  }

  def contentBytesId(id: FileId): Task[Option[Array[Byte]]] =
    ThemeCache.get(id) match {
      case Some(cf) => Task.now(Some(cf.bytes))
      case None     => colFileInfo(id).map(_.map(_.bytes))
    }

  def colFileInfo(id: FileId): Task[Option[FileInfo.Collection]] =
    WebDB.colFileInfo(id)

  def deleteById(user: User, id: FileId): Task[Either[String, Unit]] =
    doActionWithFileId(user, id, WebDB.deleteById(user, id))

  def undeleteById(user: User, id: FileId): Task[Either[String, Unit]] =
    doActionWithFileId(user, id, WebDB.undeleteById(user, id))

  /**
   * themeId is not used; a reset is a deletion by file id.
   */
  def reset(user: User, themeId: ThemeId, id: FileId): Task[Either[String,Unit]] = deleteById(user, id)

  def update(user: User, id: FileId, bytes: Array[Byte]): Task[Either[String, Unit]] = {
    doActionWithFileId(user, id, WebDB.update(user, id, bytes))
  }

  def add(user: User, themeId: ThemeId, path: FilePath, bytes: Array[Byte],
          inWebFolder: Boolean, updated: Option[Long]): Task[Either[String, Collection]] = {

    // On success, the returned Collection is built from the inputs, with the hash and minified
    // form computed here rather than read back from the database.
    val actionT = WebDB.add(user, themeId, path, bytes, inWebFolder, updated).map {
      case Left(value) => Left(value)
      case Right(fileId) => Right(Collection(
        fileId, path, getRoot(path.value), bytes ,inWebFolder, buildHash(bytes), updated, minify(path.value, bytes)))
    }
    doActionWithThemeId(user, themeId, actionT)
  }

  def deleteByPath(user: User, themeId: ThemeId, path: FilePath): Task[Either[String, Collection]] =
    doActionWithThemeId(user, themeId, WebDB.deleteByPath(user, themeId, path))

  def unreset(user: User, themeId: ThemeId, id: FileId): Task[Either[String,FileInfo.Collection]] =
    doActionWithThemeId(user, themeId, WebDB.unreset(user, themeId, id))

  def resetAll(user: User, themeId: ThemeId): Task[Either[String, Unit]] =
    doActionWithThemeId(user, themeId, WebDB.resetAll(user, themeId))

  def deleteAll(user: User, themeId: ThemeId): Task[Either[String, Unit]] =
    doActionWithThemeId(user, themeId, WebDB.deleteAll(user, themeId))

  def undeleteAll(user: User, themeId: ThemeId): Task[Either[String, Unit]] =
    doActionWithThemeId(user, themeId, WebDB.undeleteAll(user, themeId))

  /**
   * The last-modified stamp and the cache reload run even when actionT returns Left. The action's
   * own result is returned unchanged, and the results of the stamp and the reload are discarded.
   */
  def doActionWithThemeId[T](user: User, themeId: ThemeId,
                             actionT: Task[Either[String, T]]): Task[Either[String, T]] = {
    for {
      res <- actionT
      _ <- ThemeDB.updateLastModifiedBy(user, themeId)
      _ <- loadCache()
    } yield res
  }

  def doActionWithFileId[T](user: User, id: FileId, actionT: Task[Either[String, T]]): Task[Either[String, T]] = for {
    res <- actionT
    _   <- updateLastModifiedByFromFileId(user, id)
    _   <- loadCache()
  } yield res

  /**
   * The theme is found from the file id. If there is none, the method logs an error and completes
   * with unit instead of failing the Task.
   */
  def updateLastModifiedByFromFileId(user: User, id: FileId): Task[Unit] = {
    WebDB.getThemeIdFromFileId(id).flatMap {
      case Some(themeId) => ThemeDB.updateLastModifiedBy(user, themeId)
      case None          => log.error(s"Problem updateLastModifiedBy via fileId:$id")
        Task.now(())
    }
  }

  /**
   * A Left from the lookup is logged and turned into None, so callers see an error the same way as
   * no active theme.
   */
  override def activeTheme(): Task[Option[ApiThemeId]] =
    findActiveTheme().map {
      case Left(msg) => log.error(msg); None
      case Right(res) => res.map(r => ApiThemeId(r.value))
    }

  def findActiveTheme(): Task[Either[String, Option[ThemeId]]] =
    if (ThemeEnabled) ThemeDB.findActiveTheme() else {
      log.info("Theme disabled")
      Task.now(Right(None))
    }

  /**
   * Converts the API id to the internal ThemeId by its value, then maps each stored file to the
   * API shape.
   */
  def webCollectionFiles(themeId: ApiThemeId, filter: CodexFilter): Task[List[ambience.api.ThemeAPI.WebColFileInfo]] =
    WebDB.colFiles(ThemeId(themeId.value), filter).map(_.map(toWebColFileInfo))

  def toWebColFileInfo(info: Collection): ambience.api.ThemeAPI.WebColFileInfo =
    ambience.api.ThemeAPI.WebColFileInfo(info.id, info.root, Path(info.path.value), info.inWebFolder, info.bytes)
}

object ThemeAPI{
  /**
   * Uses the same config key as the class field, read separately on first use.
   */
  lazy val ThemeEnabled: Boolean = Elixir.get[Config].getBoolean("ambience.theme.enabled")
}
