/*
 * Handles single sign-on: login requests are passed to Login along with this handler, and user
 * lookups go through an identity store. That store is built lazily, using a collection name read
 * from configuration. The handler also works out whether a user must change their password.
 */
package ambience.simplesso.identity

import ambience.simplesso.IdentityModel._
import ambience.simplesso.LocalIdentityDB
import ambience.simplesso.identity.SSOLoginHandler._
import com.alvator.api.AuditAPI
import com.alvator.arch.{Clock, Elixir, LoggingHelper2}
import com.typesafe.config.Config
import monix.eval.Task
import monix.execution.Scheduler

// Single sign-on login handler which accepts a username and password and returns the identity of the logged in user.
class SSOLoginHandler(clock: Clock,
                      val auditAppender: AuditAPI.AuditAppender) extends LoggingHelper2 {

  implicit val exeCxt: Scheduler = Scheduler.global

  lazy val users: IdentityDB = buildIdentityDB()

  /**
   * Subclasses can override this to supply another store; by default it is built on the first use
   * of users.
   */
  protected def buildIdentityDB(): IdentityDB = new LocalIdentityDB(this, userCollectionName)

  lazy private val config: Config = Elixir.get[Config]

  lazy protected val userCollectionName = config.getString("elixir.identity.user-collection")

  def login(request: LoginRequest): Task[Either[LoginError, UserId]] = {
    log.info(s"Login ${request.username}")
    new Login(this).run(request, None)
  }

  def lookupExtras(uid: UserId): Task[Option[IdentityExtras]] = {
    users.getById(uid.value) map (_.map { user =>
      val policy = IdentityConfig.passwordPolicy
      // Whole days since the last password change, truncated, so 1.5 days' worth of milliseconds
      // gives 1.
      val elapsedDays = ((clock.now - user.lastPasswordChange) / MSPerDay).toInt
      // A maxPasswordExpiresDays of zero or less disables expiry; otherwise a change is required
      // once elapsed days exceed it, or whenever the stored flag already asks for one.
      val changePassword = user.changePassword ||
        policy.maxPasswordExpiresDays > 0 && elapsedDays > policy.maxPasswordExpiresDays
      IdentityExtras(
        email = user.email,
        changePassword = changePassword
      )
    })
  }

  def getUser(id: UserId): Task[Option[User]] = users.getById(id.value)

  def getUsers(): Task[List[User]] = users.all()
}

object SSOLoginHandler {
  val MSPerDay: Int = 1000 * 60 * 60 * 24

  final case class IdentityExtras(email: String, changePassword: Boolean)
}
