package ambience.framework

import org.mongodb.scala.bson.{BsonArray, BsonDocument, BsonString, BsonValue}
import org.mongodb.scala.bson.collection.immutable.Document

import scala.jdk.CollectionConverters._

/**
 * Adds the names beside the ids a document stores, for the management lists: `ownerName` for
 * `owner`, `access.roleNames` for `access.roles`. Managers strip these fields again before saving.
 * Ids without a known user or role get no name.
 */
object URAugment2 {
  def apply(info: UserRoleInfo2.Info, doc: Document): Document =
    addRoleNames(info, addOwnerName(info, doc))

  def addOwnerName(info: UserRoleInfo2.Info, doc: Document): Document =
    doc.get[BsonString]("owner")
      .flatMap(owner => info.users.get(UserRoleInfo2.UserId(owner.getValue)))
      .map(un => doc.updated("ownerName", BsonString(un.name)))
      .getOrElse(doc)

  def addRoleNames(info: UserRoleInfo2.Info, doc: Document): Document =
    doc.get[BsonDocument]("access") match {
      case Some(access) =>
        val ids   = strings(access.get("roles"))
        val names = ids.flatMap(id => info.roles.get(UserRoleInfo2.RoleId(id))).map(_.name)
        val updated = access.clone()
        updated.put("roleNames", BsonArray.fromIterable(names.map(BsonString(_))))
        doc.updated("access", updated)
      case None => doc
    }

  /** The strings of an array value; anything else gives none. */
  def strings(value: BsonValue): List[String] = value match {
    case array: BsonArray => array.getValues.asScala.toList.collect { case s: BsonString => s.getValue }
    case _                => Nil
  }
}
