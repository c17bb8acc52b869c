/*
 * An ETL step that, for each record, reads a repository path, Git repository and branch from
 * configured fields, then replaces the local checkout of that branch with the folder's stored
 * contents and pushes it. build, buildPanel and savePanel handle the step's JSON settings. The
 * outer run checks a privilege, and the per-record run resolves a Request through the get helpers.
 * The request-level run then clears the checkout, has Builder copy files and write a metadata
 * file, and finally commits and pushes. Builder gathers metadata JSON in a mutable buffer during
 * its recursive walk and writes the file only after the walk ends.
 */
package ambience
package repository
package etl

import scala.collection.mutable.ListBuffer

import java.nio.charset.StandardCharsets
import monix.execution.Scheduler.Implicits.global
import monix.eval.Task
import monix.reactive.Observable 
import better.files.{File, FileExtensions}
import cats.implicits._
import io.circe._, io.circe.syntax._, io.circe.generic.auto._
import com.alvator.arch._
import ambience.etl._, panel._, ambience.etl.serverui._
import ambience.arch.{EitherTELM, TELM}
import ambience.bson.BsonETL
import ambience.framework.SecretsUtil
import ambience.module.UserDB.User
import ambience.repository.git._
import ambience.repository.actions.ActionHelper
import ambience.repository.{Metadata => Meta}, Meta.ACL, Meta.Folder 
 
object GitPush extends PanelBuilder with LoggingHelper2 {
  /**
   * Written at the checkout root, it lists path, tags, acl and, for files, lastModified for every
   * item copied.
   */
  val MetadataFilename = ".elx-repository-metadata"
  
  final case class Info(
    pathField: String = "",
    repoField: String = "",
    branchField: String = ""
  )
  /**
   * Defaults that build merges the step's JSON over, so any setting left out becomes an empty
   * string.
   */
  val InfoJson: Json = Info().asJson
  
  final case class Request(path: Path, folder: Folder, repoBranch: RepoBranch)
  
  val stepType = ETLStepType("repository.GitPush")
  
  def build(cxt: Builder.Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Values from step.json win the merge; for example, {"pathField":"p"} decodes to Info("p", "",
    // "").
    val json = InfoJson.deepMerge(step.json)
    json.as[Info] match {
      case Left(err)    => Left(error(step, err))
      case Right(info)  => Right(from => run(cxt) (info) (from))
    }
  }
  
  def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
    val json = step.json
    // JSON that cannot be decoded falls back to empty fields, so the panel still opens.
    val info = json.as[Info].toOption.getOrElse(Info())
    
    val pathField   = PanelItem.text("pathField",   "Path Field",           info.pathField)
    val repoField   = PanelItem.text("repoField",   "Git Repository Field", info.repoField)
    val branchField = PanelItem.text("branchField", "Git Branch Field",     info.branchField)
    
    Task(Panel(List(pathField, repoField, branchField)))
  }
  
  def savePanel(cxt: PanelBuilder.Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] = Task {
    results.as[Info] match {
      case Left(err)    => Left(err.message)
      case Right(info)  => Right(step.copy(json = info.asJson))
    }
  }
  
  def run(cxt: Builder.Context) 
    (info: Info)
    (from: Observable[ETLRecord])
    : Observable[ETLRecord] 
  = {
    // A user without this privilege gets one logged error from logStart, and none of the records
    // are processed.
    def admin = cxt.user.privileges.contains("mod-repository-admin")
    if (!admin) cxt.logStart(from, LogMessage.Error("User must have mod-repository-admin"))
    else        from.mapEval(doc => run(cxt, info)(doc))
  }
  
  def run(cxt: Builder.Context, info: Info) (doc: ETLRecord): Task[ETLRecord] = {
    // EitherTELM stops at the first Left, so a missing path field is reported before any folder
    // lookup or repository decryption runs.
    val request = for {
      path        <- EitherTELM(getPath(doc, info.pathField))
      folder      <- EitherTELM(getFolder(path))
      repo        <- EitherTELM(getRepo(cxt.user, doc, info.repoField))
      branch      <- EitherTELM(getBranch(doc, info.branchField))
    } yield Request(path, folder, RepoBranch(repo, branch))
    
    request.value flatMap {
      case Right(r)     => run(cxt, doc, r)
      // A failed lookup logs its message against the record, and no Git work is done for it.
      case Left(lm)     => cxt.logRecord(doc, lm)
    }
  }
  
  /**
   * updateIfNecessary and removeAllExceptDotGit run when this method is called, before the
   * returned Task is executed; only the copy and the push are sequenced inside the Task.
   */
  def run(cxt: Builder.Context, in: ETLRecord, request: Request): Task[ETLRecord] = {
    // Pull down changes first
    GitLogic.updateIfNecessary(request.repoBranch)
    
    // Now remove all files and copy new files into place
    removeAllExceptDotGit(request)
    
    val out = copyIntoGit(request) as in
    out flatMap { _ =>
      if (GitLogic.addCommitAndPush(request.repoBranch, s"Repository Git Push by ${cxt.user.name}"))
        cxt.logRecord(in, LogMessage.Info(s"Git Push Completed"))
      else
        // The record passed on gains an error field, so later steps can see that the push failed.
        cxt.logRecord(in.updated("error" -> "Git Push failed"), LogMessage.Error(s"Git Push failed (see console)"))
    }
  }
  
  def removeAllExceptDotGit(request: Request): Unit = {
    val root = LocalStorage.getRepositoryRoot(request.repoBranch).toScala
    // Only top-level entries are listed, and each one is deleted with everything under it, while
    // .git is kept so the checkout stays a repository.
    root.list.filterNot(_.name == ".git") foreach (_.delete())
  }
  
  def copyIntoGit(request: Request): Task[Unit] = {
    val builder = new Builder(request.folder, request.repoBranch)
    builder.run()
  }
  
  def getFolder(path: Path): TELM[Meta.Folder] =
    for {
      optMetadata <- Meta(path)
      // Missing metadata, or metadata that is not a folder, both produce the same error.
      result      <- Task.now(optMetadata match {
        case Some(meta: Meta.Folder)  => Right(meta)
        case _                        => Left(LogMessage.Error(s"Path $path is not a folder"))
      })
    } yield result
  
  def getPath(doc: ETLRecord, field: String): TELM[Path] =
    Task {
      BsonETL.getString(doc, field).map(_.getValue) match {
        case None       => Left(LogMessage.Error(s"Missing path field $field"))
        case Some(path) => Right(Path(path))
      }
    }
  
  def getRepo(user: User, doc: ETLRecord, field: String): TELM[Repository] =
    BsonETL.getString(doc, field).map(_.getValue) match {
    case None => Task.now(Left(LogMessage.Error(s"Missing repository field $field")))
    case Some(repo) =>
      // The field value goes through prefixDecrypt for this user before it is used as the
      // repository.
      SecretsUtil.prefixDecrypt(user, repo, true)
        .map(s => Right(Repository(s)))
  }
  
  def getBranch(doc: ETLRecord, field: String): TELM[Branch] =
    Task {
      BsonETL.getString(doc, field).map(_.getValue) match {
        case None           => Left(LogMessage.Error(s"Missing branch field $field"))
        case Some(branch)   => Right(Branch(branch))
      }
    }

  class Builder(root: Folder, rb: RepoBranch) {
    val chunkDB           = Elixir.get[RepositoryChunks]
    /**
     * Trimmed from file paths to get paths relative to the checkout; for example, root a/b gives
     * a/b/, and a/b/c/d.txt becomes c/d.txt.
     */
    val rootPrefixSlash   = if (root.path.isEmpty) root.path.toString else root.path.toString + "/"
    val outFolder: File   = LocalStorage.getRepositoryRoot(rb).toScala
    
    /**
     * Shared by the whole recursive walk; each folder and each copied file appends one entry.
     */
    val metadata = new ListBuffer[Json]

    log.info(s"Building files in $outFolder")
    
    def run() =
      for {
        _           <- Task { log.info(s"Building content from ${root.path}") }
        _           <- copyFolderChildren(root)
        // Runs after the walk so that every entry is in the buffer.
        _           <- addMetadata()
      } yield ()
    
    def addMetadata(): Task[Unit] = Task {
      lazy val utf8 = StandardCharsets.UTF_8
      val content = Json.fromValues(metadata.toList).spaces2
      val file = outFolder / MetadataFilename
      file.overwrite(content)(charset = utf8)
    }
      
    def copyFolderChildren(folder: Folder): Task[Unit] = {
      log.info(s"copyFolder ${folder.path}")
      // Wrapping in Observable(()) defers the folder's metadata entry and the child query until
      // subscription, so entries are appended in traversal order, starting with the root folder.
      val all = Observable(()) flatMap { _ =>
        addMetadata(folder)
        for {
          _             <- Observable.now(())
          doc           <- Meta.repository.findO(ActionHelper.childFilter(folder.path))
          item          <- Observable.fromIterable(Meta.toItem(doc))
        } yield item
      }
      
      all
        .mapEval {
          // mapEval handles one child at a time, so a subfolder is fully copied before its next
          // sibling and the buffer is never appended to concurrently.
          case f: Meta.File   => copyFile(f)
          case f: Folder      => copyFolderChildren(f)
        }
        .completedL
    }
    
    def copyFile(f: Meta.File): Task[Unit] = {
      val remainder = f.path.toString.stripPrefix(rootPrefixSlash)
      // Parent directories are created first; the chunks are then read into the file in the order
      // of chunkIds.
      val file: File = (outFolder / remainder).createFileIfNotExists(createParents = true)
      log.info(s"Copying ${f.path}")
      chunkDB.readToFile(f.chunkIds, file.toJava)
        .map(_ => addMetadata(f))
    }
    
    def addMetadata(f: Meta.Item): Unit = {
      val json = f match {
        case Meta.File(path, acl, tags, _, lastModified, _)   => asJson(path, acl, tags, Some(lastModified))
        case Folder(path, acl, tags)                          => asJson(path, acl, tags, None)
      }
      metadata += json
    }
    
    def asJson(path: Path, acl: ACL, tags: Tags, optLM: Option[Long]): Json = {
      // Tags are sorted as strings so the output stays the same across runs.
      val obj = 
        JsonObject.empty
          .add("path", Json.fromString(path.toString))
          .add("tags", tags.values.toList.map(_.toString).sorted.asJson)
          .add("acl", acl.acl.asJson)
      // Only files carry lastModified; folder entries leave it out.
      optLM match {
        case Some(lm) => obj.add("lastModified", Json.fromLong(lm)).toJson
        case None     => obj.toJson
      }
    }
  }
}
