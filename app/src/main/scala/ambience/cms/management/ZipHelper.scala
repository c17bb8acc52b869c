/*
 * Converts between ZIP archive bytes, files on disk and lists of ZipItem name/byte pairs.
 * zipToResources decodes bytes into items, which substituteResources can rewrite and
 * resourcesToZippedByteArray can pack again. writeBytesToZip and unzip put bytes on disk and
 * extract them. Exceptions are caught, logged and returned as Left holding the message.
 */
package ambience.cms.management

import java.io._
import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import java.util.zip.{ZipEntry, ZipFile, ZipInputStream, ZipOutputStream}

import com.alvator.arch.param.DynamicTemplate
import com.alvator.arch.{ARM, LoggingHelper2}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

object ZipHelper extends LoggingHelper2 {

  def isZipByteArray(bytes: Array[Byte]) : Boolean = {
    Try(ARM.run { arm =>
      val in = arm manage new DataInputStream( new ByteArrayInputStream(bytes) )

      // readInt reads the first four bytes big-endian and compares them with the ZIP
      // local-file-header signature; shorter input throws, which the Try turns into false.
      in.readInt == 0x504b0304
    }).toOption match {
      case Some(v) => v
      case _ => false
    }
  }

  def unzip(zipPath: Path, outputPath: Path, deleteZip: Boolean) : Either[String, Unit] = {
    log.info(s"unzipping zipPath=$zipPath outputPath=$outputPath")

    // Extraction only runs into a directory that does not exist yet; an existing one is left
    // untouched and the call still returns Right.
    if (!Files.exists(outputPath)) {
      Files.createDirectories(outputPath)

      Try {
        ARM.run { arm =>

          val zipFile = arm manage new ZipFile(zipPath.toFile)

          zipFile.entries.asScala foreach { entry =>
            if (entry.isDirectory) {
              Files.createDirectories(resolveEntry(outputPath, entry.getName))
            } else {
              // leading slashes would make the entry resolve outside outputPath
              val name =
                if (entry.getName.startsWith("/")) {
                  entry.getName.drop(1)
                } else  entry.getName

              val path = resolveEntry(outputPath, name)

              Files.createDirectories(path.getParent)

              // Files.copy without options throws when the target exists, so two entries with the
              // same name end in Left.
              Files copy (zipFile getInputStream entry, path)
            }
          }
        }

        // Reached only if every entry was extracted, since any throw above skips the delete.
        if (deleteZip) {
          log.info("deleting zip")
          Files.delete(zipPath)
        }
      }.toEither match {
        case Right(_) => Right(())
        case Left(ex) =>
          log.error(ex)

          log.info(s"error =${ex.getMessage}" )

          Left(ex.getMessage)
      }
    } else {
      // Here the zip is deleted only when deleteZip is set, and delete failures are ignored.
      if (deleteZip) Try(Files.delete(zipPath))

      log.warn("Unzip path exists unzip aborted")
      Right(())
    }
  }

  private def resolveEntry(base: Path, name: String): Path = {
    val root = base.toAbsolutePath.normalize
    val path = root.resolve(name).normalize
    // Normalizing collapses "..": base /out with name "../x" gives /x, which does not start with
    // /out, so the entry is rejected.
    if (!path.startsWith(root)) {
      throw new IOException(s"Zip entry is outside of the target directory: $name")
    }
    path
  }

  def resourcesToZippedByteArray(resources: List[ZipItem]): Either[String, Array[Byte]] = {
    Try{
      val bos = new ByteArrayOutputStream
      val zos = new ZipOutputStream(bos)

      // distinctBy keeps the first item for each name, since ZipOutputStream throws on a duplicate
      // entry name.
      resources.distinctBy( _.name ) foreach { resource =>
        val ze = new ZipEntry(resource.name)
        zos.putNextEntry(ze)
        zos.write(resource.bytes)
        zos.closeEntry()
      }

      zos.close()

      bos.toByteArray
    }.toEither match {
      case Right(bytes) => Right(bytes)
      case Left(ex) =>
        log.error(ex)
        Left(ex.getMessage)

    }
  }

  def writeBytesToZip(zipPath: Path, bytes : Array[Byte]) : Either[String, Boolean] = {
    Try{
      // An existing file is never overwritten; the result is then Right(false), not Left.
      if (!Files.exists(zipPath) ) {
        log.info(s"writing ${bytes.length} to zipPath=$zipPath")
        Files.write(zipPath, bytes)

        true
      } else {
        log.error(s"File not exist $zipPath")

        false
      }
    }.toEither match {
      case Right(bool) => Right(bool)
      case Left(ex) =>
        // Removes a partly written file after a failed write; a failed delete is only logged.
        Try(Files.delete(zipPath)) match {
          case Failure(ex) => log.error(ex)
          case _ =>
        }
        log.error(ex)

        log.info(s"error2 =${ex.getMessage}" )
        Left(ex.getMessage)
    }
  }

  def zipToResources(bytes: Array[Byte]): Either[String, List[ZipItem]] = {
    Try {
      ARM.run { arm =>
        log.info("building zip items")

        val zis = arm manage new ZipInputStream(new ByteArrayInputStream(bytes))

        // Entries are pulled one at a time, so readAllBytes consumes the current entry before
        // getNextEntry advances; directory entries yield empty bytes.
        LazyList.continually(zis.getNextEntry)
          .takeWhile(_ != null)
          .map(file => ZipItem(file.getName, zis.readAllBytes()))
          .toList
      }
    }.toEither match {
      case Right(list) => Right(list)
      case Left(ex) =>
        log.error(ex)
        Left(ex.getMessage)
    }
  }

  def substituteResources(resources: List[ZipItem],  map: Map[String, String]) : List[ZipItem] = {
    log.info("substitute params in zip item contents")

    resources map { res =>
      // Only names ending in ".html", case-sensitive, are decoded as UTF-8 and substituted; other
      // items pass through unchanged.
      if (res.name.endsWith(".html")) {

        val text = new String(res.bytes, StandardCharsets.UTF_8 )

        val bytes = substitute(text, map) getBytes StandardCharsets.UTF_8

        ZipItem(res.name, bytes)

      } else {
        res
      }
    }
  }

  def substitute(text: String,  map: Map[String, String]) : String =
    DynamicTemplate(text).substitute(map.asJava)
}
