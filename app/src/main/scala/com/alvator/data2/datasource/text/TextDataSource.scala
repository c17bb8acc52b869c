/*
 * Streams text records from a URL obtained through AuthHelper with the spec's credentials,
 * decompressing gzip content when its magic number is present. pushTo skips the configured leading
 * lines and optional header, then has the data definition parse each line into a new record and
 * feeds it to a listener until the input ends or the listener declines more. inferSchema reads
 * only the header and first data line and lets the data definition derive a schema from them.
 */
package com.alvator.data2.datasource.text

import com.alvator.arch.ARM
import com.alvator.data2._
import com.alvator.data2.iterator.{IDataRecordIterable, IDataRecordIterator}

import java.io.{BufferedInputStream, BufferedReader, InputStream, InputStreamReader, IOException}
import java.util.{List => JList}
import java.util.zip.GZIPInputStream

object TextDataSource {

  final case class Spec(name: String, description: String,
                        url: String, authMode: String, authUser: String,
                        authPassword: String, encoding: String,
                        skipLines: Int, firstLineHeader: Boolean,
                        dataDef: TextDataDefinition)

  // transparently decompresses gzip content, detected by its magic number
  def wrap(is: InputStream): InputStream = {
    val bis = new BufferedInputStream(is)
    // Marking two bytes lets reset rewind after peeking at the magic number, so a plain stream
    // loses none of its data.
    bis.mark(2)
    val marker = readUShort(bis)
    bis.reset()
    if (marker == GZIPInputStream.GZIP_MAGIC) new GZIPInputStream(bis) else bis
  }

  private def readUShort(in: InputStream): Int = try {
    val b = in.read()
    // First byte is the low half: gzip bytes 1f 8b give 0x8b1f, matching GZIP_MAGIC; at end of
    // stream read returns -1, so the result is negative and never matches.
    in.read() << 8 | b
  } catch {
    case e: IOException => -1
  }

}

class TextDataSource(val schema: DataSchema, val spec: TextDataSource.Spec)
  extends FileBasedDataSource with IDataRecordIterable {

  val AuthNone = "None"
  val AuthBasic = "Basic"
  val AuthDigest = "Digest"

  def getType = "Text"

  /**
   * Parameters from the URL, both credentials and the data definition accumulate in one
   * ArgumentMap.
   */
  override def getParameters: JList[Parameter] = {
    val map = new ArgumentMap()
    map.extractParameters(spec.url)
    map.extractParameters(spec.authUser)
    map.extractParameters(spec.authPassword)
    spec.dataDef.extractParameters(map)
    map.getParameters()
  }

  def getName = spec.name

  def getSchema = schema

  def getDescription = spec.description

  def iterator(params: Map[String, String]): IDataRecordIterator =
    new TextDataIterator(this, params)

  def pushTo(cxt: PushContext, dl: DataListener): Unit = {
    val is = AuthHelper.getInputStream(cxt, spec.url, spec.authMode, spec.authUser, spec.authPassword)

    val br = new BufferedReader(new InputStreamReader(TextDataSource.wrap(is), spec.encoding))

    (0 until spec.skipLines).foreach(_ => spec.dataDef.skipLine(br))
    if (spec.firstLineHeader) spec.dataDef.skipLine(br)

    spec.dataDef.startParsing(cxt, this)

    dl.startData(this)
    var flag = true
    try {
      while (flag) {
        Option(spec.dataDef.readLine(br)) match {
          case Some(line) =>
            val record = new DataRecord(schema, new Array[Any](schema.getColumnCount))
            // Lines that parseLine rejects are dropped without reaching the listener; a false from
            // processRecord stops the loop.
            if (spec.dataDef.parseLine(line, record))
              flag = dl.processRecord(record)
          case None => flag = false
        }
      }
    } finally {
      // endData and endParsing run even when parsing throws, and the inner finally closes the
      // reader even if they fail.
      try {
        dl.endData(this)
        spec.dataDef.endParsing()
      } finally br.close()
    }
  }

  def inferSchema(cxt: PushContext): DataSchema = {
    var optHeader: Option[String] = None
    ARM.run { arm => {
      val is = arm manage TextDataSource.wrap(
        AuthHelper.getInputStream(cxt, spec.url, spec.authMode, spec.authUser, spec.authPassword))

      val br = new BufferedReader(new InputStreamReader(is, spec.encoding))
      (0 until spec.skipLines).foreach(_ => spec.dataDef.readLine(br))

      // A null header stays null, because stripBom passes null through unchanged.
      if (spec.firstLineHeader) optHeader = Some(stripBom(spec.dataDef.readLine(br)))

      val line = Option(spec.dataDef.readLine(br))

      spec.dataDef.inferSchema(optHeader, line, schema)
    }
    }
  }

  // eliminate Unicode BOM character (UTF-8 only)
  private def stripBom(s: String): String =
    // Only a single leading U+FEFF is removed, and only when the encoding name is exactly "UTF-8".
    if (spec.encoding == "UTF-8" && (s ne null) && s.length > 0 && s.charAt(0) == '\uFEFF') s.substring(1) else s

}
