package com.alvator.arch.info

import java.lang.management.ManagementFactory

object JavaPID {
  /** The JVM's name for itself, "pid@host". */
  lazy val value: String = ManagementFactory.getRuntimeMXBean.getName
}
