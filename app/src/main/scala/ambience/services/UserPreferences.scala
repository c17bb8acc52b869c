package ambience.services

/**
  * The user preferences.
  * @param favourites the set of favourite IDs.
  * @param pinned the set of pinned IDs.
  *
  */
final case class UserPreferences(favourites: Set[String], pinned: Set[String]) {
  /**
   * Adding an existing ID or removing an absent one changes nothing; each call returns a new copy.
   */
  def addFavourite(id: String): UserPreferences    = copy(favourites = favourites + id)
  def removeFavourite(id: String): UserPreferences = copy(favourites = favourites - id)
  def addPin(id: String): UserPreferences          = copy(pinned = pinned + id)
  def removePin(id: String): UserPreferences       = copy(pinned = pinned - id)
}
