/*
 * Wraps a record and exposes its signature metadata as string accessors. The companion builds a
 * holder from the signature document stored in the context.
 */
package ambience.ocr.etl

import org.mongodb.scala.bson._

import ambience.etl.ETLRecord
import ambience.etl.Builder.Context
import ambience.ocr.etl.OCRSignature.SIGNATURE_DOC
import cats.implicits._

class SignatureHolder(val doc: ETLRecord) {
  /**
   * Each accessor falls back to an empty string when get yields nothing.
   */
  def formId: String      = doc.get[BsonString]("formId").map(_.getValue).getOrElse("")
  def formName: String    = doc.get[BsonString]("formName").map(_.getValue).getOrElse("")
  def workflowId: String  = doc.get[BsonString]("workflowId").map(_.getValue).getOrElse("")
  def instanceId: String  = doc.get[BsonString]("instanceId").map(_.getValue).getOrElse("")
  def location: String    = doc.get[BsonString]("location").map(_.getValue).getOrElse("")
  def hostId: String      = doc.get[BsonString]("hostId").map(_.getValue).getOrElse("")
  def hostPath: String    = doc.get[BsonString]("hostPath").map(_.getValue).getOrElse("")
}

object SignatureHolder {
  def toRight(cxt: Context): Either[String, SignatureHolder] =
    cxt.get(SIGNATURE_DOC) match {
      // Only a document value qualifies. A missing key or any other value type gives a Left naming
      // the key.
      case Some(bv) if bv.isDocument => new SignatureHolder(Document(bv.asDocument)).asRight
      case _ => s"No Signature doc field '$SIGNATURE_DOC' found in cxt".asLeft
    }
}
