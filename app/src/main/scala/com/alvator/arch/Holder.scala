package com.alvator.arch

/**
 * A settable cell. Unset it holds null (`value`) and `isDefined` is false. A holder equals another
 * holder with an equal value, and equals a plain value equal to the one it holds, so
 * `holder != newValue` tells whether a set would change it.
 */
class Holder[T] {
  private var _value: T = null.asInstanceOf[T]
  private var _defined = false

  def value: T = _value

  def isDefined: Boolean = _defined

  def set(v: T): Unit = {
    _value = v
    _defined = true
  }

  override def equals(o: Any): Boolean = o match {
    case h: Holder[?] => h.isDefined == isDefined && h.value == value
    case x => isDefined && value == x
  }

  override def hashCode: Int = if (value == null) 0 else value.hashCode
}

/**
 * A settable optional cell.
 */
class Holder2[T] {
  private var _value: Option[T] = None

  def set(v: Option[T]): Unit = _value = v

  def getOrElse(default: => T): T = _value.getOrElse(default)
}
