/*
 * Holds a stored user record, including its hashed password, TOTP value and failed-login count,
 * and converts it into the User model without those fields.
 */
package ambience.simplesso.identity

import ambience.simplesso.IdentityModel.User
import com.alvator.identity.HashedString
import org.mongodb.scala.bson.BsonObjectId

/**
 * When not given, lastPasswordChange is taken in epoch milliseconds at the moment the record is
 * built.
 */
final case class UserPassword(id: BsonObjectId, name: String, enabled: Boolean, password: HashedString,
                              changePassword: Boolean = false,
                              email: String = "", totp: String = "", failedLogins: Int = 0,
                              lastPasswordChange: Long = System.currentTimeMillis()) {
  // the password and totp are left out so they never end up in logs
  override def toString(): String = s"UserPassword($id, $name,$enabled,<masked>,$changePassword,$email,$failedLogins," +
    s"$lastPasswordChange)"

  /**
   * The id becomes its hex string form.
   */
  def asUser(): User = User(id.getValue.toHexString, name, enabled, changePassword, email, lastPasswordChange)
}
