package ambience.a4migration.simplexml

final case class Element(
  label:      String,
  attributes: Map[String, String],
  children:   List[Element],
  text:       String,
) {
  // Direct children with the label come first, then matches from deeper levels.
  def \\(name: String): List[Element] =
    children.filter(_.label == name) ::: children.flatMap(_ \\ name)
  /**
   * Missing "name" attribute yields an empty string.
   */
  def name: String = attributes.getOrElse("name", "")

  override def toString: String =
    // Shows only the child count, not the subtrees.
    s"""Element($label, $attributes, ${children.length} children, "$text")"""
}
