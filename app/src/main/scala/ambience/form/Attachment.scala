package ambience.form

/** Bytes with the rest of them stored elsewhere */
final case class Attachment(
    /** Display name */
    name: String,
    /** Which store holds the bytes */
    store: String,
    /** Unique identifier within the store */
    uuid: String,
    /** Who uploaded it */
    by: String,
    /** Upload timestamp */
    when: Long,
    /** Size in bytes */
    size: Long
)
