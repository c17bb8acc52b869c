/*
 * Converts i18n data to and from properties-style text. The builder methods write header fields as
 * "#key = value" comment lines and then one escaped "key = value" line per entry.
 * tryResourceBundle reads such text back: it trims lines, drops blank ones, splits each at its
 * first '=', unescapes both sides and discards comment keys. The remaining pairs go into a JSON
 * object under "master" or "translation".
 */
package ambience.i18n.editor

import ambience.i18n.common.{MasterInfo, TranslationInfo}
import io.circe.Json
import org.apache.commons.text.StringEscapeUtils

object ResourceBundleHandler {
  def builderMaster(mi: MasterInfo): String = {
    var str = ""
    str += writeComments("_id", mi._id)
    mi.master.foreach(x => str += writeProperty(x._1, x._2))
    str
  }

  def builderTranslation(ti: TranslationInfo): String = {
    var str = ""
    str += writeComments("_id", ti._id)
    str += writeComments("masterId", ti.masterId)
    str += writeComments("languageCode", ti.languageCode)
    str += writeComments("languageName", ti.languageName)
    ti.translation.foreach(x => str += writeProperty(x._1, x._2))
    str
  }

  def writeProperty(key: String, value: String): String = {
    val k = StringEscapeUtils.escapeJava(key).replace("=", "\\u003D")
    s"$k = ${StringEscapeUtils.escapeJava(value)}\n"
  }

  def writeComments(key: String, value: String = ""): String = {
    // A blank or whitespace-only value yields a bare "#key" line.
    if (value.trim.isEmpty) {
      s"#$key\n"
    } else {
      s"#$key = $value\n"
    }
  }

  def tryResourceBundle(str: String, isMaster: Boolean): Json = {
    // Splitting only on "\n" still handles CRLF text, because trim removes the trailing '\r'.
    val lines = str.split("\n").map(_.trim).filter(_.nonEmpty)
    readProperty(lines, isMaster)
  }

  def readProperty(arr: Array[String], isMaster: Boolean): Json = {
    val props = arr
      .map(split)
      .filter(_.key.nonEmpty)
      .filterNot(p => p.key.startsWith("#"))
    if (isMaster) {
      buildMasterJson(props)
    } else {
      buildTranslationsJson(props)
    }
  }

  final case class Property(
      key: String = "",
      value: String = ""
  )

  def split(str: String): Property = {
    // A limit of 2 keeps any later '=' in the value. A line without '=' gives an empty-key
    // Property, which readProperty drops.
    str.split("=", 2) match {
      case Array(a, b) =>
        Property(
          key = StringEscapeUtils.unescapeJava(a.trim),
          value = StringEscapeUtils.unescapeJava(b.trim())
        )
      case _ => Property()
    }
  }

  def buildJson(props: Array[Property]): Json = {
    val (root, ret) = props.foldLeft((Json.obj(), Json.obj())) { (r, c) =>
      val key =
        // 12 is the length of "translation.".
        if (c.key.startsWith("translation.")) c.key.substring(12) else c.key
      (
        r._1.mapObject(_.add(key, Json.fromString(c.value))),
        if (c.key.startsWith("translation."))
          r._2
            .mapObject(_.add(key, Json.fromString(c.value)))
        else r._2
      )
    }
    root.mapObject(_.add("translation", ret))
  }

  def buildMasterJson(props: Array[Property]): Json = {
    // Because JsonObject.add overwrites, the last occurrence of a duplicate key wins.
    val ret = props.foldLeft(Json.obj()) { (retObj, c) =>
      retObj.mapObject(_.add(c.key, Json.fromString(c.value)))
    }
    Json.obj().mapObject(_.add("master", ret))
  }

  def buildTranslationsJson(props: Array[Property]): Json = {
    val ret = props.foldLeft(Json.obj()) { (retObj, c) =>
      retObj.mapObject(_.add(c.key, Json.fromString(c.value)))
    }
    Json.obj().mapObject(_.add("translation", ret))
  }

  def unescapeUnicode(str: String): String = {
    """\\u+([0-9a-fA-F]{4})""".r.replaceAllIn(
      str,
      m => {
        val c = Integer.parseInt(m.group(1), 16).toChar
        // '\' and '$' are special in replacement strings and must be escaped
        if (c == '\\') c + c.toString
        else if (c == '$') "\\" + c.toString
        else c.toString
      }
    )
  }

  def unescape(str: String): String = {
    StringContext.processEscapes(unescapeUnicode(str))
  }
}
