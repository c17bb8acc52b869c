/*
 * An ETL step that, for each incoming record, reads a git repository and branch from two named
 * record fields, reads a JSON metadata list from that branch's local checkout, and rebuilds the
 * matching repository entries in Mongo. build merges the step JSON over empty Info defaults and
 * hands the result to run, which processes records only when the user holds mod-repository-admin.
 * The first metadata entry acts as the top path: everything stored under it is deleted, then the
 * entries are inserted in list order, as files with stored chunks or as folders. On success the
 * record passes through unchanged; failures are logged against it.
 */
package ambience.repository.etl

import ambience.api.Repository
import ambience.arch.{TELM, EitherTELM}
import ambience.bson.BsonETL
import ambience.chunk.ChunkAPI.ChunkId
import ambience.etl.Builder.Context
import ambience.etl.serverui.PanelBuilder
import ambience.etl.serverui.PanelItem.text
import ambience.etl.{BsonFlow, BuildError, ETLRecord, ETLStep, ETLStepType}
import ambience.framework.SecretsUtil
import ambience.module.UserDB.User
import ambience.panel.Panel
import ambience.repository.Metadata
import ambience.repository.Metadata.{Access, Folder}
import ambience.repository.actions.ActionHelper.thisOrDescendantsFilter
import ambience.repository.actions.WriteFile
import ambience.repository.etl.GitPush.MetadataFilename
import ambience.repository.git.{Branch, GitLogic, LocalStorage, RepoBranch}
import ambience.repository.git.{Repository => GitRepository}
import better.files.{File, FileExtensions}
import cats.implicits._
import com.alvator.arch.{DataBytes, Elixir, LoggingHelper2, LogMessage, Path, Tags}
import io.circe.Json
import io.circe.generic.auto._
import io.circe.parser.decode
import io.circe.syntax._
import java.nio.charset.StandardCharsets.UTF_8
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.{BsonArray, BsonBoolean, BsonDateTime, BsonDocument, BsonInt64, BsonString}
import org.mongodb.scala.bson.conversions.Bson
import org.mongodb.scala.bson.collection.immutable.Document

object GitPull extends PanelBuilder with LoggingHelper2 {

  lazy val repositoryAPI: Repository = Elixir.get[Repository]

  final case class Info(repoField: String = "", branchField: String = "")

  /**
   * Empty-string defaults, merged under the step JSON in build so that missing keys decode to ""
   * instead of failing.
   */
  val InfoJson: Json                 = Info().asJson

  final case class MDEntry(path: String, tags: Array[String], acl: Array[Metadata.Access], lastModified: Option[Long])

  final case class Request(path: Path, folder: Folder, repoBranch: RepoBranch)

  val stepType: ETLStepType = ETLStepType("repository.GitPull")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    // Step values win over the defaults, e.g. step JSON {"repoField":"r"} decodes to Info("r",
    // "").
    val json           = InfoJson.deepMerge(step.json)

    // A decoding failure becomes a BuildError; a success becomes the flow function.
    json.as[Info]
      .bimap(err => error(step, err), info => run(cxt)(info))
  }

  def buildPanel(
    cxt: PanelBuilder.Context,
    step: ETLStep
  ): Task[Panel] = {
    // Undecodable step JSON falls back to empty fields, so the panel still renders.
    val info        = step.json.as[Info].toOption.getOrElse(Info())
    val repoField   = text("repoField",   "Git Repository Field",   info.repoField)
    val branchField = text("branchField", "Git Branch Field", info.branchField)

    Task(Panel(List(repoField, branchField)))
  }

  def savePanel(
    cxt: PanelBuilder.Context,
    step: ETLStep,
    results: Json,
  ): Task[Either[String, ETLStep]] = Task {
    // The saved step JSON is replaced wholesale by the decoded Info, so keys outside Info are
    // dropped.
    results.as[Info]
      .bimap(
        _.message,
        info => step.copy(json = info.asJson)
      )
  }

  def run(cxt: Context)(info: Info)(from: Observable[ETLRecord]): Observable[ETLRecord] =
    // Checked once per flow, not per record; without the privilege the stream goes to logStart
    // with this error instead of being processed.
    if (!cxt.user.privileges.contains("mod-repository-admin"))
      cxt.logStart(from, LogMessage.Error("User must have mod-repository-admin"))
    else
      // mapEval handles records one at a time, so each pull finishes before the next record
      // starts.
      from.mapEval { doc => run(cxt, info)(doc) }

  def run(cxt: Context, info: Info)(doc: ETLRecord): Task[ETLRecord] = {
    val request: EitherTELM[RepoBranch] =
      // Short-circuits: if the repository field is missing, the branch field is never read.
      for {
        repo   <- EitherTELM(getRepo(cxt.user, doc, info.repoField))
        branch <- EitherTELM(getBranch(doc, info.branchField))
      }
      yield RepoBranch(repo, branch)

    request.value.flatMap {
      case Right(rb) => run(cxt, doc, rb)
      // The record gets an "error" field before being logged.
      case Left(lm) => cxt.logRecord(doc.updated("error" -> "Git Pull failed"), lm)
    }
  }

  def run(cxt: Context, in: ETLRecord, rb: RepoBranch): Task[ETLRecord] = {
    // Runs before loadMetadata, which reads from the checkout for this same repo and branch.
    GitLogic.updateIfNecessary(rb)

    loadMetadata(rb) match {
      case Right(md) => copyFromGit(cxt, md, rb).as (in)
      case Left(msg) => cxt.logRecord(in, LogMessage.Error(s"Git Pull failed: $msg") )
    }
  }

  def getRepo(user: User, doc: ETLRecord, field: String): TELM[GitRepository] =
    BsonETL.getString(doc, field).map(_.getValue) match {
      case Some(repo) =>
        for {
          // The field value is passed through prefixDecrypt, and the returned string names the
          // repository.
          string <- SecretsUtil.prefixDecrypt(user, repo, true)
        } yield {
          Right(GitRepository(string))
        }

      case None => Task.now(Left(LogMessage.Error(s"Missing repository field $field") ))
    }

  def getBranch(doc: ETLRecord, field: String): TELM[Branch] = {
    // Wrapped in Task so it composes with getRepo inside EitherTELM.
    Task {
      BsonETL.getString(doc, field).map(_.getValue) match {
        case Some(branch) => Right(Branch(branch))
        case None         => Left(LogMessage.Error(s"Missing branch field $field"))
      }
    }
  }

  /** Loads the `MetadataFilename` from the repo. */
  def loadMetadata(rb: RepoBranch): Either[LogMessage, List[MDEntry]] = {
    lazy val utf8 = UTF_8
    val root    = LocalStorage.getRepositoryRoot(rb).toScala
    // A missing or unreadable file becomes a "Can't read metadata" error, kept apart from JSON
    // parse errors below.
    Either.catchNonFatal((root / MetadataFilename).contentAsString(utf8))
      .leftMap(e => LogMessage.Error(s"Can't read metadata: $e"))
      .flatMap { content =>
        decode[List[MDEntry]](content) match {
          case Right(value) => Right(value)
          case Left (value) => Left(LogMessage.Error(s"Can't parse metadata: $value"))
        }
      }
  }

  /** Creates the metadata objects in Mongo, and copies over the corresponding files, from git, when available. */
  def copyFromGit(cxt: Context, md: List[MDEntry], rb: RepoBranch): Task[Unit] =
    // An empty metadata list deletes and creates nothing.
    md.headOption.map { top =>
      val root = LocalStorage.getRepositoryRoot(rb).toScala

      for {
        // Deleting first means a repeated pull replaces entries instead of adding duplicates.
        _ <- deletePath(cxt.user, Path(top.path))     // replace whatever is stored under the top path
        _ <- createItems(cxt, root, top, md)
      }
      yield ()
    }
    .getOrElse(Task.unit)

  def createItems(cxt: Context, root: File, top: MDEntry, md: List[MDEntry]): Task[Unit] =
    md match {
      case Nil          => Task.unit
      // Sequential: each insert completes before the next starts, and a failed insert stops the
      // remaining entries.
      case head :: tail => createItem(cxt, root, top, head).flatMap(_ => createItems(cxt, root, top, tail) )
    }

  def createItem(cxt: Context, root: File, top: MDEntry, md: MDEntry): Task[Unit] =
    // Entries with lastModified are files; entries without it are folders.
    md.lastModified match {
      case Some(lastModified) => createFile(cxt, root, top, md, lastModified)
      case None               => createFolder(md)
    }

  // creates a file document, storing the file content as chunks
  def createFile(cxt: Context, root: File, top: MDEntry, md: MDEntry, lastModified: Long): Task[Unit] = {
    val base = root.toJava.getCanonicalFile
    // The entry path is made relative to the top path, e.g. top "/docs" and entry "/docs/a.txt"
    // resolve to a.txt under the checkout root, then canonicalised.
    val file = new java.io.File(base, md.path.stripPrefix(top.path)).getCanonicalFile

    // After canonicalisation, an entry such as "/docs/../../x" that lands outside the root fails
    // this test, as do missing files and directories.
    if (file.toPath.startsWith(base.toPath) && file.exists && file.isFile) {
      // Content is stored as chunks first; the document then records their ids and total length.
      WriteFile
        .addChunks(DataBytes(file).observable)
        .flatMap { chunkInfo =>
          val newFile = Document(
            "path"           -> BsonString(Path(md.path).toString),  // remove leading `/`
            "type"           -> BsonString("file"),
            "acl"            -> buildAcl(md),
            "tags"           -> BsonArray.fromIterable(md.tags.map(BsonString.apply)),
            "length"         -> BsonInt64(chunkInfo.length),
            "lastModified"   -> BsonDateTime(lastModified),
            "lastModifiedBy" -> BsonString(cxt.user.id),
            "chunkIds"       -> BsonArray.fromIterable(chunkInfo.chunkIds.map {
              case ChunkId(id) => BsonString(id)
            })
          )

          // TODO Validate there is no item with this `path`

          Metadata.repository.insertOneT(newFile).void.map(_ => ())
        }
    }
    else
      // Logged rather than failed, so the remaining entries are still created.
      cxt.logT(LogMessage.Error(s"Metadata file ${md.path} (${md.path.stripPrefix(top.path)}) not found"))
  }

  def createFolder(md: MDEntry): Task[Unit] = {
    // Folders carry only path, type, acl and tags: no length, chunks or modification data.
    val newFolder = Document(
      "path" -> BsonString(Path(md.path).toString),  // remove leading `/`
      "type" -> BsonString("folder"),
      "acl"  -> buildAcl(md),
      "tags" -> BsonArray.fromIterable(md.tags.map(BsonString.apply)),
    )

    Metadata.repository.insertOneT(newFolder).void
  }

  /**
   * Rules keep their metadata order, each reduced to its by and write fields.
   */
  def buildAcl(md: MDEntry): BsonArray =
    BsonArray.fromIterable {
      md.acl.map { (rule: Access) =>
        buildAccess(rule)
      }
    }

  def buildAccess(rule: Access): BsonDocument =
    BsonDocument(
      "by"    -> BsonString(rule.by),
      "write" -> BsonBoolean(rule.write)
    )

  /** Permanently delete `path` and all of its descendants. */
  def deletePath(user: User, path: Path): Task[Unit] = {    // TODO This doesn't respects ACL's
    // Matches the path itself and every path beneath it.
    val withPrefix: Bson =     thisOrDescendantsFilter(path)

    Metadata.repository.deleteManyT(withPrefix).void
  }

  /**
   * Tag values become sorted strings, e.g. tags b and a give ["a", "b"].
   */
  def tagArray(tags: Tags): BsonArray =
    BsonArray.fromIterable {
      tags.values.toList
        .map   (_.toString)
        .sorted
        .map   (BsonString.apply)
    }

  /**
   * True for the git directory and the metadata file by name.
   */
  def ignore(f: File): Boolean =
    f.name == ".git" || f.name == MetadataFilename
}
