/*
 * Models a header as an ordered sequence of items, each with a serial and a length, and derives
 * positions from them. Items are found by serial and turned into ids or indices, and their lengths
 * are summed or accumulated into start offsets. Each type has a circe JSON codec, and an item's
 * length is written as an object with a value field.
 */
package ambience
package layout

import io.circe._
import scala.language.implicitConversions

case class Header(
  serial: Long,
  items: Vector[HeaderItem]
) {
  lazy val length: Length =
    Length(items.map(_.length.value).sum)

  def indexOf(hi: HeaderId): HeaderIndex =
    // Yields HeaderIndex(-1) when no item has this serial; if serials repeat, the first match
    // wins.
    HeaderIndex(items.indexWhere(_.serial == hi.serial))

  def shift(hi: HeaderId, shift: Int): HeaderId =
    // Steps shift positions from the item holding hi's serial; an unknown serial starts from -1,
    // and a position outside items makes the Vector lookup throw.
    items(items.indexWhere(_.serial == hi.serial) + shift).id

  def buildStarts(): Vector[Int] = {
    import Header.Starts
    // Running sums starting at 0, so the result has one more entry than items: lengths 3 and 5
    // give 0, 3, 8.
    items.map(_.length.value).foldLeft(Starts()) {
      case (starts, len) => starts.add(len)
    }.value
  }
}
object Header {
  implicit val encoder: Encoder[Header] = Encoder.AsObject.derived[Header]
  implicit val decoder: Decoder[Header] = Decoder.derived[Header]
  /**
   * last always equals the final element of value, so add extends the sum without reading value.
   */
  final case class Starts(value: Vector[Int] = Vector(0), last: Int = 0) {
    def add(n: Int): Starts = {
      val newEnd = last + n
      Starts(value :+ newEnd, newEnd)
    }
  }
}

final case class HeaderItem(
  serial: Long,
  length: Length
) {
  def id: HeaderId = HeaderId(serial)
}
object HeaderItem {
  implicit val encoder: Encoder[HeaderItem] = new Encoder[HeaderItem] {
    def apply(a: HeaderItem): Json = Json.obj(
      ("serial", Json.fromLong(a.serial)),
      ("length", Json.obj(("value", Json.fromInt(a.length.value))))
    )
  }
  implicit val decoder: Decoder[HeaderItem] = new Decoder[HeaderItem] {
    def apply(c: HCursor): Decoder.Result[HeaderItem] = for {
      serial <- c.downField("serial").as[Long]
      length <- c.downField("length").downField("value").as[Int].map(Length(_))
    } yield HeaderItem(serial, length)
  }
}

/* Identify a HeaderItem */
final case class HeaderId(serial: Long) extends AnyVal
object HeaderId {
  implicit val encoder: Encoder[HeaderId] = new Encoder[HeaderId] {
    def apply(a: HeaderId): Json = Json.obj(
      ("serial", Json.fromLong(a.serial))
    )
  }
  implicit val decoder: Decoder[HeaderId] = new Decoder[HeaderId] {
    def apply(c: HCursor): Decoder.Result[HeaderId] = for {
      serial <- c.downField("serial").as[Long]
    } yield HeaderId(serial)
  }
}

/* Position of an item in a Header's items */
final case class HeaderIndex(value: Int) extends AnyVal {
  /**
   * Arithmetic is unchecked, so prev on index 0 gives -1.
   */
  def next(): HeaderIndex = HeaderIndex(value + 1)
  def prev(): HeaderIndex = HeaderIndex(value - 1)
  def +(offset: Int): HeaderIndex = HeaderIndex(value + offset)
  def -(offset: Int): HeaderIndex = HeaderIndex(value - offset)
}
object HeaderIndex {
  /** An index is used as the Int position it holds. */
  implicit def toInt(index: HeaderIndex): Int = index.value
}
