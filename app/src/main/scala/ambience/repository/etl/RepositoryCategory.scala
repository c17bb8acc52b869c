/*
 * Groups the repository ETL step builders into one category, exposes the configured readable and
 * writable directories, and resolves a run's owner and a file's MIME type. register puts each
 * builder from all into StepBuilderRegistry, and definition lists those builders' step types in
 * the same order.
 */
package ambience
package repository
package etl

import ambience.api.Repository
import ambience.etl.Builder.Context
import ambience.etl.{ETLNodeCategory, ETLStepCategory, Helpers, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LoggingHelper2, MimeInfo, MimeType}
import monix.eval.Task

import java.io.File

object RepositoryCategory extends ETLNodeCategory with LoggingHelper2:
  lazy val all: List[PanelBuilder with LoggingHelper2] = List(
    AddTags,
    CopyToReportPortal,
    DirectoryReader,
    FileFieldDeleter,
    FileFieldReader,
    FileFieldWriter,
    FileReader,
    FileWriter,
    GetTags,
    GitPull,
    GitPush,
    RemoveTags,
    SetTags,
  )

  lazy val definition = ETLStepCategory(
    "Category.repository",
    all.map(p => p.stepType),
  )

  val systemConfig = Elixir.get[com.alvator.arch.SystemConfig]
  private val fileConfig = systemConfig.config.getConfig("elixir.data.file")
  import scala.jdk.CollectionConverters.*
  // Directories the file steps may read from / write to, as canonical paths
  val FileReadable: List[File] =
    fileConfig.getStringList("readable").asScala.map(File(_).getCanonicalFile).toList
  val FileWritable: List[File] =
    fileConfig.getStringList("writable").asScala.map(File(_).getCanonicalFile).toList

  /**
   * Looks up the credentials' owner; an empty lookup result fails the Task with a RuntimeException
   * that names that owner.
   */
  def getUser(cxt: Context): Task[User] =
    Helpers.user(cxt.credentials.owner).map(_.getOrElse:
      throw new RuntimeException(s"User ${cxt.credentials.owner} not found"))

  lazy val repository = Elixir.get[Repository]

  def register(): Unit =
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("repository-etl")

  /**
   * Takes the text after the last dot, so "a.tar.gz" gives "gz"; with no dot, lastIndexOf returns
   * -1 and the whole name is used.
   */
  def getMimeType(name: String): MimeType =
    val ext = name.substring(name.lastIndexOf(".") + 1)
    MimeInfo.mimeType(ext)
end RepositoryCategory
