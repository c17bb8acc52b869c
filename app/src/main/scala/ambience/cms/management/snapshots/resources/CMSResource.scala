/*
 * Describes files held in a binary store, built from JSON and rendered as a flat identifier or a
 * folder path. Store, category and name are read under jsonOptions at the given lens position, and
 * a missing or non-string value becomes an empty string.
 */
package ambience.cms.management.snapshots.resources

import com.alvator.json.JsonLens
import io.circe.Json

sealed trait CMSResource

object BinaryStoreResource {

	def apply(rt: ResourceType, json: Json, path:JsonLens = JsonLens.root):BinaryStoreResource = {
		val store = path.selectDynamic("jsonOptions").selectDynamic("store").string.getOption(json).getOrElse("").trim
		val category = path.selectDynamic("jsonOptions").selectDynamic("category").string.getOption(json).getOrElse("").trim
		val name = path.selectDynamic("jsonOptions").selectDynamic("name").string.getOption(json).getOrElse("").trim
		BinaryStoreResource(rt, store, category, name)
	}

	/**
	 * A blank category gives a double underscore: store "a" and name "b" yield "a__b", and
	 * category "c" yields "a_c_b".
	 */
	def asStringIdentifer(r:BinaryStoreResource):String = if (r.category.trim.isEmpty) s"${r.store}__${r.name}" else s"${r.store}_${r.category}_${r.name}"

	def asPath(r:BinaryStoreResource):String = {
		val folder = ResourceType.getFolder(r.rt)
		if (r.category.trim.isEmpty) s"$folder/${r.store}/${r.name}" else s"$folder/${r.store}/${r.category.trim}/${r.name}"
	}
}

final case class BinaryStoreResource(rt: ResourceType, store: String, category: String, name: String) extends CMSResource
