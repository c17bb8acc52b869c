/*
 * Mixin giving subclasses protected shortcuts that forward to Authentication, so they read the
 * same current credentials.
 */
package com.alvator.arch.security

import com.alvator.arch._

// Helper methods for Authentication
trait AuthenticationInfo {

  protected def isAdmin(): Boolean = Authentication.isAdmin()
  protected def isAuthenticated(): Boolean = Authentication.isAuthenticated

  protected def isAnon: Boolean = Authentication.isAnon
  protected def credentials(): Credentials = Authentication.credentials()
  protected def domain(): Domain = Authentication.domain()
  protected def username(): String = Authentication.username()

}
