/*
 * Reads the identity section of the system configuration once, when the object is first used, and
 * exposes its password-policy subsection as typed fields. Every key is read eagerly in the
 * constructor, so a missing or wrongly typed key throws a Typesafe Config exception at
 * initialization rather than at later use.
 */
package ambience.simplesso.identity

import com.alvator.arch.Elixir

object IdentityConfig {
  val systemConfig = Elixir.get(classOf[com.alvator.arch.SystemConfig])
  val identityConfig = systemConfig.config.getConfig("elixir.identity")

  val passwordPolicy = new PasswordPolicy(identityConfig.getConfig("password-policy"))

  class PasswordPolicy(policy: com.typesafe.config.Config) {
    val minLength: Int = policy.getInt("minLength")
    val maxLength: Int = policy.getInt("maxLength")
    val notSameAsLogon: Boolean = policy.getBoolean("notSameAsLogon")
    val maxPasswordExpiresDays: Int = policy.getInt("maxPasswordExpiresDays")
    val differentPasswordCount: Int = policy.getInt("differentPasswordCount")

    val mustHaveDigit: Boolean = policy.getBoolean("mustHaveDigit")
    val mustHaveUpperCase: Boolean = policy.getBoolean("mustHaveUpperCase")
    val mustHaveLowerCase: Boolean = policy.getBoolean("mustHaveLowerCase")
    val mustHaveSymbolSet: String = policy.getString("mustHaveSymbolSet")
    val mustNotHaveSymbolSet: String = policy.getString("mustNotHaveSymbolSet")

    /**
     * Login treats zero or a negative value as no lockout and otherwise rejects a user whose
     * stored failed-login count has reached this number.
     */
    val retryAttemptLockoutCount: Int = policy.getInt("retryAttemptLockoutCount")
  }
}
