/*
 * Holds pending edits for one id: master entries plus translated entries for one language code. It
 * converts to and from a list-based serializable form.
 */
package ambience.i18n.common

object Edits {
  final case class SerializableFormat(id: String, code: String, master: List[KeyValue], translation: List[KeyValue])

  /**
   * Duplicate keys in either list collapse to the last pair, since toMap keeps the final entry.
   */
  def apply(sf: SerializableFormat): Edits =
    Edits(
      sf.id,
      sf.code,
      sf.master.map(kv => kv.key -> kv.value).toMap,
      sf.translation.map(et => et.key -> et.value).toMap,
    )
}

final case class Edits(
  id: String,
  languageCode: String,
  master: Map[String, String] = Map.empty,
  translation: Map[String, String] = Map.empty,
) {
  def add(e: KeyValue): Edits =
    copy(master = master + (e.key -> e.value))

  def add(code: String, e: KeyValue): Edits = {
    // An empty language code accepts the first code given and adopts it
    if (languageCode != "" && code != languageCode)
      throw new RuntimeException(s"Invalid code: $code (expected `$languageCode`)")
    // Re-adding a key overwrites its earlier translation, and the code is set even when it already
    // matched.
    copy(languageCode = code, translation = translation + (e.key -> e.value))
  }

  def isEmpty: scala.Boolean = master.isEmpty && translation.isEmpty

  /**
   * List order follows map iteration, so it need not match the order in which edits were added.
   */
  def toSerializableFormat: Edits.SerializableFormat =
    Edits.SerializableFormat(
      id,
      languageCode,
      master.toList.map(kv => KeyValue(kv._1, kv._2)),
      translation.toList.map(kv => KeyValue(kv._1, kv._2)),
    )
}

final case class KeyValue(key: String, value: String)
