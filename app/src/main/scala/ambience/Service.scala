package ambience

/**
 * Information about a service
 * @param id identifies the service
 * @param name a short name
 * @param url where the service is
 */
final case class Service(id:String, name:String, url:String) {}
