/*
 * Registers the PGP step builders and their translations, and gives those steps helpers that read
 * a record field as text or bytes. String fields always pass through Crypt.encPrefixDecrypt first,
 * while binary fields are returned unchanged. A single lazily built SOP instance does the
 * dearmoring.
 */
package ambience.etl.pgp

import scala.util.chaining.scalaUtilChainingOps

import ambience.bson.BsonETL
import ambience.etl.StepBuilderRegistry.addI18N
import ambience.etl._
import ambience.etl.serverui.PanelBuilder
import com.alvator.arch.Crypt
import com.alvator.arch.LoggingHelper2
import com.alvator.gravity.Gravity.UTF_8
import org.bson.BsonBinary
import org.mongodb.scala.bson.BsonString
import org.pgpainless.sop.SOPImpl
import sop.SOP

object PGPCategory extends ETLNodeCategory with LoggingHelper2:

  def register(): Unit =
    all foreach StepBuilderRegistry.register
    addI18N("etl-pgp")

  /**
   * The category definition builds its step type list from this same list, so a builder added here
   * is also listed in the category.
   */
  lazy val all: List[PanelBuilder] =
    List(AddArmor, DecryptMessage, EncryptMessage, ExtractCert, GenerateKey, RemoveArmor)

  /**
   * Yields None when the field is absent or holds anything other than a string, including binary.
   */
  def getString(doc: ETLRecord, field: String): Option[String] = BsonETL.get(doc, field) match
    case Some(bs: BsonString) => bs.getValue.pipe(Crypt.encPrefixDecrypt).pipe(Some(_))
    case _                    => None

  /**
   * A decrypted string becomes its UTF-8 bytes.
   */
  def getStringBytes(doc: ETLRecord, field: String): Option[Array[Byte]] = BsonETL.get(doc, field) match
    case Some(bs: BsonString) => bs.getValue.pipe(Crypt.encPrefixDecrypt).getBytes(UTF_8).pipe(Some(_))
    case Some(bb: BsonBinary) => bb.getData.pipe(Some(_))
    case _                    => None

  /**
   * A string field yields None here.
   */
  def getBytes(doc: ETLRecord, field: String): Option[Array[Byte]] = BsonETL.get(doc, field) match
    case Some(bs: BsonBinary) => bs.getData.pipe(Some(_))
    case _                    => None

  // Binary values are taken as they are; string values are decrypted and then dearmored
  def getUnarmoredBytes(doc: ETLRecord, field: String): Option[Array[Byte]] = BsonETL.get(doc, field) match
    case Some(bb: BsonBinary) => bb.getData.pipe(Some(_))
    case Some(bs: BsonString) => bs.getValue.pipe(Crypt.encPrefixDecrypt).pipe(sopImpl.dearmor.data(_).getBytes).pipe(Some(_))
    case _                    => None

  override lazy val definition: ETLStepCategory = ETLStepCategory("Category.pgp", all.map(_.stepType))

  /**
   * Built on first use.
   */
  lazy val sopImpl: SOP = SOPImpl()
