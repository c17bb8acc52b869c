/*
 * Mints a session token for a subject by hashing the domain, current time, principal names and a
 * random number, attaches it as a TokenPrincipal, then requires the subject to pass validation.
 */
package com.alvator.arch.security

import java.security.SecureRandom
import javax.security.auth.Subject

import com.alvator.arch.{Crypt, Domain, Token}

import scala.jdk.CollectionConverters._

object SubjectUtil {
  def addToken(domain: Domain, subject: Subject): Token = {
    val ps = subject.getPrincipals.asScala.map(_.getName).mkString("|")
    val ss = domain.value + "|" + System.currentTimeMillis() + "|" + ps + "|" + new SecureRandom().nextDouble().toString
    val token = domain.value + ":" + Crypt.hash(ss)
    subject.getPrincipals.add(new TokenPrincipal(token))
    if (!Authentication.isValidSubject(subject)){
      throw new IllegalStateException("Not valid subject")
    }
    Token(token)
  }
}
