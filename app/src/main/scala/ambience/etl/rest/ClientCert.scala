/*
 * Builds a PKCS12 key store from a user's two secrets, looked up through the Secrets service.
 * buildKeyStoreFromSecret fetches both secrets, then builds the store inside a Try, and an
 * exception becomes an ErrorEx message. A missing secret gives an Error naming both. buildKeyStore
 * parses the PEM chain and stores the key under the alias with that chain. privateKey strips the
 * PEM armour lines and tries the key algorithms in turn.
 */
package ambience.etl.rest

import java.io.ByteArrayInputStream
import java.security.{KeyFactory, KeyStore, PrivateKey}
import java.security.cert.{Certificate, CertificateFactory}
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

import ambience.api.Secrets
import ambience.module.UserDB.User
import com.alvator.arch.{Elixir, LogMessage}
import monix.eval.Task

import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * A client certificate kept as two secrets: `<name>.Certificate` (the PEM certificate chain) and
 * `<name>.PrivateKey` (the PEM PKCS#8 key), made into a PKCS12 key store whose key has an empty password.
 */
object ClientCert {

  def buildKeyStoreFromSecret(user: User, name: String): Task[Either[LogMessage, KeyStore]] = {
    val secrets = Elixir.get[Secrets]
    for {
      cert <- secrets.getSecret(user, s"$name.Certificate")
      // Both lookups run in sequence, even when the certificate is missing.
      key  <- secrets.getSecret(user, s"$name.PrivateKey")
    } yield (cert, key) match {
      case (Some(c), Some(k)) =>
        Try(buildKeyStore(name, c.value, k.value)).toEither.left.map(ex =>
          LogMessage.ErrorEx(s"Can't build the key store of client certificate $name", ex))
      case _ => Left(LogMessage.Error(s"Client certificate $name needs secrets $name.Certificate and $name.PrivateKey"))
    }
  }

  def buildKeyStore(alias: String, certPem: String, keyPem: String): KeyStore = {
    val certs = CertificateFactory.getInstance("X.509")
      .generateCertificates(new ByteArrayInputStream(certPem.getBytes("US-ASCII"))).asScala.toArray[Certificate]
    val ks = KeyStore.getInstance("PKCS12")
    // load(null, null) initialises an empty store; setKeyEntry needs a loaded store.
    ks.load(null, null)
    ks.setKeyEntry(alias, privateKey(keyPem), Array.emptyCharArray, certs)
    ks
  }

  /** An RSA, EC or DSA key in PKCS#8 PEM. */
  def privateKey(pem: String): PrivateKey = {
    // Drops the BEGIN/END lines; the MIME decoder also tolerates line breaks in the body.
    val body = pem.linesIterator.filterNot(_.startsWith("-----")).mkString
    val spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder.decode(body))
    // The iterator is lazy, so it stops at the first algorithm that parses the key; if none does,
    // the IllegalArgumentException reaches the caller's Try and becomes a Left.
    List("RSA", "EC", "DSA").iterator.map(alg => Try(KeyFactory.getInstance(alg).generatePrivate(spec)))
      .collectFirst { case scala.util.Success(k) => k }
      .getOrElse(throw new IllegalArgumentException("Not a PKCS#8 RSA, EC or DSA private key"))
  }
}
