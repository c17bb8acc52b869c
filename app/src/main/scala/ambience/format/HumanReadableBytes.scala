/*
 * Formats a byte count as a short size string in the largest power-of-1024 unit not above it, and
 * gives an exact comma-grouped count for tooltips.
 */
package ambience
package format

object HumanReadableBytes:
   val sizes: List[String] = List("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")

   def apply(bytes: Long): String =
      if bytes == 0 then "0 B"
      else
         // i is the floor of log base 1024: 1536 bytes gives about 1.06, so i is 1 (KB), value is
         // 1.5 and the text is "1.50 KB".
         val i     = math.floor (math.log (bytes) / math.log (1024))
         val value = bytes / math.pow (1024, i)
         val text  = BigDecimal.valueOf (value)
         // Fractional values get two decimals, whole values are shown as they are
         "%s %s".format (if text.doubleValue > text.intValue then "%1.2f".format (value) else value, sizes.lift (i.toInt).getOrElse (""))

   def tip (bytes: Long): String = "%,3d bytes".format (bytes)
