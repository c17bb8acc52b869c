/*
 * Checks a username and password by binding to LDAP as that user, then reads the user's mail
 * attribute to build a user record. matches calls isValid, which builds the user's DN from the uid
 * attribute and the first configured users OU. It opens a context bound with those credentials
 * through buildContext and searches the OU for that uid. A blank password, no configured OU, any
 * exception, or a missing mail value all give None.
 */
package ambience.ldapsso

import java.util.Hashtable
import javax.naming.Context
import javax.naming.directory.Attributes
import javax.naming.directory.BasicAttributes
import javax.naming.ldap.InitialLdapContext

import scala.jdk.CollectionConverters._

import cats.syntax.option._

import com.alvator.arch.LoggingHelper2

import ambience.ldapsso.LDAPUserDB.LDAPConfig
import ambience.simplesso.server.ServerModel._
import ControlBuilder.controls
import monix.eval.Task

class LDAPDirectLookup(ldapConfig: LDAPConfig) extends LDAPLookup with LoggingHelper2 {

  /**
   * Constructing the context performs the bind, so wrong credentials throw here rather than at
   * search time.
   */
  def buildContext(dn: String, password: String): InitialLdapContext = {
    val envParameters = Map(
      Context.INITIAL_CONTEXT_FACTORY       -> ldapConfig.cxtFactory,
      "com.sun.jndi.ldap.connect.timeout"   -> ldapConfig.connectTimeout.toMillis.toString,
      "com.sun.jndi.ldap.read.timeout"      -> ldapConfig.readTimeout.toMillis.toString,
      Context.PROVIDER_URL                  -> ldapConfig.url,
      Context.SECURITY_PROTOCOL             -> ldapConfig.protocol,
      Context.SECURITY_AUTHENTICATION       -> ldapConfig.method,
      Context.SECURITY_PRINCIPAL            -> dn,
      Context.SECURITY_CREDENTIALS          -> password
    )
    new InitialLdapContext(new Hashtable[String, String](envParameters.asJava), controls)
  }

  /**
   * isValid runs as soon as matches is called, and Task.now only wraps its result; the record is
   * never flagged and carries empty JSON.
   */
  def matches(name: Username, password: Password): Task[Option[UserRecord]] = {
    isValid(name.value, password.value) match {
      case Some(email) =>
        val sub = Sub(name.value)
        val json = Json("{}")
        Task.now(UserRecord(sub, name, email, false, json).some)
      case None =>
        Task.now(none[UserRecord])
    }
  }

  def isValid(user: String, password: String): Option[Email] =
    // Rejecting blank passwords means an empty credential never reaches a bind, which LDAP may
    // treat as unauthenticated and accept.
    if (password.trim.isEmpty) None
    else
      ldapConfig.users.headOption match {
        case Some(usersOU) =>
          if (ldapConfig.users.length > 1) log.warn(s"Only using first users entry ($usersOU) in direct mode")
          // The user's DN is the uid part in front of the users OU
          val part = LDAP.IdPart(ldapConfig.uidAttribute, user)
          val dn = LDAP.Id(part :: LDAP.Id.parse(usersOU).parts.reverse).toString
          try {
            val userContext = buildContext(dn, password)
            try {
            val attrs: Attributes = new BasicAttributes(ldapConfig.uidAttribute, user)
            // Matches entries whose uid attribute equals the user and returns only the mail
            // attribute.
            val result = userContext.search(usersOU, attrs, Array(ldapConfig.mailAttribute)).asScala.toList
            if (ldapConfig.debug) log.info(s"isValid returns ${result.mkString("\n")}")
            // Only the first result counts; a missing entry, attribute or value each yield None.
            for {
              f <- result.headOption
              att <- Option(f.getAttributes.get(ldapConfig.mailAttribute))
              email <- Option(att.get)
            } yield Email(email.toString)
            } finally userContext.close()
          } catch {
            // Bind failures such as a wrong password land here too, so every error becomes a
            // failed login.
            case ex: Exception =>
              log.info(s"isValid fails with: $ex")
              ex.printStackTrace()
              None
          }
        case None =>
          None
      }

}
