/*
 * Reads facts from a Subject by principal class. Token, domain and user lookups return a value
 * only when exactly one principal of that class exists. Group names are all listed. The admin,
 * anonymous and change-password checks are true when at least one principal of their class exists.
 */
package com.alvator
package arch
package security

import java.security.Principal
import javax.security.auth.Subject

import scala.language.postfixOps

object SecurityHelper {

  import scala.jdk.CollectionConverters._

  /**
   * With several matching principals, the one returned depends on the set's iteration order.
   */
  def getPrincipal[T <: Principal](subject: Subject, t: Class[T]): Option[T] = {
    subject.getPrincipals[T](t).asScala headOption
  }

  def getToken(subject: Subject): Option[Token] = {
    val ts = subject.getPrincipals(classOf[TokenPrincipal])
    if (ts.size () == 1) Some(Token(ts.iterator().next().getName)) else None
  }

  def getDomain(subject: Subject): Option[Domain] = {
    val dp = subject.getPrincipals(classOf[DomainPrincipal])
    if (dp.size () == 1) Some(Domain(dp.iterator ().next ().getName)) else None
  }

  def getUserName(subject: Subject): Option[String] = {
    val us = subject.getPrincipals(classOf[UserPrincipal])
    if (us.size() == 1) Some(us.iterator().next().getName) else None
  }

  def getGroupNames(subject: Subject): List[String] =
    subject.getPrincipals[GroupPrincipal](classOf[GroupPrincipal]).asScala.map(_.getName).toList

  /**
   * Combines the user, "*" for a subject that is not anonymous, and the groups. For example, user
   * "ann" in group "dev" who is not anonymous gives {"ann", "*", "dev"}; duplicates collapse.
   */
  def getCredentials(subject: Subject): Set[String] = {
    val user = getUserName(subject)
    val any = if (isAnon(subject)) Nil else List("*")
    val groups = getGroupNames(subject)
    (user match {
      case Some(u) => u :: any ::: groups
      case None => any ::: groups
    }).toSet
  }

  def isAdmin(subject: Subject): Boolean =
    subject.getPrincipals(classOf[AdminPrincipal]).size > 0

  def isAnon(subject: Subject): Boolean =
    subject.getPrincipals(classOf[AnonymousPrincipal]).size > 0

  def isChangePassword(subject: Subject): Boolean =
    subject.getPrincipals(classOf[ChangePasswordPrincipal]).size > 0

}
