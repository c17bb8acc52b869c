package ambience

/**
 * Users link to groups only through the Id values in groups, so nothing in these types ensures
 * each id names an existing Group. Being case classes, they compare by field values.
 */
object Model {

  /**
   * A unique identifier for a `User` or `Group`
   */
  final case class Id($oid:String)

  /**
   * A named user with a set of `Group`s.
   *
   * A user is equivalent to a "principal".
   *
   * @param _id an immutable, unique identifier
   * @param name a short, mutable name
   * @param email a mutable email address
   * @param enabled whether the user's account is enabled
   * @param groups a set of groups that the user is a member of
   */
  final case class User(_id:Id,name:String,email:String,enabled:Boolean,groups:Set[Id])

  /**
   * A named group that has zero or more functions.
   *
   * @param _id an immutable, unique identifier
   * @param name a short, mutable name
   * @param description a brief, mutable description
   * @param required whether the group is required
   * @param functions a set of functions that members of this group can perform
   */
  final case class Group(_id:Id, name:String, description:String, required:Boolean, functions:Set[String])

}
