/*
 * Configures an ETL step that names a bytes field, a secret field and a result field. Both panel
 * methods merge JSON over the InfoJson defaults before decoding Info, and getSecretField reads the
 * named secret from a record and decrypts it.
 */
package ambience.etl.binary

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{ETLRecord, ETLStep}
import ambience.framework.AESCipher
import ambience.panel.Panel
import cats.implicits.*
import com.alvator.arch.Crypt
import io.circe.Json
import io.circe.generic.auto.*
import io.circe.syntax.*
import monix.eval.Task

object SimpleCipherLogic:
  final case class Info(
      field:       String = "bytes",
      secretField: String = "",
      result:      String = "")

  /**
   * Keys from the merged JSON override these defaults, so {"field":"data"} decodes to Info("data",
   * "", "").
   */
  val InfoJson: Json = Info().asJson

  import PanelBuilder.Context

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] =
    val json        = InfoJson.deepMerge(step.json)
    // If decoding still fails, the panel shows all defaults instead of an error.
    val info        = json.as[Info].toOption.getOrElse(Info())
    val field       = PanelItem.text("field", "Bytes Field", info.field)
    val secretField = PanelItem.text("secretField", "Secret Field", info.secretField)
    val result      = PanelItem.text("result", "Result Field", info.result)
    Task(Panel(List(field, secretField, result)))

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // Re-encoding the decoded Info keeps only its three keys in the saved step.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def getSecretField(doc: ETLRecord, info: Info): Either[String, AESCipher.Secret] =
    BsonETL.get(doc, info.secretField) match
      // the stored value is encrypted and must be decrypted before use
      case Some(secret: org.bson.BsonString) =>
        Right(AESCipher.Secret(Crypt.encPrefixDecrypt(secret.getValue)))
      // A value that is present but not a string gets its own error, apart from a missing field.
      case Some(_) => Left("Secret field " + info.secretField + " is not a string")
      case _       => Left("Secret field " + info.secretField + " does not exist")
end SimpleCipherLogic
