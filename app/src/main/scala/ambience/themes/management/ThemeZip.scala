package ambience.themes.management

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

import com.alvator.arch.{Path, SyncDataBytes, enrichInputStream}

object ThemeZip {

  def apply(data: SyncDataBytes): List[ThemeFile] = apply(data.bytes)

  def apply(bytes: Array[Byte]): List[ThemeFile] =
    // toList reads the whole archive now, taking each entry's bytes in turn from the one shared
    // stream.
    entry(new ZipInputStream(new ByteArrayInputStream(bytes))).toList

  // Lazily reads the zip entries one after another, taking each entry's content as it goes
  private def entry(zip: ZipInputStream): LazyList[ThemeFile] = {
    // getNextEntry returns null at the end of the archive, which ends the list.
    Option(zip.getNextEntry)
      .map(ze => ThemeFile(ze.isDirectory, Path(ze.getName), zip.contents) #:: entry(zip))
      .getOrElse(LazyList.empty)
  }

  final case class ThemeFile(isDirectory: Boolean, path: Path, content: Array[Byte])
}
