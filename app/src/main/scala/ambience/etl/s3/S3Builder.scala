/*
 * Builds an S3 client from an AWSInfo, runs fn with it and then closes it, together with any STS
 * client made for it. When access is set, the access and secret keys are decrypted by
 * Crypt.encPrefixDecrypt and used as static credentials; otherwise the SDK's default chain is
 * used. A non-empty roleArn wraps those credentials in an assume-role provider.
 */
package ambience.etl.s3

import java.net.URI

import ambience.etl.s3.S3Category.AWSInfo
import com.alvator.arch.Crypt
import software.amazon.awssdk.auth.credentials.{AwsBasicCredentials, AwsCredentialsProvider, DefaultCredentialsProvider, StaticCredentialsProvider}
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

/** An S3 client for the step's settings, open while fn runs. */
object S3Builder {
  def client[A](info: AWSInfo)(fn: S3Client => A): A = {
    val region = Region.of(info.region)
    // the account's keys (which may be given encrypted), else the SDK's default chain
    val keys: AwsCredentialsProvider =
      if (info.access.nonEmpty)
        StaticCredentialsProvider.create(AwsBasicCredentials.create(Crypt.encPrefixDecrypt(info.access), Crypt.encPrefixDecrypt(info.secret)))
      else DefaultCredentialsProvider.create()

    // with a role, the keys only serve to assume it
    val sts: Option[StsClient] = Option.when(info.roleArn.nonEmpty) {
      val b = StsClient.builder().region(region).credentialsProvider(keys)
      // The builder is mutable, so the override applies to the client built below.
      if (info.stsServiceEndpoint.nonEmpty) b.endpointOverride(URI.create(info.stsServiceEndpoint))
      b.build()
    }
    val credentials: AwsCredentialsProvider = sts match {
      case Some(stsClient) =>
        StsAssumeRoleCredentialsProvider.builder().stsClient(stsClient)
          .refreshRequest(AssumeRoleRequest.builder().roleArn(info.roleArn).roleSessionName(info.roleSessionName).build())
          .build()
      case None => keys
    }

    val s3 = S3Client.builder().region(region).credentialsProvider(credentials).build()
    // Both clients are closed even if fn throws, so fn's result must not use the client after fn
    // returns.
    try fn(s3)
    finally {
      s3.close()
      sts.foreach(_.close())
    }
  }
}
