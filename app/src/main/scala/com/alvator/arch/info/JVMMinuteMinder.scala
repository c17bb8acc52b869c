/*
 * Samples JVM heap usage and the system load average, plus process and system CPU load when the
 * extended com.sun OS bean is available, and reports them as integer gauges to the given
 * MinuteMinder. The beans are looked up once at construction. Each tick call reads them fresh and
 * logs a one-line summary.
 */
package com.alvator.arch.info

import java.lang.management._

import com.alvator.arch.{LoggingHelper2, MinuteMinder}

import scala.util.{Failure, Success, Try}

class JVMMinuteMinder(minuteMinder: MinuteMinder) extends LoggingHelper2 {
  /**
   * Long, so the byte counts below are divided as Long before toInt.
   */
  val MB = 1024 * 1024L

  // The extended com.sun bean offers CPU load figures; it is absent on some JVMs
  val optBean = Try(ManagementFactory.getOperatingSystemMXBean) match {
    case Success(bean) =>
      bean match {
        case bean1: com.sun.management.OperatingSystemMXBean => Some(bean1)
        case x =>
          log.warn("Unexpected MXBean: " + x)
          None
      }
    case Failure(err) =>
      log.warn("Can't obtain OS MXBean: " + err)
      None
  }

  val osBean = ManagementFactory.getOperatingSystemMXBean
  val memBean = ManagementFactory.getMemoryMXBean

  def tick(): Unit = {
    // Scaled by 100, so a load average of 1.5 becomes 150; a negative average, meaning
    // unavailable, stays negative.
    val sysLoad = (osBean.getSystemLoadAverage * 100).toInt
    val memHeapUsage = memBean.getHeapMemoryUsage
    val totalMemory = (memHeapUsage.getMax / MB).toInt
    val usedMemory = (memHeapUsage.getUsed / MB).toInt

    minuteMinder.gauge("TotalRAM", totalMemory)
    minuteMinder.gauge("ProcessRAM", usedMemory)
    minuteMinder.gauge("SystemLoad", sysLoad)
    optBean match {
      case Some(bean) =>
          // Load fractions become percentages, so 0.25 becomes 25.
          val procCpu = (bean.getProcessCpuLoad * 100).toInt
          val sysCpu = (bean.getCpuLoad * 100).toInt

          minuteMinder.gauge("ProcessCPU", procCpu)
          minuteMinder.gauge("SystemCPU", sysCpu)
          log.info(s"CPU: $procCpu / $sysCpu RAM: $usedMemory / $totalMemory Load: $sysLoad")
      case None =>
        log.info(s"RAM: $usedMemory / $totalMemory Load: $sysLoad")
    }

  }
}
