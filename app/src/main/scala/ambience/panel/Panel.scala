package ambience.panel

import io.circe.{Encoder, Json}
import io.circe.generic.semiauto.deriveEncoder
import io.circe.syntax._

/**
 * A form the browser draws from its items; each item's setup JSON carries what its kind of
 * field needs (value, choices, limits).
 */
final case class Panel(items: List[Panel.Item])

object Panel {

  final case class ItemType(value: String) extends AnyVal

  final case class Item(itemType: ItemType, id: String, label: String, setup: Json)

  val Text: ItemType     = ItemType("Text")
  val Checkbox: ItemType = ItemType("Checkbox")
  val File: ItemType     = ItemType("File")

  final case class TextSetup(value: String)

  final case class CheckboxSetup(value: Boolean)

  /** maxSize in bytes; no allowed extensions means any file. */
  final case class FileSetup(maxSize: Long, allowedExtensions: Set[String] = Set.empty)

  final case class SelectChoice(label: String, value: Json)

  final case class TagChoice(label: String, value: Json)

  final case class CheckboxGroupChoice(label: String, value: String)

  /** Setup of a Text item holding value. */
  def text(value: String): Json = TextSetup(value).asJson

  implicit val itemTypeEncoder: Encoder[ItemType]                       = Encoder.encodeString.contramap(_.value)
  implicit val textSetupEncoder: Encoder[TextSetup]                     = deriveEncoder
  implicit val checkboxSetupEncoder: Encoder[CheckboxSetup]             = deriveEncoder
  implicit val fileSetupEncoder: Encoder[FileSetup]                     = deriveEncoder
  implicit val selectChoiceEncoder: Encoder[SelectChoice]               = deriveEncoder
  implicit val tagChoiceEncoder: Encoder[TagChoice]                     = deriveEncoder
  implicit val checkboxGroupChoiceEncoder: Encoder[CheckboxGroupChoice] = deriveEncoder
  implicit val itemEncoder: Encoder[Item]                               = deriveEncoder
  implicit val encoder: Encoder[Panel]                                  = deriveEncoder
}
