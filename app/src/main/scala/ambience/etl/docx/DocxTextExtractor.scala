/*
 * Defines an ETL step that replaces each record's binary "bytes" field with an array of trimmed,
 * non-empty text lines, using Apache POI's ExtractorFactory to choose an extractor for the
 * content. build wraps toText as a per-record map over the stream, so record order and count are
 * unchanged.
 */
package ambience.etl.docx

import java.io.ByteArrayInputStream

import ambience.etl.Builder.Context
import ambience.etl.{BsonFlow, Builder, BuildError, ETLRecord, ETLStep, ETLStepType}
import monix.reactive.Observable
import org.apache.poi.extractor.ExtractorFactory
import org.bson.BsonBinary
import org.mongodb.scala.bson.{BsonArray, BsonString}

import scala.util.Try

object DocxTextExtractor extends Builder {

  override val stepType: ETLStepType = ETLStepType("docx.TextExtractor")

  override def build(cxt: Context, step: ETLStep): Either[BuildError, BsonFlow] = Right { (observable: Observable[ETLRecord]) =>
    observable.map(toText)
  }

  // Replaces the binary "bytes" field with the document's non-empty text lines; on failure the record is kept as is.
  def toText(doc: ETLRecord): ETLRecord = {
    doc
        .get[BsonBinary]("bytes")
        .map(_.getData)
        .map { bytes =>
          Try {
            val factory = ExtractorFactory.createExtractor(new ByteArrayInputStream(bytes))
            // close runs even when getText throws; that exception then reaches Try, so the
            // original record is returned.
            val lines = (try factory.getText finally factory.close())
                .split("\n")
                .map(_.trim)
                .filter(_.nonEmpty)
                .map(BsonString.apply)

            (doc - "bytes") + ("text" -> BsonArray.fromIterable(lines))
          }
              .getOrElse(doc)
        }
        .getOrElse(doc)
  }

}
