/*
 * Holds the current Credentials in a DynamicVariable that starts as null, and answers identity and
 * group questions from it. Every withCredentials overload goes through setCredentials, so
 * credentials apply only while the given code runs and the earlier value comes back afterwards,
 * which allows nesting. getSubject and getCredentials convert between Credentials and a Subject,
 * the latter reading through SecurityHelper. Getters other than credentials and isAuthenticated
 * dereference the current value, so they throw when none is set.
 */
package com.alvator.arch.security

import java.util.{HashSet => JHashSet}
import javax.security.auth.Subject
import javax.swing.SwingUtilities

import com.alvator.arch._

import scala.util.DynamicVariable

// wraps creds (get/set) in a Java Subject
// DynamicVariable allows nested overrides of the current credentials
// Allows override of 'Authentication' with different creds
object Authentication extends LoggingHelper2 {

  private val _identity: DynamicVariable[Credentials] = new DynamicVariable(null)

  // Getters
  def credentials(): Credentials = _identity.value
  def domain(): Domain = ???
  def username(): String = _identity.value.username
  def token(): Token = _identity.value.token
  def groups(): Set[String] = _identity.value.groups

  /**
   * Wrapping in Option turns the initial null into false.
   */
  def isAuthenticated: Boolean = Option(_identity.value).isDefined
  def isAnon: Boolean = _identity.value.isAnon
  def changePassword: Boolean = _identity.value.changePassword.value

  def withCredentials[Q](creds: Credentials)(fn: => Q): Q = setCredentials(creds, fn)

  def withCredentials(creds: Credentials, r: Runnable): Unit =
    setCredentials(creds, r.run())

  def withCredentials[A, Q](creds: Credentials, a: A)(fn: A => Q): Q =
    setCredentials(creds, fn(a))

  def withCredentials[A, B, Q](creds: Credentials, a: A, b: B)(fn: (A, B) => Q): Q =
    setCredentials(creds, fn(a, b))

  def withCredentials[A, B, C, Q](creds: Credentials, a: A, b: B, c: C)(fn: (A, B, C) => Q): Q =
    setCredentials(creds, fn(a, b, c))

  def isAdmin(): Boolean = _identity.value.isAdmin
  /**
   * A username equal to g matches before groups are read. A trailing "*" is a prefix test, so
   * "dev*" matches "devops". A trailing "!" is stripped and needs that exact group, so "ops!"
   * needs "ops". The "*" test runs first.
   */
  def hasGroup(g: String): Boolean = username() match {
    case `g` => true
    case _ =>
      val all = groups()
      g match {
        case test if test.endsWith("*") =>
          val which = test.substring(0, test.length - 1)
          all.exists(_.startsWith(which))
        case not if not.endsWith("!") =>
          all.contains(not.substring(0, not.length - 1))
        case _ =>
          groups().contains(g)
      }
  }

  /**
   * True if any entry equals the username or matches a group under the same rules as the
   * single-name form; an empty set gives false.
   */
  def hasGroup(gs: Set[String]): Boolean = if (gs.contains(username())) true else {
    val all = groups()
    gs exists {
      case test if test.endsWith("*") =>
        val which = test.substring(0, test.length - 1)
        all.exists(_.startsWith(which))
      case not if not.endsWith("!") =>
        all.contains(not.substring(0, not.length - 1))
      case yes =>
        all.contains(yes)
    }
  }

  /**
   * Flattens the names to their string values and applies the set rules.
   */
  def hasGroup(names: Names): Boolean = {
    hasGroup(names.values.map(_.value))
  }
  def swingCredentials(creds: Credentials): Unit = {
    // Does nothing when headless is "true". Otherwise it assigns the value on the event dispatch
    // thread, directly if already there, else via invokeAndWait, which blocks until it is done.
    if ("true" != System.getProperty("java.awt.headless")) {
      if (SwingUtilities.isEventDispatchThread()) _identity.value = creds
      else {
        SwingUtilities.invokeAndWait(() => _identity.value = creds)
      }
    }
  }
  /**
   * A missing token or user becomes an empty value; the admin, anonymous and change-password flags
   * come from the presence of the matching principals.
   */
  def getCredentials(subject: Subject): Credentials = Credentials(
    SecurityHelper.getToken(subject).getOrElse(Token("")),
    SecurityHelper.getUserName(subject).getOrElse(""),
    SecurityHelper.getGroupNames(subject).toSet,
    Credentials.IsAdmin(SecurityHelper.isAdmin(subject)),
    Credentials.IsAnon(SecurityHelper.isAnon(subject)),
    Credentials.ChangePassword(SecurityHelper.isChangePassword(subject)))
  /**
   * Adds only token, user and group principals, so no domain, admin, anonymous or change-password
   * principal is present.
   */
  def getSubject(creds: Credentials): Subject = {
    val principals = new JHashSet[java.security.Principal]
    principals.add(new TokenPrincipal(creds.token.value))
    principals.add(new UserPrincipal(creds.username))
    creds.groups.foreach (g => principals.add(new GroupPrincipal(g)))
    val empty = new JHashSet[AnyRef]
    new Subject(false, principals, empty, empty)
  }

  /**
   * Token, domain and user counts are checked in that order, and each must be exactly one; the
   * first failing count is logged and gives false.
   */
  def isValidSubject(subject: Subject): Boolean = {
    val tokens = subject.getPrincipals(classOf[TokenPrincipal])
    val domains = subject.getPrincipals(classOf[DomainPrincipal])
    val users = subject.getPrincipals(classOf[UserPrincipal])
    if (tokens.size != 1) {
      log.error(s"subject has ${tokens.size} TokenPrincipal(s)")
      false
    } else if (domains.size != 1) {
      log.error(s"subject has ${domains.size} DomainPrincipal(s)")
      false
    } else if (users.size != 1) {
      log.error(s"subject has ${users.size} UserPrincipal(s)")
      false
    } else true
  }

  /**
   * withValue restores the previous value even if fn throws.
   */
  private def setCredentials[Q](c: Credentials, fn: => Q): Q = _identity.withValue(c)(fn)

}
