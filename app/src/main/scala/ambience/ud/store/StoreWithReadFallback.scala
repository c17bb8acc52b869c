/*
 * Pairs a primary store with a fallback: writes go only to the primary and deletes run on both.
 * Reads and lookups use the fallback only when the primary finds no file info for the JSON.
 */
package ambience.ud.store

import java.io.OutputStream

import ambience.module.UserDB.User
import ambience.ud.UDManager
import ambience.ud.UploadModule.UploadInfo
import ambience.ud.store.Store.FileInfo
import com.alvator.arch.{DataBytes, LogMessage, LoggingHelper2}
import io.circe.Json
import monix.eval.Task

trait StoreWithReadFallback extends Store with LoggingHelper2 {

  def store   : Store
  def fallback: Store

  def write(
    user   : User,
    manager: UDManager,
    info   : UploadInfo
  ): Task[Either[LogMessage, Json]] =
    store.write(user, manager, info)

  def delete(
    user     : User,
    manager  : UDManager,
    overwrite: Boolean,
    category : String,
    name     : String
  ): Task[Either[LogMessage, Unit]] = {
    // The fallback delete runs after either outcome, and its result is the one returned; a Left
    // from the primary is only logged.
    store.delete(user, manager,  overwrite, category, name).flatMap(r1 => r1 match {
      case Left(lm) =>
        log.info("left lm:"+lm.msg)
        fallback.delete(user, manager,  overwrite, category, name)
      case Right(_) =>
        log.info("right")
        fallback.delete(user, manager,  overwrite, category, name)
    })
  }

  def read(user: User, json: Json): Task[DataBytes] =
    // Only a None from the primary lookup redirects to the fallback; a primary read that fails
    // after a Some is not retried.
    store.getFileInfo(json) match {
      case Some(_) => store.read(user, json)
      case None    => log.info("trying fallback"); fallback.read(user, json)
    }

  def readToOutputStream(
    json: Json,
    os  : OutputStream
  ): Task[Unit] =
    store.getFileInfo(json) match {
      case Some(_) => store.readToOutputStream(json, os)
      case None    => log.info("trying fallback"); fallback.readToOutputStream(json, os)
    }

  def getFileInfo(json: Json): Option[FileInfo] =
    // The fallback is consulted only when the primary gives None.
    store.getFileInfo(json) orElse fallback.getFileInfo(json)

}
