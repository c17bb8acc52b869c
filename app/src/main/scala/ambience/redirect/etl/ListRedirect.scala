/*
 * Builds an ETL step that, for users holding mod-redirect-edit, pairs each incoming record with
 * every stored redirect that has a url, sorted by url; for other users it logs an error instead.
 */
package ambience
package redirect
package etl

import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.CodexFilter.Exists
import com.alvator.codex.CodexFindOptions.{Ascending, sorts}
import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import monix.eval.Task
import monix.reactive.Observable

object ListRedirect extends Builder {

  val stepType: ETLStepType = ETLStepType("redirect.ListRedirect")

  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Redirects")

  def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = {
    val flow: BsonFlow = { from => run(cxt)(from) }
    Right(flow)
  }

  def run(cxt: Context)(from: Observable[ETLRecord]): Observable[ETLRecord] = {
    // Without the privilege the collection is never queried; the upstream and an error message go
    // to cxt.logStart.
    if (!cxt.user.privileges.contains("mod-redirect-edit")) {
      cxt.logStart(from, LogMessage.Error("User does not have mod-redirect-edit privileges"))
    } else {
      for {
        doc <- from
        cltn <- Observable.fromTask(cltnT)
        redirect <- cltn.findO(Exists("url"), sorts(Ascending("url")))
        // Yields one output per matching redirect for each input record; owner is removed after
        // the merge.
        ret = doc ++ redirect - "owner"
      } yield ret
    }
  }

}
