/*
 * Defines the mutable node interface that VElement and EmptyNode implement. EmptyNode is a leaf
 * with no parent and no children that converts to VNode.empty and rejects setting a parent and
 * every child access with UnsupportedOperationException.
 */
package com.alvator.vdom.mutable

trait VNode:
  def toVNode: com.alvator.vdom.VNode
  def parent: Option[VElement]
  def parent(p: VElement): Unit
  def childCount: Int
  def child(i: Int): VNode
  def removeChild(c: VNode): Unit
  def setChild(i: Int, vn: VNode): Unit

final case class EmptyNode() extends VNode:
  def toVNode: com.alvator.vdom.VNode = com.alvator.vdom.VNode.empty
  def parent: Option[VElement] = None
  def parent(p: VElement): Unit = throw new UnsupportedOperationException()
  def childCount = 0
  def child(i: Int): VNode = throw new UnsupportedOperationException()
  def removeChild(c: VNode): Unit = throw new UnsupportedOperationException()
  def setChild(i: Int, vn: VNode): Unit = throw new UnsupportedOperationException()
