package ambience.services

/**
  * Represents a response carrying the available services, the user preferences and the recent files.
  */
final case class SCResponse(services: Set[ServiceInfo], preferences: UserPreferences, recent: List[RecentFile])

object SCResponse {
  /**
   * Holds no services, no favourites or pins, and no recent files.
   */
  val empty: SCResponse = SCResponse(Set.empty, UserPreferences(Set.empty, Set.empty), Nil)
}
