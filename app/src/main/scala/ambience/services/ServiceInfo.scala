package ambience.services

/**
  * Provides information about a service.
  *
  * @param id the id of the service
  * @param name the display name of the service
  * @param url the URL of the service
  * @param icon URL where an icon for the service may be retrieved
  */
final case class ServiceInfo(id: String, name: String, url: String, icon: String)
