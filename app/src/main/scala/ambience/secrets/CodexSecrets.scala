package ambience.secrets

import ambience.api.Secrets
import ambience.codex.URFilter
import ambience.module.UserDB.User
import com.alvator.arch.Elixir
import com.alvator.codex.{CodexCollection, CodexDB}
import com.alvator.codex.CodexFilter.{And, Eq}
import monix.eval.Task
import org.mongodb.scala.bson.BsonString

/**
 * The named secrets, kept in the collection "Secrets" as `{ name, value, owner, access: { roles } }`: a user may use
 * those they own or that one of their roles is given, the rule the platform's other documents follow.
 */
class CodexSecrets extends Secrets {
  lazy val cltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("Secrets").memoize

  def getSecretsNames(user: User): Task[List[String]] =
    cltnT.flatMap(_.findO(URFilter.accessFilter(user)).toListL).map(_.flatMap(_.get[BsonString]("name").map(_.getValue)))

  def getSecret(user: User, name: String): Task[Option[Secrets.Value]] =
    cltnT.flatMap(_.findO(And(Eq("name", BsonString(name)), URFilter.accessFilter(user))).firstOptionL)
      .map(_.flatMap(_.get[BsonString]("value")).map(v => Secrets.Value(v.getValue)))
}
