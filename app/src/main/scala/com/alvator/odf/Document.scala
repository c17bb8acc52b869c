package com.alvator.odf

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

import scala.collection.mutable.ListBuffer

object Document {
  /** The current time in the ODF (ISO) form, to the second. */
  def now: String = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME)

  /** ODF date-value of a time in milliseconds: 2024-05-31. */
  val DateFormatter: org.joda.time.format.DateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd")

  /** ODF date-value of a timestamp: 2024-05-31T13:45:00. */
  val DateTimeFormatter: org.joda.time.format.DateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")

  /** ODF time-value (a duration from midnight): PT13H45M00S. */
  val TimeFormatter: org.joda.time.format.DateTimeFormatter = org.joda.time.format.DateTimeFormat.forPattern("'PT'HH'H'mm'M'ss'S'")

  /** The build of this program named as the document's generator. */
  val BuildId: String = Option(classOf[Document].getPackage.getImplementationVersion).getOrElse("dev")
}

/**
 * An ODF package: its parts in writing order, the manifest listing them and the content part
 * given by the kind of document. The manifest, meta, settings and styles parts are added here;
 * the kind of document adds the mimetype and its content.
 */
abstract class Document {
  val parts = new ListBuffer[Part]
  val manifest = new Manifest

  def content: Content

  private val meta = new Meta
  private val settings = new Settings
  private val styles = new Styles

  parts += manifest
  parts += meta
  parts += settings
  parts += styles
  manifest.add("text/xml", meta.name)
  manifest.add("text/xml", settings.name)
  manifest.add("text/xml", styles.name)
}
