/*
 * Declares lazily created Canon handles named BusinessRules and ChainSets.
 */
package ambience.businessrules

import ambience.framework.Canon

object Collections {
  lazy val BusinessRules = new Canon("BusinessRules")

  lazy val ChainSets = new Canon("ChainSets")
}
