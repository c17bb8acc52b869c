/*
 * Opens an input stream for a URL, passing the URL, and when auth is used the user and password,
 * through the push context's substitution first.
 */
package com.alvator.data2.datasource.text

import java.io.InputStream

import com.alvator.arch.LoggingHelper2
import com.alvator.arch.util.URLLoader
import com.alvator.arch.util.URLLoader.Auth
import com.alvator.data2.PushContext

object AuthHelper extends LoggingHelper2 {

  def getInputStream(cxt: PushContext, url: String, authMode: String, user: String, pass: String): InputStream = {
    // Only the exact string "None" skips auth; any other value is passed to Auth as the mode.
    if (authMode == "None") {
      log.debug("No auth")
      URLLoader.getInputStream(cxt.substitute(url))
    } else {
      log.info(s"$authMode auth")
      val auth = Auth(authMode, cxt.substitute(user), cxt.substitute(pass))
      URLLoader.getAuthInputStream(cxt.substitute(url), Some(auth))
    }
  }
}
