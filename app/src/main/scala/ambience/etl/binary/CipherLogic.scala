/*
 * Sets up and runs symmetric encryption for an ETL step that works on byte fields of a record. The
 * step's settings are stored as JSON in an Info. buildPanel turns them into form items, and
 * savePanel writes the form results back after merging them over the defaults. At run time,
 * getParams reads a key and an IV from named record fields, and encrypt or decrypt applies the
 * chosen cipher transformation with them. Missing or wrongly typed fields come back as Left
 * messages, while cipher failures are thrown by the JCA calls.
 */
package ambience.etl.binary

import ambience.bson.BsonETL
import ambience.etl.{ETLRecord, ETLStep}
import ambience.etl.serverui.PanelBuilder.Context
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import cats.implicits._
import io.circe.Json
import io.circe.generic.auto._
import io.circe.syntax._
import javax.crypto.Cipher
import javax.crypto.spec.{IvParameterSpec, SecretKeySpec}
import monix.eval.Task
import org.apache.commons.codec.binary.Base64
import org.bson.{BsonBinary, BsonString}

import scala.util.Try

object CipherLogic {
  val Default          = "AES/CBC/PKCS5Padding"
  val AlgorithmChoices = List(
    Panel.SelectChoice(Default, Json.fromString(Default)),
  )

  /**
   * The defaults fill any key missing from the stored step JSON, because InfoJson is deep-merged
   * underneath it.
   */
  final case class Info(
    field: String = "bytes",
    secretField: String = "",
    algorithm: String = Default,
    ivField: String = "",
    result: String = "",
  )
  val InfoJson = Info().asJson

  final case class Secret(value: Array[Byte])
  final case class IV(value: Array[Byte])
  final case class Params(secret: Secret, iv: IV)

  /**
   * The key spec always uses AES, from keyAlgorithm. The secret must therefore be 16, 24 or 32
   * bytes, and CBC needs a 16-byte IV, or init throws.
   */
  def encrypt(algorithm: String, params: Params, data: Array[Byte]): Array[Byte] = {
    val cipher          = Cipher.getInstance(algorithm)
    val secretKeySpec   = new SecretKeySpec(params.secret.value, keyAlgorithm(algorithm))
    val ivParameterSpec = new IvParameterSpec(params.iv.value)

    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
    cipher.doFinal(data)
  }

  def decrypt(algorithm: String, params: Params, data: Array[Byte]): Array[Byte] = {
    val cipher          = Cipher.getInstance(algorithm)
    val secretKeySpec   = new SecretKeySpec(params.secret.value, keyAlgorithm(algorithm))
    val ivParameterSpec = new IvParameterSpec(params.iv.value)

    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
    cipher.doFinal(data)
  }

  def buildPanel(cxt: Context, step: ETLStep): Task[Panel] = {
    val json = InfoJson.deepMerge(step.json)
    // If the merged JSON fails to decode, the panel falls back to all defaults instead of failing.
    val info = json.as[Info].toOption.getOrElse(Info())

    val field       = PanelItem.text("field", "Bytes Field", info.field)
    val secretField = PanelItem.text("secretField", "Secret Field", info.secretField)
    val algorithm   = PanelItem.select("algorithm", "Algorithm", Json.fromString(info.algorithm), AlgorithmChoices)
    val ivField     = PanelItem.text("ivField", "IV Field", info.ivField)
    val result      = PanelItem.text("result", "Result Field", info.result)
    Task(Panel(List(field, secretField, algorithm, ivField, result)))
  }

  def savePanel(cxt: Context, step: ETLStep, results: Json): Task[Either[String, ETLStep]] =
    Task {
      val json = InfoJson.deepMerge(results)
      // A decode failure gives a Left with circe's message. Otherwise the step JSON is replaced by
      // the re-encoded Info, which drops any keys Info does not define.
      json.as[Info].bimap(_.message, info => step.copy(json = info.asJson))
    }

  def getParams(doc: ETLRecord, info: Info): Either[String, Params] =
    for {
      // Either short-circuits here, so a missing secret is reported before the IV is checked.
      secret <- getSecretField(doc, info)
      iv <- getIVField(doc, info)
    } yield Params(secret, iv)

  def getSecretField(doc: ETLRecord, info: Info): Either[String, Secret] =
    BsonETL.get(doc, info.secretField) match {
      case Some(secret: BsonString) =>
        // String secrets are Base64-decoded. For example, "AAEC" gives the bytes 0, 1, 2.
        Try(Base64.decodeBase64(secret.getValue)).toEither.bimap(_ => "Invalid Base64", Secret(_))
      case Some(secret: BsonBinary) => Secret(secret.getData).asRight
      case Some(other)              => s"Secret field ${info.secretField} is not a string or bytes".asLeft
      case None                     => s"Secret field ${info.secretField} does not exist".asLeft
    }

  def getIVField(doc: ETLRecord, info: Info): Either[String, IV] =
    BsonETL.get(doc, info.ivField) match {
      // Unlike the secret, a string IV is used as its raw UTF-8 bytes and is not Base64-decoded.
      case Some(iv: BsonString) => IV(iv.getValue.getBytes("UTF-8")).asRight
      case Some(iv: BsonBinary) => IV(iv.getData).asRight
      case Some(other)          => s"IV field ${info.ivField} is not a string or bytes".asLeft
      case None                 => s"IV field ${info.ivField} does not exist".asLeft
    }

  /**
   * Ignores its argument and returns AES for every transformation.
   */
  def keyAlgorithm(algorithm: String) = "AES"
}
