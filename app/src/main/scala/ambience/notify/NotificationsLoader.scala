/*
 * Builds, once and lazily, a map from protocol keys to Notifications instances read from the
 * "ambience.notifications" config, split by ConfigUtil on "protocol". For each entry, the class
 * named in its "class" setting is loaded and constructed by reflection with a NotificationsConfig
 * holding the key and that entry's config. Disabled entries, and those whose class fails to load
 * or construct, are logged and left out.
 */
package ambience
package notify

import api.Notifications
import api.Notifications.NotificationsConfig
import com.typesafe.config.Config
import com.alvator.arch.Elixir
import com.alvator.arch.util.ConfigUtil
import com.alvator.arch.LoggingHelper2

import scala.util.{Failure, Success, Try}

object NotificationsLoader extends LoggingHelper2 {

  lazy val Protocols: Map[String, Notifications] = {
    val G = Elixir.get[Config]
    val loader = Thread.currentThread.getContextClassLoader;
    val map = ConfigUtil.getConfigMap(G.getConfig("ambience.notifications"), "protocol")
    log info ("location keys: "+(map.keySet.toList mkString (",")))

    // Entries that yield None are dropped by flatMap, so the map holds only working notifiers.
    map.flatMap(buildNotifier(loader)(_))
  }

  def buildNotifier(loader: ClassLoader)(kv:(String,Config)):Option[(String,Notifications)] = {
    // A missing or non-boolean "enabled" setting counts as enabled; only an explicit false skips
    // the entry.
    val enabled = Try {
      kv._2.getBoolean("enabled")
    }.getOrElse(true)

    if(!enabled) None
    else {
      val cls = kv._2.getString("class")
      log info (s"Building notifications for ${kv._1}")
      newInstance(loader, cls, kv._1, kv._2).map(kv._1 -> _)
    }
  }

  def newInstance(loader: ClassLoader, clsName: String, key:String, cfg: Config): Option[Notifications] = {
    val cls = try Class.forName(clsName, true, loader) catch {
      case e @ (_: ClassNotFoundException | _: LinkageError) =>
        log error s"Cannot load notifications class $clsName for $key: $e"
        return None
    }
    // Exactly one public constructor is needed; zero or several give None.
    val ctors = cls.getConstructors
    if (ctors.length != 1) {
      log error s"Class ${cls.getName} has multiple constructors"
      None
    }
    else
      Try(ctors(0).newInstance(NotificationsConfig(key, cfg)).asInstanceOf[Notifications]) match {
        case Success(loc) => Some(loc)
        case Failure(err) => log error s"Cannot configure notifications $key $cls: $err"
          // Reflection wraps exceptions thrown by the constructor, so the cause is logged as well.
          Option(err.getCause) foreach (err2 => log error s"Caused by: $err2")
          None
      }
  }
}
