/*
 * Wraps the SystemSettings collection with soft deletion: delete sets a deleted flag, and load
 * hides flagged documents. Each operation chains off one memoized collection Task, so the
 * collection is looked up once and then shared.
 */
package ambience.lookup

import ambience.lookup.LookupModule.*
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter.{And, Eq, NotExists, Or}
import com.alvator.codex.CodexIndex.Ascending
import com.alvator.codex.CodexUpdate.{Set, Unset}
import com.alvator.codex.*
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBoolean
import org.mongodb.scala.bson.collection.immutable.Document

object DBManager:
  lazy val codexDB: CodexDB = Elixir.get[CodexDB]

  lazy val cltnT: Task[CodexCollection] = codexDB.getCodexCollection("SystemSettings").memoize

  // Matches only documents that have not been soft-deleted
  val Available: Or = Or(NotExists("deleted"))

  // Ensure the index exists as soon as the object is first accessed
  init().runToFuture(shortIO)

  def init(): Task[Unit] =
    cltnT.flatMap(_.createIndexT(Ascending("category")))

  def load(filter: CodexFilter): Observable[Document] =
    Observable.fromTask(cltnT).flatMap(_.findO(And(filter, Available)))

  def add(doc: Document): Task[Unit] =
    cltnT.flatMap(_.insertOneT(doc)).void

  def update(doc: Document): Task[Unit] =
    // Replaces the whole stored document whose _id matches doc's, so doc must carry its _id and
    // every field to keep.
    cltnT.flatMap(_.replaceOneT(Eq("_id", doc("_id")), doc)).void

  def delete(filter: CodexFilter): Task[Unit] =
    // At most one matching document is flagged, and load then skips it.
    cltnT.flatMap(_.updateOneT(filter, Set("deleted", BsonBoolean(true)))).void

  def undelete(filter: CodexFilter): Task[Unit] =
    cltnT.flatMap(_.updateOneT(filter, Unset("deleted"))).void
