package ambience.recordeditor

import com.alvator.coredata.Data.given
import io.circe.syntax.given
import io.circe.{Json, KeyDecoder, KeyEncoder}

object Model:
  // JSON templates built from default-valued instances
  val RecordEditorJson: Json = RecordEditor().asJson

  val ChoiceOptionJson: Json = Json.obj(
    "allowNewValue" -> Json.fromBoolean(true),
    "choices" -> Json.arr(),
    "source"  -> Json.obj(
      "database"   -> Json.fromString(""),
      "collection" -> Json.fromString(""),
      "field"      -> Json.fromString(""))
  )

  val RecordFieldJson: Json = RecordField().asJson

  /**
   * Writes the bare name as the key, which is what the decoder reads back.
   */
  given fieldNameKeyEncoder: KeyEncoder[FieldName] = new KeyEncoder[FieldName] {
    def apply(key: FieldName): String = key.name
  }

  given fieldNameKeyDecoder: KeyDecoder[FieldName] = new KeyDecoder[FieldName] {
    // Always returns Some, so every JSON object key decodes to a FieldName and none is rejected.
    def apply(key: String): Option[FieldName] = Some(FieldName(key))
  }

  val ETLIntegrationJson: Json = ETLIntegration().asJson
