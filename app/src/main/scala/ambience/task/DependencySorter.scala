/*
 * Orders items so each comes after the item it depends on, or returns Left naming unknown
 * referenced ids or items that can never be placed, as in a cycle. Items with an empty dependsOnId
 * seed alt, which places dependents right after their parent.
 */
package ambience.task

object DependencySorter:
  def sort[T <: Dependent](parts : Vector[T]): Either[String, Vector[T]] = {
    // Sorting by id first makes the order among siblings deterministic.
    val sorted: Vector[T] = parts.sortBy(_._id)
    val ids: Set[String] = sorted.map(_._id).toSet - ""
    val dependencies: Set[String] = sorted.map(_.dependsOnId).toSet - ""

    if !dependencies.subsetOf(ids) then
      val unknown: Set[String] = dependencies -- ids
      Left(s"Missing dependencies: ${ unknown.toList.sorted.mkString(", ") }")
    else
      val (linked: Vector[T], independent: Vector[T]) =
        sorted.partition(p => p.dependsOnId.nonEmpty)

      alt(independent.toList, linked.toList).map(_.toVector)
  }

  // Emits each base item followed by the items that depend on it; leftovers mean unresolved dependencies.
  def alt[T <: Dependent](base: List[T], remainder: List[T]): Either[String, List[T]] =
    base match
      case Nil =>
        if remainder.nonEmpty then 
          Left(s"Missing dependencies: ${ remainder.sortBy(_._id).mkString(", ") }")
        else 
          Right(Nil)
      case head :: tail =>
        // Dependents go ahead of tail, so a, b(depends on a), c yields a, b, c.
        val (toAdd, newRemainder) = remainder.partition(_.dependsOnId == head ._id)
        alt(toAdd ::: tail, newRemainder) match
          case Left(err) => Left(err)
          case Right(list) => Right(head :: list)
end DependencySorter
