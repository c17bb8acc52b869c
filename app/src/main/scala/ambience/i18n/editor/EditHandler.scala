package ambience
package i18n.editor

import i18n.common._
import module._

import UserDB.User
import arch._
import cats._, implicits._
import com.alvator.arch._, io.circe.generic.auto._
import com.alvator.gravity.Gravity.Handler
import monix.eval.Task
import org.mongodb.scala.model.Filters

object EditHandler {

  import ActionHandler._

  type TELM[T] = Task[Either[LogMessage, T]]

  def postEdits(user: User): Handler = req => decode[Edits.SerializableFormat]("Edits", req){
    editsSF => doEdits(user, Edits(editsSF)).map{ (res: Either[LogMessage, Unit]) => asResponse(res) }
  }

  // Runs each step in turn, stopping at the first step that fails
  def doEdits(user: User, edits: Edits): TELM[Unit] = (for {
    _ <- EitherTELM(doMasterEdits(user, edits))
    _ <- EitherTELM(doTranslationEdits(user, edits))
    _ <- EitherTELM(updateMasterLastModified(user, edits.id))
  } yield ()).value

  def doMasterEdits(user: User, edits: Edits): TELM[Unit] =
    // With no master edits, the master is neither loaded nor saved, and the step succeeds.
    if (edits.master.isEmpty) Task.now(Right(()))
    else (for {
      // A Left from loading ends the chain here, so nothing is saved.
      masterInfo <- EitherTELM(loadMaster(user, edits.id))
      // Merging the edits cannot fail; it is wrapped in Right only to fit the EitherTELM chain.
      newMI <- EitherTELM(Task(masterInfo.addProperties(edits.master).asRight))
      saveResponse <- EitherTELM(saveMaster(user, newMI))
    } yield ()).value

  def doTranslationEdits(user: User, edits: Edits): TELM[Unit] = 
    // With no translation edits, the translation is neither loaded nor saved.
    if (edits.translation.isEmpty) Task.now(Right(()))
    else (for {
      // A translation has no owner of its own, so the user must reach its master through the access filter.
      _ <- EitherTELM(i18nCltn.findO(Filters.and(framework.URFilter2.accessFilter(user), Filters.eq("_id", edits.id))).firstOptionL
        .map(_.toRight(LogMessage.Error("Not Found"))))
      tInfo <- EitherTELM(loadTranslation(user, edits.id, edits.languageCode))
      newTI <- EitherTELM(Task(tInfo.addProperties(edits.translation).asRight))
      saveResponse <- EitherTELM(saveTranslation(newTI))
    } yield ()).value

}

// vim: set ts=2 sw=2 et:
