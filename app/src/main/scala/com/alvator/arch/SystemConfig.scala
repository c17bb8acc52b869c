/*
 * Gives the program its Config, the Scheduler its work runs on, and a startup line about the
 * process and host; CustomSysConfig wraps a given Config and uses Monix's global scheduler.
 */
package com.alvator.arch

import com.alvator.arch.info.JavaPID
import com.typesafe.config.Config
import monix.execution.Scheduler

trait SystemConfig {
  def config: Config
  def exeCxt: Scheduler
  /** A line describing the running system, logged at start. */
  def info: String
}

final case class CustomSysConfig(config: Config) extends SystemConfig {
  def exeCxt: Scheduler = Scheduler.global

  def info: String = {
    val rt = Runtime.getRuntime
    // maxMemory is in bytes and integer division drops the remainder, so 536870912 bytes shows as
    // 512MB.
    s"PID ${JavaPID.value} Java ${System.getProperty("java.version")} (${System.getProperty("java.vendor")}) " +
      s"${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")} " +
      s"CPUs ${rt.availableProcessors} MaxMemory ${rt.maxMemory / (1024 * 1024)}MB"
  }
}
