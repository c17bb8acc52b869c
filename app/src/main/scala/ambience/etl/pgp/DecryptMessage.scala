/*
 * Decrypts a PGP message held in each record's field, checks that it carries at least one
 * signature verified against a certificate, and writes the plaintext bytes to an output field. The
 * step's four field names live in an Info value stored as the step's JSON: buildPanel shows them
 * as text items and savePanel decodes the submitted JSON back into the step. build decodes the
 * same JSON and returns run partly applied, so it becomes a flow over the record stream. For each
 * record, reading, decryption and verification are chained in EitherT, so the first Left goes with
 * the record to cxt.logRecord.
 */
package ambience.etl.pgp

import ambience.bson.BsonETL
import ambience.etl.serverui.{PanelBuilder, PanelItem}
import ambience.etl.{BsonFlow, BuildError, Builder, ETLRecord, ETLStep, ETLStepType}
import ambience.panel.Panel
import cats.data.EitherT
import cats.implicits._
import com.alvator.arch.{LogMessage, LoggingHelper2}
import io.circe.generic.auto._
import io.circe.Json
import io.circe.syntax._
import monix.eval.Task
import monix.reactive.Observable
import org.mongodb.scala.bson.BsonBinary

import scala.util._

object DecryptMessage extends PanelBuilder with LoggingHelper2 {
    /**
     * encField and outputField default to empty, which run treats as a missing setting; certField
     * and keyField default to "cert" and "key".
     */
    case class Info(encField    : String = "",
                    certField   : String = "cert",
                    keyField    : String = "key",
                    outputField : String = "")

    val stepType: ETLStepType = ETLStepType("pgp.DecryptMessage")

    override def buildPanel(cxt: PanelBuilder.Context, step: ETLStep): Task[Panel] = {
        // Stored JSON that fails to decode still yields a panel, filled with the Info defaults
        // instead of an error.
        val info = step.json.as[Info].toOption.getOrElse(Info())

        val messageField =
            PanelItem.text(
                "encField",
                "Encrypted Field",
                info.encField)
        val certField =
            PanelItem.text(
                "certField",
                "Cert. (Pub) Field",
                info.certField)
        val keyField =
            PanelItem.text(
                "keyField",
                "Key (Pte) Field",
                info.keyField)
        val outputField =
            PanelItem.text(
                "outputField",
                "Output Field",
                info.outputField)

        Task(Panel(List(messageField, certField, keyField, outputField)))
    }

    override def savePanel(cxt: PanelBuilder.Context,
                           step: ETLStep, results: Json)
    : Task[Either[String, ETLStep]] =
        Task {
            // A decode failure returns the circe error message as Left and leaves the step
            // unchanged; success replaces the step's JSON with the re-encoded Info.
            results.as[Info]
                   .bimap(
                       err => err.message,
                       info => step.copy(json = info.asJson)
                   )
        }

    override def build(cxt: Builder.Context, step: ETLStep)
    : Either[BuildError, BsonFlow] = {
        // build fails only when the JSON does not decode; empty field names pass here and are
        // caught by run once the stream arrives.
        step.json.as[Info].bimap(
            err  => error(step, err),
            info => run(cxt)(info)
        )
    }

    def run(cxt: Builder.Context)(info: Info)(from: Observable[ETLRecord])
    : Observable[ETLRecord] =
        // The checks run in order and the first empty name wins, so a step with encField and
        // outputField both empty reports only "Missing encrypted field"; the whole stream then
        // goes to cxt.logStart instead of being decrypted.
        if (info.encField.isEmpty) {
            cxt.logStart(from, LogMessage.Error("Missing encrypted field"))
        }
        else if (info.certField.isEmpty) {
            cxt.logStart(from, LogMessage.Error("Missing cert field"))
        }
        else if (info.keyField.isEmpty) {
            cxt.logStart(from, LogMessage.Error("Missing key field"))
        }
        else if (info.outputField.isEmpty) {
            cxt.logStart(from, LogMessage.Error("Missing output field"))
        }
        else {
            from.mapEval { doc =>
                val ret =
                    for {
                        msgBytes <-
                            EitherT(Task {
                                PGPCategory
                                    .getStringBytes(doc, info.encField)
                                    .toRight(
                                        LogMessage.Error("Missing encrypted message")
                                    )
                            })

                        cert     <-
                            EitherT(Task {
                                PGPCategory
                                    .getUnarmoredBytes(doc, info.certField)
                                    .toRight(LogMessage.Error("Missing certificate"))
                            })

                        key      <-
                            EitherT(Task {
                                PGPCategory
                                    .getUnarmoredBytes(doc, info.keyField)
                                    .toRight(LogMessage.Error("Missing key"))
                            })

                        // Any exception from decryption is caught by the Try, and logError turns
                        // it into a Left that ends this record's chain.
                        bar      <-
                            EitherT(Task {
                                logError {
                                    Try {
                                        PGPCategory.sopImpl
                                                   .decrypt()
                                                   .withKey(key)
                                                   .verifyWithCert(cert)
                                                   .ciphertext(msgBytes)
                                                   .toByteArrayAndResult
                                    }
                                }
                            })

                        _        <-
                            EitherT(Task {
                                val verified: Either[LogMessage, Unit] =
                                    // Decryption alone is not enough: with an empty verification
                                    // list the record is rejected and nothing is written to the
                                    // output field.
                                    if (bar.getResult.getVerifications.isEmpty)
                                        Left(LogMessage.Error("Message signature not verified"))
                                    else
                                        Right(())
                                verified
                            })
                    }
                    yield BsonETL.put(doc, info.outputField, BsonBinary(bar.getBytes))

                // On success the updated document is emitted; on failure the original document and
                // the first error go to cxt.logRecord.
                ret.value.flatMap {
                    case Right(d)     => Task.now(d)
                    case Left(msg)    => cxt.logRecord(doc, msg)
                }
            }
        }

    /**
     * Besides converting the Try, a failure is written to the class log with the full throwable,
     * while the returned message holds only its getMessage text.
     */
    def logError[T](t: Try[T]): Either[LogMessage, T] =
        t match {
            case Success(value) => Right(value)
            case Failure(t2) =>
                log.error(s"Can't decrypt: $t2")
                Left(LogMessage.Error(s"Cannot decrypt: ${t2.getMessage}"))
        }
}
