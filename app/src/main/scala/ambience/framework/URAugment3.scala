/*
 * Adds workgroup names on top of URAugment2's owner and role names; the curried apply suits
 * mapping over many documents.
 */
package ambience.framework

import ambience.api.WorkgroupsAPI
import org.mongodb.scala.bson.{BsonArray, BsonString}
import org.mongodb.scala.bson.collection.immutable.Document

/** URAugment2 plus `workgroupNames` for the ids in `workgroups`. */
object URAugment3 {
  def apply(info: UserRoleInfo2.Info, wgInfo: WorkgroupsAPI.Info, doc: Document): Document =
    addWorkgroupNames(wgInfo, URAugment2(info, doc))

  def apply(info: UserRoleInfo2.Info, wgInfo: WorkgroupsAPI.Info): Document => Document =
    doc => apply(info, wgInfo, doc)

  /**
   * Any `workgroups` field yields a `workgroupNames` array, which is empty when the value is not
   * an array. Unknown ids are dropped, so there can be fewer names than ids.
   */
  def addWorkgroupNames(wgInfo: WorkgroupsAPI.Info, doc: Document): Document =
    doc.get("workgroups") match {
      case Some(value) =>
        val names = URAugment2.strings(value).flatMap(wgInfo.workgroups.get)
        doc.updated("workgroupNames", BsonArray.fromIterable(names.map(BsonString(_))))
      case None => doc
    }
}
