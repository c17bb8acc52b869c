package ambience.secrets.etl

import ambience.api.Secrets
import ambience.etl.{ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelBuilder
import ambience.module.UserDB.User
import ambience.panel.Panel.SelectChoice
import com.alvator.arch.{Elixir, LogMessage}
import com.alvator.codex.{CodexCollection, CodexDB}
import io.circe.Json
import monix.eval.Task

/** The secrets steps: values stored encrypted with a named secret, a random token standing for each. */
object SecretsCategory extends ETLNodeCategory {
  lazy val all: List[PanelBuilder] = List(DeleteToken, LookupToken, TokeniseData)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.secrets", all.map(_.stepType))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("secrets-etl")
  }

  /** The stored values, each under its token as _id. */
  lazy val tokenCltnT: Task[CodexCollection] = Elixir.get[CodexDB].getCodexCollection("SecretTokens").memoize

  def getSecretChoices(user: User): Task[List[SelectChoice]] =
    Elixir.get[Secrets].getSecretsNames(user).map(_.sorted.map(name => SelectChoice(name, Json.fromString(name))))

  /** The named secret if the user may use it, else the message saying why not. */
  def getSecret(user: User, name: String): Task[Either[LogMessage, Secrets.Value]] =
    Elixir.get[Secrets].getSecret(user, name)
      .map(_.toRight(LogMessage.Error(s"Secret $name not found")))
      .onErrorHandle(ex => Left(LogMessage.ErrorEx(s"Can't read secret $name", ex)))
}
