package com.alvator.arch

/**
 * The tags of a repository item. A tag written `credential:name` belongs to that credential (a
 * user or role name): only a holder of it may add or remove it; a tag without a `:` is free.
 */
final case class Tags(values: Set[Tags.Tag]) {
  def ++(other: Tags): Tags = Tags(values ++ other.values)
}

object Tags {
  final case class Tag(value: String) {
    override def toString: String = value
    def owner: Option[String] = Some(value.indexOf(':')).filter(_ > 0).map(value.substring(0, _))
  }

  val empty: Tags = Tags(Set.empty[Tag])

  /** Comma-separated tags, each trimmed; empty entries are skipped. Quotes and control characters are refused. */
  def parseString(s: String): Either[String, Tags] = {
    val names = s.split(',').iterator.map(_.trim).filter(_.nonEmpty).toList
    names.find(_.exists(c => c.isControl || c == '"' || c == '\'')) match {
      case Some(bad) => Left(s"Invalid tag: $bad")
      case None      => Right(Tags(names.map(Tag(_)).toSet))
    }
  }

  /**
   * The new tags as a user holding the credentials may set them: tags owned by a credential the
   * user lacks keep their old state.
   */
  def updateTags(credentials: Set[String], oldTags: Tags, newTags: Tags): Tags = {
    def allowed(t: Tag) = t.owner.forall(credentials.contains)
    Tags(newTags.values.filter(allowed) ++ oldTags.values.filterNot(allowed))
  }
}
