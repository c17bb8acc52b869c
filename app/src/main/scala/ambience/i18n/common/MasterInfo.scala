/*
 * Immutable record of an owner, a name and a key-to-value master map; every edit returns an
 * updated copy.
 */
package ambience.i18n.common

final case class MasterInfo(
  _id: String = "",
  owner: String = "",
  name: String = "",
  master: Map[String, String] = Map.empty
) {

  def addProperty(t: Translation): MasterInfo = copy(master = master + (t.key -> t.value))

  def addProperties(ts: Map[String, String]): MasterInfo = copy(master = master ++ ts)

  def removeProperties(names: Set[String]): MasterInfo = copy(master = master -- names)

  def renameProperty(from: String, to: String): MasterInfo = {
    val mayBeValue = master.get(from)
    mayBeValue match {
      // A missing source key leaves this unchanged; an existing target key is overwritten.
      case Some(value) => copy(master = (master - from) + (to -> value))
      case None        => this
    }
  }

}
