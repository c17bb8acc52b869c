/*
 * Holds one credential: nothing, a plain string, an asymmetric private key, or a symmetric secret
 * key.
 */
package ambience.simplesso.oidc

import java.security._
import javax.crypto._

/**
 * Being sealed, pattern matches over these four cases can be checked for exhaustiveness.
 */
sealed trait Secret

case object SecretNone extends Secret
final case class SecretString(value: String) extends Secret
final case class SecretPrivateKey(value: PrivateKey) extends Secret
final case class SecretSecretKey(value: SecretKey) extends Secret
