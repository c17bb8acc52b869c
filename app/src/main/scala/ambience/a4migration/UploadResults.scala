/*
 * Immutable records for a migration upload: UploadResults gathers users, roles and ACL entries
 * under one uuid, while JDBCDefinition and JDBCUpdate tie paths to pool names.
 */
package ambience.a4migration

final case class UserName(value: String, present: Boolean)
final case class RoleName(value: String, present: Boolean)
final case class RoleDefinition(name: RoleName, users: List[String])
final case class ACLUpload(by: String, write: Boolean)
final case class ACLDefinition(path: String, acl: List[ACLUpload], action: Int)
final case class UploadResults(
    uuid: String,
    users: List[UserName],
    roles: List[RoleDefinition],
    acl: List[ACLDefinition]
)

/**
 * Because currentPool defaults to None, a definition can be built from only a path and a JDBC
 * type.
 */
final case class JDBCDefinition(
    path: String,
    jdbcType: String,
    currentPool: Option[String] = None
)

final case class JDBCUpdate(
    pool: String,
    paths: List[String]
)
