package com.alvator.arch.util

import com.typesafe.config.{Config, ConfigRenderOptions, ConfigUtil => TConfigUtil}
import io.circe.Decoder

import scala.jdk.CollectionConverters._

object ConfigUtil {
  /** Renders a config as plain JSON: no comments, no origin notes, on one line. */
  val jsonOptions: ConfigRenderOptions = ConfigRenderOptions.concise()

  /**
   * The entries directly under the config's root, each value read as a string.
   */
  def getStringMap(config: Config): Map[String, String] =
    config.root.keySet.asScala.toList.map(key => key -> config.getString(TConfigUtil.joinPath(key))).toMap

  /** The entries directly under `path`, each value read as a string. */
  def getStringMap(config: Config, path: String): Map[String, String] =
    getStringMap(config.getConfig(path))

  /** The objects directly under `path`, by key. */
  def getConfigMap(config: Config, path: String): Map[String, Config] = {
    val sub = config.getConfig(path)
    sub.root.keySet.asScala.toList.map(key => key -> sub.getConfig(TConfigUtil.joinPath(key))).toMap
  }

  /** Reads a config object as JSON into a T. */
  def decode[T: Decoder](config: Config): Either[io.circe.Error, T] =
    io.circe.parser.decode[T](config.root.render(jsonOptions))
}
