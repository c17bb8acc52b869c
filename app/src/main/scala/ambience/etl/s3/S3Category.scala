package ambience.etl.s3

import java.io.File

import scala.jdk.CollectionConverters._

import ambience.etl.{Builder, ETLNodeCategory, ETLStepCategory, StepBuilderRegistry}
import ambience.etl.serverui.PanelItem
import ambience.panel.Panel
import com.alvator.arch.{Elixir, SystemConfig}

/** The S3 steps: files put into a bucket, with the account's keys or a role assumed through STS. */
object S3Category extends ETLNodeCategory {

  /** Where and as whom a step reaches S3. */
  trait AWSInfo {
    def region: String
    def access: String
    def secret: String
    def bucket: String
    def path: String
    def roleArn: String
    def roleSessionName: String
    def stsServiceEndpoint: String

    def location: String = s"s3://$bucket/$path"
  }

  lazy val all: List[Builder] = List(S3PutFile)

  lazy val definition: ETLStepCategory = ETLStepCategory("Category.s3", all.map(_.stepType))

  def register(): Unit = {
    all.foreach(StepBuilderRegistry.register)
    StepBuilderRegistry.addI18N("s3-etl")
  }

  def buildStandardPanelItems(info: AWSInfo): List[Panel.Item] = List(
    PanelItem.text("region", "Region", info.region),
    PanelItem.text("access", "Access Key", info.access),
    PanelItem.text("secret", "Secret Key", info.secret),
    PanelItem.text("bucket", "Bucket", info.bucket),
    PanelItem.text("path", "Path", info.path),
    PanelItem.text("roleArn", "Role ARN", info.roleArn),
    PanelItem.text("roleSessionName", "Role Session Name", info.roleSessionName),
    PanelItem.text("stsServiceEndpoint", "STS Service Endpoint", info.stsServiceEndpoint)
  )

  /** The local folders files may be read from (`elixir.data.file.readable`, as the file steps), as canonical paths. */
  lazy val FileReadable: List[File] = {
    val config = Elixir.get[SystemConfig].config
    if (config.hasPath("elixir.data.file.readable"))
      config.getStringList("elixir.data.file.readable").asScala.map(new File(_).getCanonicalFile).toList
    else Nil
  }

  /** A readable file in one of those folders or below one (`..` and links resolved first). */
  def canRead(file: File): Boolean = {
    val canonical = file.getCanonicalFile.toPath
    file.canRead && FileReadable.exists(root => canonical.startsWith(root.toPath))
  }
}
