/*
 * Looks up theme documents in the "Theme" collection and records edit metadata on them. Each query
 * first runs the shared themeCltnT task to get the collection, then does a single-document find.
 * It turns a null result into None through Option, logs failures and maps them to None or Left,
 * and takes the first emitted value with a fallback. buildThemeInfo is the shared decoder from
 * document to id and name pair.
 */
package ambience.themes.designer

import monix.eval.Task
import org.mongodb.scala.bson.{BsonDateTime, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

import com.alvator.arch.Elixir
import com.alvator.arch.LoggingHelper2
import com.alvator.codex.CodexCollection
import com.alvator.codex.CodexFilter.{And, Exists}
import com.alvator.codex.CodexUpdate.{Combine, Set}
import com.alvator.codex.CodexDB

import DBUtil._
import ambience.module.UserDB.User
import ambience.theme._

object ThemeDB extends LoggingHelper2 {

  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  /**
   * As a lazy Task it is built once, but each for-comprehension runs it again to fetch the
   * collection.
   */
  lazy val themeCltnT: Task[CodexCollection] = codexDB.getCodexCollection("Theme")

  val UniqueKey    = "name"
  /**
   * Matches documents that carry a name field; themeExists combines it with the id match.
   */
  val exists: Exists = Exists(UniqueKey)

  def findThemeName(user: User, themeId: ThemeId): Task[Option[ThemeName]] =
    for {
      themeCltn <- themeCltnT
      // A document without an _id or name yields None, the same as no match.
      res <- themeCltn.findOneO(withThemeId(themeId))
        .map(Option(_).map(buildThemeInfo).flatMap(_.map(t => t._2)))
        .onErrorHandle { ex =>
          log.error(s"Error finding Theme: $ex", ex)
          None
        }
        .firstOrElseL(None)
    } yield res

  def findActiveTheme(): Task[Either[String, Option[ThemeId]]] =
    for {
      themeCltn <- themeCltnT
      res <- themeCltn.findOneO(active())
        .map(Option(_) match {
          case None =>
            log.info(s"No Active Theme found")
            Right(None)
          case Some(doc) =>
            Right(buildThemeInfo(doc).map(tuple => {
              log.info(s"Active Theme id:${tuple._1.value} name:${tuple._2}")
              tuple._1
            }))
        })
        .onErrorHandle {
          ex =>
            log.error(s"Error finding active Theme: $ex", ex)
            Left(s"Error finding active Theme")
        }
        .firstOrElseL(Right(None))
    } yield res

  def themeExists(themeId: ThemeId): Task[Either[String, Boolean]] =
    for {
      themeCltn <- themeCltnT
      res <- themeCltn.findOneO(And(withThemeId(themeId), exists))
        .map(Option(_). map(_ => Right(true)).getOrElse(Right(false)))
        .onErrorHandle {
          ex =>
            log.error(s"Error finding active Theme: $ex", ex)
            Left(s"Error finding active Theme")
        }
        .firstOrElseL(Right(false))
    } yield res

  /**
   * Database failures are not caught here and surface as a failed Task.
   */
  def updateLastModifiedBy(user: User, id: ThemeId): Task[Unit] = {
    val ts = now()

    val updates = Combine(
      Set("lastModifiedBy", BsonString(user.name)),
      Set("lastModified", BsonDateTime(ts))
    )
    for {
      themeCltn <- themeCltnT
      _ <- themeCltn.updateOneT(withThemeId(id), updates)
    } yield ()
  }

  def buildThemeInfo(doc: Document): Option[(ThemeId, ThemeName)] =
    for {
      id   <- doc.get[BsonString]("_id").map(_.getValue)
      name <- doc.get[BsonString]("name").map(_.getValue)
    } yield (ThemeId(id), ThemeName(name))
}
