/*
 * Turns a JWT claim into a token string, with each encoder picking the signing: unsigned, HMAC
 * with the client's own secret, or one shared asymmetric private key.
 */
package ambience.simplesso.oidc

import ambience.simplesso.server.ServerModel.ClientInfo
import pdi.jwt.algorithms.{JwtAsymmetricAlgorithm, JwtHmacAlgorithm}
import pdi.jwt.{JwtCirce, JwtClaim, JwtHeader}

trait ClaimEncoder {
  def encode(clientInfo: ClientInfo, claim: JwtClaim): String
}

object EmptyClaimEncoder extends ClaimEncoder {
  override def encode(clientInfo: ClientInfo, claim: JwtClaim): String = JwtCirce.encode(claim)
}

class HmacEncoder(alg: JwtHmacAlgorithm) extends ClaimEncoder {
  override def encode(clientInfo: ClientInfo, claim: JwtClaim): String = {
    JwtCirce.encode(claim, clientInfo.secret, alg)
  }
}

class RSAEncoder(alg: JwtAsymmetricAlgorithm, spk: SecretPrivateKey) extends ClaimEncoder {
  override def encode(clientInfo: ClientInfo, claim: JwtClaim): String = {
    // The kid header names the key, so verifiers can select the matching public key.
    val header = JwtHeader(alg).withKeyId(OIDC.KeyId)
    JwtCirce.encode(header.toJson, claim.toJson, spk.value, alg)
  }
}
