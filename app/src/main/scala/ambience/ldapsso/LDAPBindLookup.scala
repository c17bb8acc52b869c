/*
 * Checks a username and password against LDAP and turns a successful check into a user record.
 * isValid binds with the decrypted service account, then findSearchResult searches the configured
 * user bases for an entry whose uidAttribute equals the name. doValidate reads that entry's mail
 * attribute, and checkActualPassword binds again as the entry's DN with the given password. An
 * Email comes back only when both the password bind and the mail lookup succeed. Every failure is
 * logged and becomes None.
 */
package ambience.ldapsso

import java.util.{Hashtable => JHashTable}

import ambience.ldapsso.LDAPUserDB.LDAPConfig
import ambience.simplesso.server.ServerModel.{Email, Json, Password, Sub, UserRecord, Username}
import com.alvator.arch.{Crypt, LoggingHelper2}
import javax.naming.directory.{Attributes, BasicAttributes, SearchResult}
import javax.naming.ldap.InitialLdapContext
import monix.eval.Task

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object LDAPBindLookup {

  /**
   * The bind happens while the context is being built, so a wrong DN or password makes the
   * constructor throw. checkActualPassword relies on this. Timeouts are passed as millisecond
   * strings.
   */
  def buildContext(ldapConfig: LDAPConfig, dn: String, password: String): InitialLdapContext = {
    val envParameters = Map[String, String](
      "java.naming.factory.initial"         -> ldapConfig.cxtFactory,
      "com.sun.jndi.ldap.connect.timeout"   -> ldapConfig.connectTimeout.toMillis.toString,
      "com.sun.jndi.ldap.read.timeout"      -> ldapConfig.readTimeout.toMillis.toString,
      javax.naming.Context.PROVIDER_URL      -> ldapConfig.url,
      javax.naming.Context.SECURITY_PROTOCOL -> ldapConfig.protocol,
      javax.naming.Context.SECURITY_AUTHENTICATION -> ldapConfig.method,
      javax.naming.Context.SECURITY_PRINCIPAL   -> dn,
      javax.naming.Context.SECURITY_CREDENTIALS -> password
    )
    new InitialLdapContext(new JHashTable[String,String](envParameters.asJava), ControlBuilder.controls)
  }
}

class LDAPBindLookup(ldapConfig: LDAPConfig) extends LDAPLookup with LoggingHelper2 {
  import LDAPBindLookup.buildContext

  /**
   * isValid runs eagerly when matches is called. Task.now only wraps a result that has already
   * been computed.
   */
  def matches(name: Username, password: Password): Task[Option[UserRecord]] =
    isValid(name.value, password.value) match {
      case Some(value) =>
        Task.now(Some(UserRecord(Sub(name.value), name, value,
          fakeUser = false, Json("{}"))))

      case None =>
        Task.now(None)
    }

  val EscapeChars: String = ""

  def isValid(user: String, password: String): Option[Email] =
    // A blank password is rejected before any bind, since an empty-password bind can succeed as an
    // unauthenticated bind. The untrimmed password is what gets checked.
    if (password.trim.isEmpty) None
    else {
      try {
        val userContext = buildContext(ldapConfig, ldapConfig.bind.user, Crypt.encPrefixDecrypt(ldapConfig.bind.password))
        try {
          val attrs = new BasicAttributes(ldapConfig.uidAttribute, user)
          findSearchResult(userContext, ldapConfig.users, attrs) match {
            case Some(sr) => doValidate(user, password, sr)
            case None     => None
          }
        } finally {
          // Closing is wrapped in Try so that a failed close cannot replace the result or the
          // original exception.
          Try(userContext.close())
        }
      } catch {
        case np: NullPointerException => // Any null return value from a java call will be handled here
          log.error(s"isValid logic error: $np", np);
          None

        case ex: Exception =>
          log.info(s"isValid fails with: $ex");
          None
      }
    }

  def findSearchResult(userContext: InitialLdapContext,
                       userOUs: List[String], attrs: BasicAttributes): Option[SearchResult] =
    // Bases are tried in list order and the first non-empty search wins. For example, with users =
    // List("ou=a", "ou=b") and no hit in ou=a, ou=b is searched. An empty list gives None.
    userOUs match {
      case Nil => None

      case head :: tail =>
        val ret: List[SearchResult] =
          userContext.search(head, attrs).asScala.toList

        if (ldapConfig.debug)
          log.info(s"findSearchResult($head,$attrs) returns ${ret.mkString("\n")}")

        ret match {
          case Nil => findSearchResult(userContext, tail, attrs)
          case sr :: _ => Some(sr)
        }
    }

  def doValidate(user: String, password: String, sr: SearchResult): Option[Email] = {
    val distinguishedName = sr.getNameInNamespace
    val attrs: Attributes = Option(sr.getAttributes()).getOrElse(new BasicAttributes())
    // A missing mail attribute makes get return null. The Try turns that into None.
    val optMail = Try(attrs.get(ldapConfig.mailAttribute).get.toString).toOption

    log.info(s"Lookup of $user gives us $distinguishedName with mail $optMail")
    if (optMail.isEmpty) {
      log.info(s"Available attributes: ${attrs.getIDs.asScala.toList.mkString(",")}")
    }

    // The password is checked even when no mail was found, but the result is Some only if both
    // succeed.
    if (checkActualPassword(distinguishedName, password)) {
      optMail match {
        case Some(m) => Some(Email(m))
        case None =>
          log.warn(s"Password valid, but no email found for $distinguishedName")
          None
      }
    }
    else None
  }

  def checkActualPassword(dn: String, pass: String): Boolean = {
    val safePass = escape(pass)
    Try {
      buildContext(ldapConfig, dn, safePass)
    } match {
      case Success(ctx) =>
        Try(ctx.close())
        if (ldapConfig.debug) {
          log.info(s"checkActualPassword for $dn succeeds")
        }
        true
      case Failure(ex) =>
        log.info(s"checkActualPassword for $dn fails with $ex")
        false
    }
  }

  /**
   * Newlines and tabs are removed first, and then every character found in EscapeChars gets a
   * backslash in front of it.
   */
  def escape(pass: String): String =
    pass.replace("\n", "").replace("\t", "").flatMap(escapeCh).mkString("")

  def escapeCh(ch: Char): List[Char] = if (EscapeChars contains ch) List('\\', ch) else List(ch)
}
