/*
 * Builds audit records. An Action holds the success flag, the object acted on and the verb, and
 * Success and Failure fill in the flag. A ComponentAuditMessage adds a user and a component to
 * make the AuditMessage that an AuditAppender receives.
 */
package com.alvator.api

import scala.language.implicitConversions

object AuditAPI {

  trait AuditAppender {
    def append(msg: AuditMessage): Unit
  }

  /** What an audited action acted on: one id or several. */
  sealed trait AuditObject

  final case class AuditId(value: String) extends AuditObject

  final case class AuditIds(values: List[String]) extends AuditObject

  /**
   * Lets a bare String stand where an AuditObject is expected, so Success("r1", "delete") acts on
   * AuditId("r1").
   */
  object AuditObject {
    /** Callers name a single object by its id string. */
    implicit def fromString(id: String): AuditObject = AuditId(id)
  }

  final case class Component(module: String, component: String)

  final case class Action(success: Boolean,
                          obj: AuditObject,
                          verb: String,
                          info: Option[String] = None,
                          extras: Map[String, String] = Map.empty)

  final case class AuditMessage(user: String, component: Component, action: Action)

  object Success {
    def apply(obj: AuditObject, verb: String, info: Option[String] = None,
              extras: Map[String, String] = Map.empty): Action =
      Action(success = true, obj, verb, info, extras)

    /** One action over several objects. */
    def bulk(ids: List[String], verb: String, info: Option[String] = None): Action =
      // A bulk action carries no extras; they keep their default empty map.
      Action(success = true, AuditIds(ids), verb, info)
  }

  object Failure {
    def apply(obj: AuditObject, verb: String, info: Option[String] = None,
              extras: Map[String, String] = Map.empty): Action =
      Action(success = false, obj, verb, info, extras)
  }

  /** Builds the messages of one component. */
  final case class ComponentAuditMessage(component: Component) {
    def apply(user: String, action: Action): AuditMessage = AuditMessage(user, component, action)
  }
}
