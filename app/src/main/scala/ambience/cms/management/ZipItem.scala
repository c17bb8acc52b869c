/*
 * Pairs an archive entry name with that entry's raw content bytes.
 */
package ambience.cms.management

final case class ZipItem(name: String, bytes: Array[Byte])
