/*
 * Builds LDAP paged-results request controls from the paging flag and page size, both read lazily
 * from config on first use.
 */
package ambience.ldapsso

import com.alvator.arch.Elixir
import com.typesafe.config.Config
import javax.naming.ldap.Control
import javax.naming.ldap.PagedResultsControl

object ControlBuilder {
  lazy val PagingEnabled: Boolean = Elixir.get[Config].getBoolean("ambience.ldap-sso.paging.enabled")
  lazy val PagingSize: Int = Elixir.get[Config].getInt("ambience.ldap-sso.paging.size")

  lazy val controls: Array[Control] = {
    if(!PagingEnabled) Array[Control]()
    else Array[Control](new PagedResultsControl(PagingSize, true))
  }

  /**
   * Carries the cookie from the previous page's response so the next page continues the search.
   */
  def controlsWithCookie(bytes: Array[Byte]): Array[Control] = {
    if(!PagingEnabled) Array[Control]()
    else Array[Control](new PagedResultsControl(PagingSize, bytes, true))
  }
}
