/*
 * Models a record editor's configuration: the dataset it edits, its scripts, its fields with their
 * per-type constraints, its permissions and its ETL hooks. It also models the payloads for new and
 * edited records, and the result codes of storage operations. Circe codecs in the companion
 * objects turn the editor and its nested parts to and from JSON, and the package-private
 * visibility keeps them for this package's use. Most codecs are derived. DatasetDefinition and
 * FieldName map to bare strings. The template values at the end encode default-valued instances,
 * so callers get a full JSON skeleton with every key present.
 */
package ambience.recordeditor

import com.alvator.coredata.Data
import com.alvator.coredata.Data.given
import io.circe.Decoder.Result
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.syntax.given
import io.circe.{Decoder, Encoder, HCursor, Json, KeyDecoder, KeyEncoder}

object Model:

  /**
   * Wraps the dataset name; as a value class it adds no allocation at runtime in most uses.
   */
  final case class DatasetDefinition(name: String) extends AnyVal
  /**
   * Pairs a database name with its collection names; no codec is declared for it here.
   */
  final case class DbCollection(dbName: String, collections: List[String])
  /**
   * Groups named chain definitions under an id; each chain carries a flag saying whether it
   * validates.
   */
  final case class ChainSetDefinition(id: String, name: String, chains: List[ChainDefinition])
  final case class ChainDefinition(name: String, validation: Boolean)
  /**
   * Every parameter has a default, so RecordEditor() is a blank editor that RecordEditorJson is
   * built from. The defaults allow adding and deleting, turn both exports off, enable layout
   * scripts with empty bodies and disable edit scripts. The two Option fields are None, which the
   * derived encoder writes as JSON null.
   */
  final case class RecordEditor(_id: String = "",
                                                                        name: String = "",
                                                                        owner: String = "",
                                                                        dataset: DatasetDefinition = DatasetDefinition(""),
                                                            customSearch: CustomSearch = CustomSearch("", ""),
                                                            layoutScripts: LayoutScripts = LayoutScripts(true, "", ""),
                                                            editScripts: EditScripts = EditScripts(false,"", "",
                                                              "", "", ""),
                                                                        fields: List[RecordField] = Nil,
                                                                        canAdd: Boolean = true,
                                                            canDelete: Boolean = true,
                                                            canExportCSV: Boolean = false,
                                                            canExportXLSX: Boolean = false,
                                                            showActionsLeft: Boolean = false,
                                                            addedOption: Option[AddedField] = None,
                                                            lastModifiedOption: Option[LastModifiedField] = None,
                                                            etlIntegration: ETLIntegration = ETLIntegration(),
                                                            extraFields: String = "")
  /**
   * Identifies one stored field by display name, path and Data.Type; the Data.Type codec comes
   * from the Data.given import.
   */
  final case class Field(name: String, path: String,
                                                                 dataType: Data.Type)
  /**
   * One editor column. The constraint is kept as raw JSON, and the default is an empty object, so
   * the typed constraint classes below are decoded from it separately. The default choiceOption
   * reads ChoiceOptionJson, which therefore must already be initialised when RecordField() is
   * first called.
   */
  final case class RecordField(field: Field = Field("", "", Data.StringType),
                                                      editable: Boolean = true,
                                                      canAdd: Boolean = true,
                                                      visible: Boolean = true,
                                                      dependsOn: String = "",
                                                      format: Option[String] = None,
                                                      choiceOption: ChoiceOption = ChoiceOption("", ChoiceOptionJson),
                                                      constraint: Json = Json.obj())
  final case class CustomSearch(init: String, results: String)
  /**
   * Describes one filter on a field, with an optional JSON operand; no codec is declared for it
   * here.
   */
  final case class FilterMemento(field: String, dataType: Data.Type, operation: String, valueOpt: Option[Json] = None)
  final case class LayoutScripts(enabled: Boolean, display: String,
                                                                         header: String)
  final case class EditScripts(enabled: Boolean, preHolder: String,
                                                                       preDisplay: String, preUI: String,
                                                                       postUI: String, postHolder: String)
  /**
   * All three parts are optional, so a record without creation metadata still fits.
   */
  final case class AddedField(added: Option[String],
                                                                      addedBy: Option[String],
                                                                      addedByName: Option[String])
  final case class LastModifiedField(lastModified: Option[String],
                                                                             lastModifiedBy: Option[String],
                                                                             lastModifiedByName: Option[String])
  final case class FieldName(value: String) extends AnyVal
  /**
   * Holds one chain name per lifecycle event, for validation and for after-action hooks. Each
   * defaults to empty, and ETLIntegrationJson encodes those defaults.
   */
  final case class ETLIntegration(chainSetName: String = "",
                                                          validateAdd: String = "",
                                                          onAdd: String = "",
                                                          validateEdit: String = "",
                                                          onEdit: String = "",
                                                          validateDelete: String = "",
                                                          onDelete: String = "",
                                                          onUndelete: String = "")
  /**
   * The numeric wrappers below all default to None, so an absent number needs no sentinel value.
   */
  final case class IntValue(value: Option[Int] = None) extends AnyVal
  final case class LongValue(value: Option[Long] = None) extends AnyVal
  final case class DoubleValue(value: Option[Double] = None) extends AnyVal
  final case class Decimal128Value(value: Option[BigDecimal] = None) extends AnyVal
  /**
   * Keeps the id as raw JSON beside its Data.Type, so ids stored as strings, numbers or other
   * types can be carried the same way.
   */
  final case class RecordId(id: Json, dataType: Data.Type)
  /**
   * Gives each new value together with its Field, so the path and type travel alongside the value.
   */
  final case class NewRecord(recordEditorId: String, fields: List[(Field, Json)])
  /**
   * recordEditorId defaults to empty, so an edit can be built from just the id and the changed
   * fields.
   */
  final case class EditRecord(recordId: RecordId, fields: List[(Field, Json)], recordEditorId: String = "")
  final case class ChoiceOption(choiceType: String, option: Json)
  final case class ChoiceSource(database: String, collection: String, field: String)
  /**
   * Bounds the character length and holds a pattern for string fields.
   */
  final case class StringConstraint(charLengthMin: Int, charLengthMax: Int, regex: String)
  final case class BooleanConstraint(multiRowEdit: Boolean = false)
  /**
   * Both bounds are optional; the default value is 0 when none is given.
   */
  final case class Int32Constraint(min: Option[Int],
                                   max: Option[Int],
                                   defaultValue: Int = 0) extends NumericConstraint[Int]
  final case class Int64Constraint(min: Option[Long],
                                   max: Option[Long],
                                   defaultValue: Long = 0) extends NumericConstraint[Long]
  final case class DoubleConstraint(min: Option[Double],
                                    max: Option[Double],
                                    defaultValue: Double = 0.0) extends NumericConstraint[Double]
  /**
   * The default is BigDecimal.decimal(0.0), built from the decimal form of the Double rather than
   * its exact binary value.
   */
  final case class DecimalConstraint(min: Option[BigDecimal],
                                     max: Option[BigDecimal],
                                     defaultValue: BigDecimal = BigDecimal.decimal(0.0))
    extends NumericConstraint[BigDecimal]
  /**
   * Time limits and defaults are held as strings; no codec is declared for this class here.
   */
  final case class TimeConstraint(minTime: String,
                                  maxTime: String,
                                  allowEmpty: Boolean,
                                  defaultTime: String,
                                  defaultTimeOption: String)

  /**
   * Being sealed, it has exactly the four implementors above, so code can read min, max and
   * defaultValue generically over T.
   */
  sealed trait NumericConstraint[T] {
    val min: Option[T]
    val max: Option[T]
    val defaultValue: T
  }
  /**
   * Being sealed, with eight case objects, a match on the outcome of an operation can be checked
   * for exhaustiveness.
   */
  sealed trait IOCode
  case object Success extends IOCode
  case object NotOwner extends IOCode
  case object AlreadyExists extends IOCode
  case object NotFound extends IOCode
  case object AccessDenied extends IOCode
  case object InvalidName extends IOCode
  case object InvalidContent extends IOCode
  case object MarshallingError extends IOCode

  object RecordEditor {
    /**
     * Derivation needs encoders for every nested type, found in their companions. Lazy vals are
     * built on first use, so the order in which companions initialise does not matter.
     */
    protected[recordeditor] implicit lazy val encoder: Encoder[RecordEditor] = deriveEncoder[RecordEditor]
    protected[recordeditor] implicit lazy val decoder: Decoder[RecordEditor] = deriveDecoder[RecordEditor]
  }

  object Field {
    protected[recordeditor] implicit lazy val encoder: Encoder[Field] = deriveEncoder[Field]
    protected[recordeditor] implicit lazy val decoder: Decoder[Field] = deriveDecoder[Field]
  }

  object RecordField {
    protected[recordeditor] implicit lazy val encoder: Encoder[RecordField] = deriveEncoder[RecordField]
    protected[recordeditor] implicit lazy val decoder: Decoder[RecordField] = deriveDecoder[RecordField]
  }

  object CustomSearch {
    protected[recordeditor] implicit lazy val encoder: Encoder[CustomSearch] = deriveEncoder[CustomSearch]
    protected[recordeditor] implicit lazy val decoder: Decoder[CustomSearch] = deriveDecoder[CustomSearch]
  }

  object LayoutScripts {
    protected[recordeditor] implicit lazy val encoder: Encoder[LayoutScripts] = deriveEncoder[LayoutScripts]
    protected[recordeditor] implicit lazy val decoder: Decoder[LayoutScripts] = deriveDecoder[LayoutScripts]
  }

  object EditScripts {
    protected[recordeditor] implicit lazy val encoder: Encoder[EditScripts] = deriveEncoder[EditScripts]
    protected[recordeditor] implicit lazy val decoder: Decoder[EditScripts] = deriveDecoder[EditScripts]
  }

  object AddedField {
    protected[recordeditor] implicit lazy val encoder: Encoder[AddedField] = deriveEncoder[AddedField]
    protected[recordeditor] implicit lazy val decoder: Decoder[AddedField] = deriveDecoder[AddedField]
  }

  object LastModifiedField {
    protected[recordeditor] implicit lazy val encoder: Encoder[LastModifiedField] = deriveEncoder[LastModifiedField]
    protected[recordeditor] implicit lazy val decoder: Decoder[LastModifiedField] = deriveDecoder[LastModifiedField]
  }

  object ETLIntegration {
    protected[recordeditor] implicit lazy val encoder: Encoder[ETLIntegration] = deriveEncoder[ETLIntegration]
    protected[recordeditor] implicit lazy val decoder: Decoder[ETLIntegration] = deriveDecoder[ETLIntegration]
  }

  object ChoiceOption {
    protected[recordeditor] implicit lazy val encoder: Encoder[ChoiceOption] = deriveEncoder[ChoiceOption]
    protected[recordeditor] implicit lazy val decoder: Decoder[ChoiceOption] = deriveDecoder[ChoiceOption]
  }

  object StringConstraint {
    protected[recordeditor] implicit lazy val encoder: Encoder[StringConstraint] = deriveEncoder[StringConstraint]
    protected[recordeditor] implicit lazy val decoder: Decoder[StringConstraint] = deriveDecoder[StringConstraint]
  }

  object BooleanConstraint {
    protected[recordeditor] implicit lazy val encoder: Encoder[BooleanConstraint] = deriveEncoder[BooleanConstraint]
    protected[recordeditor] implicit lazy val decoder: Decoder[BooleanConstraint] = deriveDecoder[BooleanConstraint]
  }

  object DatasetDefinition {
    // A dataset definition is read and written as a plain JSON string
    protected[recordeditor] implicit val encoder: Encoder[DatasetDefinition] = new Encoder[DatasetDefinition] {
      override def apply(a: DatasetDefinition): Json = Json.fromString(a.name)
    }
    /**
     * Any non-string JSON value fails with the Left from c.as[String], rather than yielding an
     * empty name.
     */
    protected[recordeditor] implicit val decoder: Decoder[DatasetDefinition] = new Decoder[DatasetDefinition] {
      override def apply(c: HCursor): Result[DatasetDefinition] = c.as[String].map(DatasetDefinition.apply)
    }
  }

  object FieldName {
    /**
     * Only a decoder exists despite the name codec; writing FieldName as a map key goes through
     * fieldNameKeyEncoder below.
     */
    protected[recordeditor] implicit val codec: Decoder[FieldName] = new Decoder[FieldName] {
      override def apply(c: HCursor): Result[FieldName] = c.as[String].map(FieldName.apply)
    }
  }

  // JSON templates built from default-valued instances
  val RecordEditorJson: Json = RecordEditor().asJson

  /**
   * Default option JSON for a choice field: new values allowed, no fixed choices, and an empty
   * database, collection and field source. It must stay above RecordFieldJson, because
   * RecordField() reads it and an uninitialised val would put null into that template.
   */
  val ChoiceOptionJson: Json = Json.obj(
    "allowNewValue" -> Json.fromBoolean(true),
    "choices" -> Json.arr(),
    "source"  -> Json.obj(
      "database"   -> Json.fromString(""),
      "collection" -> Json.fromString(""),
      "field"      -> Json.fromString(""))
  )

  /**
   * Encodes a default RecordField: name, path and StringType in field, all flags true, empty
   * dependsOn, null format, the choice template and an empty constraint.
   */
  val RecordFieldJson: Json = RecordField().asJson

  /**
   * Lets maps keyed by FieldName encode as JSON objects whose keys are the raw names.
   */
  given fieldNameKeyEncoder: KeyEncoder[FieldName] = new KeyEncoder[FieldName] {
    def apply(key: FieldName): String = key.value
  }

  /**
   * Never fails: every object key, even an empty one, becomes a FieldName.
   */
  given fieldNameKeyDecoder: KeyDecoder[FieldName] = new KeyDecoder[FieldName] {
    def apply(key: String): Option[FieldName] = Some(FieldName(key))
  }

  /**
   * Yields an object with the eight ETL keys, each set to an empty string.
   */
  val ETLIntegrationJson: Json = ETLIntegration().asJson
