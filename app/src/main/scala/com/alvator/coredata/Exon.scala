package com.alvator.coredata

/** A plain value model for documents: the types BSON documents carry, without BSON itself. */
object Exon {
  sealed trait EValue

  case object ENull extends EValue
  final case class EString(value: String) extends EValue
  final case class EBoolean(value: Boolean) extends EValue
  final case class EInt(value: Int) extends EValue
  final case class ELong(value: Long) extends EValue
  final case class EDouble(value: Double) extends EValue
  final case class EDecimal(value: BigDecimal) extends EValue
  /** Milliseconds since the epoch. */
  final case class ETimestamp(value: Long) extends EValue
  final case class EBinary(value: Array[Byte]) extends EValue
  final case class EList(value: List[EValue]) extends EValue
  final case class EObject(value: Map[String, EValue]) extends EValue
}
