package ambience.services

/** Represents a file that has been opened recently. */
final case class RecentFile(label: String, url: String, icon: String)
