/*
 * Defines the hooks a text source calls for each format: skip or read raw lines, and parse each
 * line into a DataRecord between startParsing and endParsing. It also infers a schema and clones
 * itself so each reader gets its own parsing state.
 */
package com.alvator.data2.datasource.text

import com.alvator.data2.{ArgumentMap, DataRecord, DataSchema, PushContext}

import java.io.BufferedReader

object TextDataDefinition {

  val MaxErrorCount: Int = 50

}

abstract class TextDataDefinition {

  def name: String

  /**
   * By default one physical line, or null at end of stream.
   */
  def readLine(br: BufferedReader): String = { br.readLine() }

  def skipLine(br: BufferedReader): Unit = { br.readLine() }

  def startParsing(cxt: PushContext, src: TextDataSource): Unit = {}

  def parseLine(line: String, rec: DataRecord): Boolean

  def endParsing(): Unit = {}

  def inferSchema(header: Option[String], line: Option[String], previous: DataSchema): DataSchema

  def extractParameters(arguments: ArgumentMap): Unit = {}

  def cloneDefinition(): TextDataDefinition

}
