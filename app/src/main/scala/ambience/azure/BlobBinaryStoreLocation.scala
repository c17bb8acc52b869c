/*
 * Stores each piece of content in Azure Blob Storage as two blobs: the bytes under a random UUID
 * below the container path, and the JSON metadata under that name plus MetadataSuffix. Every
 * public operation runs the same three steps through EitherTELM: load the container info for
 * sysref and narrow it to subPath, build credentials, then run a container-client callback through
 * AzureLogic. A Left at any step skips the rest. add and all turn a Left into a thrown
 * RuntimeException, while get, getMetadata and remove log it and return None or unit.
 */
package ambience.azure

import ambience.api.BinaryStore
import ambience.api.BinaryStore.{Content, ContentId, LocationId, MaxSizeException}
import ambience.arch.EitherTELM
import ambience.etl.azure.{AzureLogic, BlobContainerInfo}
import ambience.framework.BinaryStoreAPI.BSConfig
import com.azure.storage.blob.BlobContainerClient
import com.azure.storage.blob.models.{BlobHttpHeaders, BlobStorageException}
import com.alvator.arch.HelperTypes.RightBiasEither
import com.alvator.arch.{DataBytes, FullDataBytes, LoggingHelper2}
import io.circe.Json
import io.circe.parser.parse
import monix.eval.Task
import monix.reactive.Observable

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/** A [[BinaryStore.Location]] which uses Azure ''Blob Storage'' to store and retrieve files.
  *
  * Each content is stored as one blob, with its metadata in a second blob whose name
  * has the [[MetadataSuffix]] appended.
  */
class BlobBinaryStoreLocation(bsConfig: BSConfig) extends BinaryStore.Location with LoggingHelper2 {

  val id: LocationId = bsConfig.id

  val sysref: String = bsConfig.config.getString("systemReference")

  /**
   * The key is optional: Try absorbs the lookup failure when it is missing and gives an empty
   * sub-path, and a value that is present is trimmed.
   */
  val subPath: String = Try(bsConfig.config.getString("subPath")).map(_.trim).getOrElse("")

  /**
   * A memory-size setting converted to a byte count, which putFile compares against the fully read
   * content.
   */
  val maxSize: Long = bsConfig.config.getMemorySize("maxSize").toBytes

  /**
   * getList drops any blob whose name ends with this suffix, so only content blobs are reported as
   * ids.
   */
  val MetadataSuffix = "_metadata"

  def description: String = s"Azure BinaryStore using $sysref"

  def add(content: Content): Task[ContentId] = {
    val result =
      for {
        bci <- EitherTELM { BlobContainerInfo.load(sysref).map(_.map(_.withSubPath(subPath))) }
        creds <- EitherTELM { AzureLogic.systemBuilder(bci) }
        // putFile is curried, so the partial application hands clientT a function that still waits
        // for the BlobContainerClient.
        cid <- EitherTELM { AzureLogic.clientT(bci, creds)(putFile(content, bci)) }
      } yield cid
    result.value.map {
      case Right(cId) => cId
      // Rethrowing makes the returned Task fail instead of yielding an id.
      case Left(msg) => throw new RuntimeException(msg.msg)
    }
  }

  def putFile(content: Content, bci: BlobContainerInfo)(bcc: BlobContainerClient): Task[ContentId] =
    // The bytes are read fully before the size check, and the check is strict. With a maxSize of
    // 1048576, content of exactly 1048576 bytes is stored and 1048577 bytes throws
    // MaxSizeException.
    DataBytes.toFullT(content.bytes).map { full =>
      if (full.bytes.length > maxSize) throw new MaxSizeException(full.bytes.length.toLong, maxSize)
      else {
        val uuid = java.util.UUID.randomUUID.toString
        // The path is trimmed and one trailing slash is removed, so both "docs" and "docs/" give
        // "docs/<uuid>".
        val location = s"${bci.path.trim.stripSuffix("/")}/$uuid"
        val bc = bcc.getBlobClient(location)
        // The third argument lets the upload overwrite an existing blob of the same name.
        bc.upload(new java.io.ByteArrayInputStream(full.bytes), full.length, true)
        val metadataBytes = content.metadata.noSpaces.getBytes(java.nio.charset.StandardCharsets.UTF_8)
        val bc2 = bcc.getBlobClient(location + MetadataSuffix)
        bc2.upload(new java.io.ByteArrayInputStream(metadataBytes), metadataBytes.length.toLong, true)
        // The content type is set after the upload, and only when the metadata has a string
        // mimeType field. Otherwise the blob keeps no explicit content type.
        getMimeType(content).foreach { mimeType =>
          val headers = new BlobHttpHeaders().setContentType(mimeType)
          bc.setHttpHeaders(headers)
        }
        ContentId(uuid)
      }
    }

  /**
   * Gives None when the field is absent or is not a string.
   */
  def getMimeType(content: Content): Option[String] = content.metadata.hcursor.downField("mimeType").as[String].toOption

  def all: Observable[ContentId] = {
    val result =
      for {
        bci <- EitherTELM { BlobContainerInfo.load(sysref).map(_.map(_.withSubPath(subPath))) }
        creds <- EitherTELM { AzureLogic.systemBuilder(bci) }
        // AzureLogic.client runs synchronously, so it is wrapped in Task and runs only when the
        // Task is executed.
        list <- EitherTELM { Task(AzureLogic.client(bci, creds)(getList(bci))) }
      } yield list
    Observable.fromTask(result.value).flatMap {
      case Right(cIds) => Observable.fromIterable(cIds)
      // Throwing inside flatMap makes the stream end with an error.
      case Left(msg) => throw new RuntimeException(msg.msg)
    }
  }

  def getList(bci: BlobContainerInfo)(bcc: BlobContainerClient): List[ContentId] = {
    // For a path "docs", the blob "docs/abc" yields id "abc", "docs/abc_metadata" is skipped, and
    // "docs/x/y" yields "x/y".
    val location = s"${ bci.path.trim.stripSuffix("/") }/"
    bcc.listBlobs().asScala.toList.filter { bi =>
      bi.getName.startsWith(location) }.filterNot(_.getName.endsWith(MetadataSuffix)).map { bi =>
        ContentId(bi.getName.stripPrefix(location))
    }
  }

  /** Retrieve the requested Content from the Blob folder.
    *
    * Both the main content blob and its ''_metadata'' blob are fetched.
    * If either of them cannot be read, or the metadata is not valid JSON, the result is ''`None`''.
    * Errors while setting up the container client are logged and also give ''`None`''.
    *
    * @param id The id of the content within the container path
    * @return A Task possibly containing the retrieved content
    */
  def get(id: ContentId): Task[Option[Content]] = {
    val result =
      for {
        bci <- EitherTELM(BlobContainerInfo.load(sysref).map(_.map(_.withSubPath(subPath))))
        creds <- EitherTELM(AzureLogic.systemBuilder(bci))
        content <- EitherTELM(Task(AzureLogic.client(bci, creds)(getFile(bci, id))))
      } yield content
    result.value.map {
      case Right(content) => content
      case Left(msg) =>
        // The setup error is logged and reported as "not found" rather than failing the Task.
        log.apply(msg)
        None
    }
  }

  def getFile(bci:BlobContainerInfo, id:ContentId)(bcc:BlobContainerClient): Option[Content] = {
    val location = s"${ bci.path.trim.stripSuffix("/") }/${id.value}"

    for {
      // The Option comprehension short-circuits, so the metadata blob is not fetched when the
      // content blob is missing.
      bytes <- tryGetBytes(bcc, location)
      md <- tryGetBytes(bcc, location + MetadataSuffix)
      json <- parseJson(new String(md, java.nio.charset.StandardCharsets.UTF_8))
    } yield Content(bytes = FullDataBytes(bytes), metadata = json)
  }

  def tryGetBytes(bcc: BlobContainerClient, location: String): Option[Array[Byte]] = {
    log.debug(s"loading $location")
    getBytes(bcc, location) match {
      case Success(bytes) => Some(bytes)
      case Failure(bse: BlobStorageException) =>
        // A 404 is expected for unknown ids and is only a warning. Other storage errors are logged
        // as errors.
        if (bse.getStatusCode == 404) log.warn(s"content $location not found") else log.error(s"tryGetBytes: $bse")
        None
      case Failure(e) =>
        log.error(s"tryGetBytes: $e")
        None
    }
  }

  /**
   * The whole blob is buffered in memory, and any exception from the download is captured in the
   * Try.
   */
  def getBytes(bcc: BlobContainerClient, location: String): Try[Array[Byte]] = Try {
    val bc = bcc.getBlobClient(location)
    val out = new java.io.ByteArrayOutputStream()
    bc.downloadStream(out)
    out.toByteArray
  }

  /**
   * Overload that reads only the metadata blob, without downloading the content bytes.
   */
  def getMetadata(id:ContentId): Task[Option[Json]] = {
    val result =
      for {
        bci <- EitherTELM(BlobContainerInfo.load(sysref).map(_.map(_.withSubPath(subPath))))
        creds <- EitherTELM(AzureLogic.systemBuilder(bci))
        content <- EitherTELM(Task(AzureLogic.client(bci, creds)(getMetadata(bci, id))))
      } yield content
    result.value.map {
      case Right(content) => content
      case Left(msg) =>
        log.apply(msg)
        None
    }
  }

  def getMetadata(bci:BlobContainerInfo, id:ContentId)(bcc:BlobContainerClient): Option[Json] = {
    val location = s"${bci.path.trim.stripSuffix("/")}/${id.value}${MetadataSuffix}"

    for {
      bytes <- tryGetBytes(bcc, location)
      json  <- parseJson(new String(bytes, java.nio.charset.StandardCharsets.UTF_8))
    } yield json
  }

  def remove(id: ContentId): Task[Unit] = {
    val result =
      for {
        bci <- EitherTELM(BlobContainerInfo.load(sysref).map(_.map(_.withSubPath(subPath))))
        creds <- EitherTELM(AzureLogic.systemBuilder(bci))
        _ <- EitherTELM(Task(AzureLogic.client(bci, creds)(deleteFile(bci, id))))
      } yield { () }
    result.value.map {
      case Right(_) => ()
      // A failed setup is only logged, so the Task still succeeds with unit.
      case Left(msg) => log.apply(msg)
    }
  }

  def deleteFile(bci:BlobContainerInfo, id:ContentId)(bcc:BlobContainerClient): Unit = {
    val location = s"${ bci.path.trim.stripSuffix("/") }/${id.value}"
    // deleteIfExists does not fail on a missing blob, so the metadata blob is still removed when
    // the content blob is already gone.
    bcc.getBlobClient(location).deleteIfExists()
    bcc.getBlobClient(location + MetadataSuffix).deleteIfExists()
  }

  /**
   * Parse errors are dropped, and invalid JSON becomes None.
   */
  private def parseJson(s: String): Option[Json] = parse(s).toOption
}
