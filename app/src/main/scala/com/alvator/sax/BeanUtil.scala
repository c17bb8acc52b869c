/*
 * Maps property keys to localized display names, property type names to PropertyType values,
 * underscore-separated strings to Locales, and accessor method names to properties. The bundle and
 * type table are built once, when the object is first used.
 */
package com.alvator.sax

import com.alvator.arch._
import com.alvator.i18n.Name
import com.alvator.property.PropertyType

import java.util.{ListResourceBundle, Locale, ResourceBundle}

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

object BeanUtil extends LoggingHelper2 {
  val resources = Try(ResourceBundle.getBundle("i18n.property-names")) match {
    case Success(rb) => rb
    case Failure(ex) =>
      log.error("Unable to load i18n.property-names: " + ex, ex)
      // fall back to an empty bundle so lookups fail softly
      new ListResourceBundle {
        val empty = Array.fill(0)(Array.empty[AnyRef])

        override def getContents: Array[Array[AnyRef]] = empty
      }
  }

  def indexOf(name: String, propertyNames: Array[String]): Int = {
    propertyNames.indexOf(name)
  }

  def getName(s: String): Name = {
    // A key with no entry keeps the key as its label, so getName("width") gives Name("width",
    // "width") and logs a warning.
    val label = Try(resources.getString(s)) match {
      case Success(l) => l
      case Failure(_) =>
        log.warn("Missing resource: " + s)
        s
    }
    Name(s, label)
  }

  /**
   * Registering a name again replaces its type; unregistered names come back as NONE from getType.
   */
  val propertyTypes = new mutable.HashMap[String, PropertyType]

  def registerType(s: String, pType: PropertyType): Unit = {
    propertyTypes.put(s, pType)
  }

  registerType("String", PropertyType.STRING)
  registerType("Integer", PropertyType.INTEGER)
  registerType("Boolean", PropertyType.BOOLEAN)
  registerType("Colour", PropertyType.COLOUR)
  registerType("Twip", PropertyType.TWIP)
  registerType("Point", PropertyType.POINT)

  def getType(s: String): PropertyType = {
    propertyTypes.getOrElse(s, PropertyType.NONE)
  }

  def buildLocale(s: String): Locale = {
    buildOptLocale(s).orNull
  }

  def buildOptLocale(s: String): Option[Locale] = {
    if (StringUtil.isEmpty(s)) {
      None
    } else {
      // For example "en_GB" gives Locale("en", "GB"); parts after the third are ignored.
      val list = StringUtil.arrayOfSubstrings(s, '_').toList
      list match {
        case Nil => None
        case first :: Nil =>
          Some(new Locale(first))
        case first :: second :: Nil =>
          Some(new Locale(first, second))
        case first :: second :: third :: _ =>
          Some(new Locale(first, second, third))
      }
    }
  }

  def methodMatches(methodName: String, property: String): Boolean = {
    // Only the text after the first dot is compared; with no dot the whole property is used, so
    // "bean.Width" matches "getWidth" or "isWidth" but not "resetWidth".
    val remainder = property.substring(property.indexOf(".") + 1);
    methodName.endsWith(remainder) && Set("is", "get", "set").contains(methodName.stripSuffix(remainder))
  }
}
