package ambience.ownership

import ambience.module.UserDB
import ambience.ownership.OwnershipConfig.{DefaultIcon, OConfig}
import com.alvator.arch.LoggingHelper2
import com.alvator.arch.util.ConfigUtil.{decode, getConfigMap}
import com.typesafe.config.Config
import io.circe.generic.auto._

import scala.util.Try

/** configuration below "ownership" in the ambience configuration. */
class OwnershipConfig(ambienceConfig: Config) extends LoggingHelper2 {

  // load map of tab configurations below "ownership.tabs".
  val tabMap: Map[String, OConfig] = {
    val configMap = getConfigMap(ambienceConfig, "ownership.tabs")
    // A tab that fails to decode is logged and dropped, so one bad entry never blocks the others.
    configMap.flatMap { case (key, cfg) =>
      decode[OConfig](cfg) match {
        case Right(oc) => Some(key -> oc)
        case Left(err) => log.error(s"Can't load tabMap for $key: $err"); None
      }
    }
  }

  // create ordered list of tabs w/ defaults applied.
  val tabs: List[OwnershipTab] = tabMap.toList.sortBy(_._2.title).map {
    // An explicit icon wins; otherwise the icon of the module with the same key is used.
    case (k, v) => OwnershipTab(k, v.title, v.icon.getOrElse(getIcon(k)), v.privilege, v.database, v.collection,
      v.`hide-roles`.getOrElse(false), v.`hide-enabled`.getOrElse(false))
  }

  // if no icon is specified in the OwnershipTab configuration,
  // then see if the associated module specifies an icon and
  // use that.
  def getIcon(moduleId: String): String = {
    val path = s"modules.$moduleId.icon"
    // Try also catches a value that is present but not a string, falling back to DefaultIcon.
    Try {
      if (ambienceConfig.hasPath(path)) {
        ambienceConfig.getString(path)
      } else {
        DefaultIcon
      }
    }.toOption.getOrElse(DefaultIcon)
  }

  // tabs the user is allowed to see
  def tabsForUser(user: UserDB.User): List[OwnershipTab] =
    tabs.filter(tab => hasPrivilege(user)(tab))

  // admins see every tab; otherwise the tab's privilege (if any) is required
  def hasPrivilege(user: UserDB.User)(tab: OwnershipTab): Boolean =
    // A tab with no privilege is visible to every user.
    user.privileges.contains("mod-ownership-admin") || tab.privilege.isEmpty ||
      tab.privilege.forall(elem => user.privileges.contains(elem))
}

object OwnershipConfig {
  // configuration for one OwnershipTab
  final case class OConfig(title: String, icon: Option[String], privilege: Option[String], database: String,
    collection: String, `hide-roles`: Option[Boolean], `hide-enabled`: Option[Boolean])

  /**
   * Fallback when neither the tab nor its module names an icon.
   */
  val DefaultIcon = "fa-duotone fa-cube"
}
