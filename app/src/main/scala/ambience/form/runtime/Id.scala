/*
 * Parses slash-separated ids such as "a@1/b@2/c" into indexed parent segments plus a leaf name,
 * and turns them into a JsonPath. Dotted names become one field step per part, and each parent's
 * index follows its name. toString writes the same text form back.
 */
package ambience
package form
package runtime

import com.alvator.coredata.JsonProcessor.{JsonPath, Field}

object Id:
  val SeparatorChar = '@'
  val Separator = s"$SeparatorChar"

  // Parses "name@idx/name@idx/leaf"; segments without a valid index are dropped
  def apply(s: String): Id =
    build(s.split('/').toList.reverse)
  end apply

  /**
   * The parts arrive leaf-first, so the head is the leaf. Parent segments that split rejects are
   * dropped, and the rest are reversed back to outer-first order, so "a@1/x/c" gives Id(List(a@1),
   * "c").
   */
  private def build(reverseParts: List[String]): Id =
    reverseParts match
      case Nil          => Id(Nil, "")
      case head :: Nil  => Id(Nil, head)
      case head :: tail =>
        val nested = tail.flatMap(split)
        Id(nested.reverse, head)

  private def split(s: String): Option[Nested] =
    s.indexOf(SeparatorChar) match
      case idx if idx < 0 => None
      case idx =>
        // Cuts at the first '@', so a suffix that is not an integer, as in "a@x", yields None.
        s.substring(idx + 1).toIntOption match
          case None      => None
          case Some(num) => Some(Nested(s.substring(0, idx), num))

  def buildJsonPath(nesting: Id): JsonPath =
    nesting.nested match
      case Nil          => createPath(nesting.id)
      case head :: tail =>
        // For "p.q@0/r@2/s" this builds p / q / 0 / r / 2 / s.
        val path = tail.foldLeft(createPath(head.id) / head.idx) {
          case (path, next) => expand(path, next.id) / next.idx
        }
        expand(path, nesting.id)

  def expand(path: JsonPath, id: String): JsonPath =
    id.split('.').foldLeft(path) { case (path, seg) => path / seg }

  def createPath(name: String): JsonPath =
    name.split('.').toList match
      case Nil          => JsonPath(None, Field(""))
      case head :: Nil  => JsonPath(None, Field(head))
      case head :: tail =>
        tail.foldLeft(JsonPath(None, Field(head))) {
          case (path, name) => path / name
        }

  final case class Nested(id: String, idx: Int):
    override def toString: String = s"$id$Separator$idx"
  end Nested
end Id

final case class Id(nested: List[Id.Nested], id: String):
  override def toString: String =
    if nested.isEmpty then id else nested.mkString("", "/", s"/$id")
end Id
