package com.alvator.webserver

import java.util.ResourceBundle

import scala.jdk.CollectionConverters._

import com.alvator.webserver.I18N.Language

object I18NFile {

  private val control = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)

  /**
   * The paths that hold a file in a language, most specific first, named as resource bundles are:
   * "a/b.html" in fr-CA gives a/b_fr_CA.html, a/b_fr.html, a/b.html.
   */
  def apply(path: String, language: Language): List[String] = {
    val dot = path.lastIndexOf('.')
    val (base, ext) = if (dot > path.lastIndexOf('/')) (path.substring(0, dot), path.substring(dot)) else (path, "")
    control.getCandidateLocales(base, I18N.getLocale(language)).asScala.toList
      .map(locale => control.toBundleName(base, locale) + ext)
  }
}
