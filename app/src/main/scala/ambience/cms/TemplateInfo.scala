package ambience.cms

object TemplateInfo:
    def newVersionRequired(oldTemplate: TemplateInfo, newTemplate: TemplateInfo): Boolean =
        // Blanking id and name on both sides leaves only description to compare.
        oldTemplate.copy(_id = None, name = "") != newTemplate.copy(_id = None, name = "")

// A new version is needed only when something other than the id or name differs

final case class TemplateInfo(
    _id: Option[String] = None,
    name: String,
    description: String
)
