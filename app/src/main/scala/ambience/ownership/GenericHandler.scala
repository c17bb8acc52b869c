/*
 * Serves per-tab HTTP routes that list MongoDB records and change their owner or access roles, for
 * the collections named in an ownership config. buildRoute makes one GenericHandler per config
 * entry, and combineRoutes mounts each handler's routes under a path segment equal to its id, for
 * the requesting user. POST bodies are decoded with circe into Reassign or SetRoles and turned
 * into one Mongo update per record id, run as Monix Tasks. Routes ending in "all" are gated by
 * withAll on the admin privilege; the others also require the record's owner to equal the user's
 * id.
 */
package ambience
package ownership

import framework._
import framework.UserRoleInfo2.UserId
import gravity._
import module.UserDB
import module.UserDB.User

import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, MongoDB, RichMongoCollection}
import com.alvator.gravity.{GravityRequest, GravityResponse, GravityRoute, GravitySystem}
import com.alvator.gravity.GravityRoute.path
import com.alvator.gravity.Gravity._
import io.circe._
import io.circe.generic.auto._
import monix.eval._
import monix.execution.Scheduler
import org.mongodb.scala.bson.BsonString
import org.mongodb.scala.model.{Filters, Projections, Updates}

object GenericHandler {

  final case class Reassign (RecordIds: List[String], userId: String)

  final case class SetRoles (RecordIds: List[String], roleIds: List[String])

  def combineRoutes (routes: List[GenericHandler]) (user: User): Handler =
    // If two handlers share an id, toMap keeps only the later one.
    GravitySystem.fromMap (routes.map (gh => Segment (gh.id) -> gh.route (user)).toMap)

  // An empty database name selects the default database
  def getRichCollection (
    mongoDB: MongoDB, database: String, collection: String
  ): RichMongoCollection = {
    new RichMongoCollection (
      if (database == "") mongoDB.database.getCollection (collection)
      else mongoDB.mongoClient.getDatabase (database).getCollection (collection)
    )
  }

  def buildRoute (mongoDB: MongoDB, ownershipConfig: OwnershipConfig): User => Handler = {
    // Handlers and their collections are built once here and reused for every user the returned
    // function is applied to.
    val genericHandlers = ownershipConfig.tabMap.toList.map ({
      case (k, v) => new GenericHandler (mongoDB, k, v.database, v.collection)
    })
    user => combineRoutes (genericHandlers) (user)
  }
  
}

import GenericHandler._

class GenericHandler (
  mongoDB: MongoDB, val id: String, database: String, collection: String
) extends LoggingHelper2 {

  implicit val scheduler: Scheduler = monix.execution.Scheduler.global

  val cltn: RichMongoCollection = getRichCollection (mongoDB, database, collection)

  def route (user: User): Handler = GravitySystem.fromRoutes (routes (user))

  def routes (user: User): List[GravityRoute] =
    // The "all" variants are wrapped in withAll, but reassignment-choices is not, so any user can
    // list the candidate owners.
    path (GET, "owned") (load (user, all = false)) ::
      path (GET, "all") (withAll (user) (load (user, all = true))) ::
      path (GET, "reassignment-choices") (getReassignmentChoices (user)) ::
      path (POST, "reassign") (postReassign (user, all = false)) ::
      path (POST, "reassign-all") (withAll (user) (postReassign (user, all = true))) ::
      path (POST, "set-roles") (postSetRoles (user, all = false)) ::
      path (POST, "set-roles-all") (withAll (user) (postSetRoles (user, all = true))) ::
      Nil

  /**
   * fn is by-name, so the handler is only built when the user holds the admin privilege; otherwise
   * ForbiddenHandler answers.
   */
  def withAll (user: User) (fn: => Handler): Handler = {
    if (user.privileges.contains (OwnershipModule.AdminPrivilege))
      fn
    else
      ForbiddenHandler
  }

  def postReassign (user: User, all: Boolean): Handler = {
    import GravityHelper.{log => _, _}

    withJsonBody ({
      (json: Json) => {
        (req: GravityRequest) => {
          log.info (s"postReassign ${json.noSpaces}")
          // Generic auto derivation matches field names exactly, so the body must use the
          // capitalised key, e.g. {"RecordIds":["a1"],"userId":"u7"}; a decode failure is logged
          // and answered with BadRequestResponseT.
          json.as[Reassign] match {
            case Right (payload) =>
              // The empty response is sent only after every update Task has finished.
              doReassign (user, payload, all).as (GravityResponse ())

            case Left (err) =>
              log.error (s"postReassign failed: ${err}")
              BadRequestResponseT
          }
        }
      }
    })
  }
  
  def postSetRoles (user: User, all: Boolean): Handler = {
    import GravityHelper.{log => _, _}

    withJsonBody ({
      (json: Json) => {
        (req: GravityRequest) => {
          log.info (s"postSetRoles ${json.noSpaces}")
          json.as[SetRoles] match {
            case Right (payload) =>
              doSetRoles (user, payload, all).as (GravityResponse ())

            case Left (err) =>
              log.error (s"postSetRoles failed: ${err}")
              BadRequestResponseT
          }
        }
      }
    })
  }
  
  def getReassignmentChoices (user: User): Handler = {
    req =>
    // Replies with one JSON object keyed by user id with the user's name as value, e.g.
    // {"u7":"Name"}.
    for { userMap <- UserRoleInfo2.loadUsers (Elixir.get[UserDB])
        } yield {
      val pairs: Seq[(String, Json)] = userMap.toSeq.map ({
        pair => pair._1.value -> Json.fromString (pair._2.name)
      })
      
      OwnershipModule.jsonResponse (Json.obj (pairs: _*))
    }
  }
  
  def load (user: User, all: Boolean): Handler = {
    req => {
      // Role info is loaded first so that URAugment2 can enrich each found document; documents
      // lacking a "name" field are never listed.
      for { info <- UserRoleInfo2.load
          docs <- cltn.findO (
            {
              val exists = Filters.exists ("name")
              val owner = Filters.eq ("owner", BsonString (user.id))
              if (all) exists
              else Filters.and (exists, owner)
            },
            FindOptions.projections (
              Projections.include ("name", "owner", "access", "enabled", "lastModified")
            )
          ).map (URAugment2 (info, _).toJson).toListL
        } yield {
        // Joins the already serialised documents into JSON array text; no matches gives "[]".
        GravityResponse.json (docs.mkString ("[", ",\n", "]"))
      }
    }
  }
  
  def doReassign (user: User, reassign: Reassign, all: Boolean): Task[Unit] = {
    log.info (s"doReassign ${reassign} all=${all}")

    // An unknown target user only logs a warning and completes normally, so the POST still gets an
    // ordinary empty response.
    UserRoleInfo2.isValid (UserId (reassign.userId)).flatMap ({
      ok =>
      if (ok) {
        val exists = Filters.exists ("name")
        val owner = Filters.eq ("owner", BsonString (user.id))
        val set = Updates.set ("owner", reassign.userId)
        // A record id whose filter matches nothing (wrong owner, no "name") is left unchanged
        // without error; Task.sequence runs the updates one after another.
        val fs = reassign.RecordIds.map (
          recId => {
            val filter = {
              val withId = Filters.eq ("_id", BsonString (recId))
              if (all)
                Filters.and (withId, exists)
              else
                Filters.and (withId, exists, owner)
            }
            
            cltn.updateOneT (filter, set)
          }
        )
        Task.sequence (fs).map (_ => ())
      }
      else {
        log.warn (s"Reassign disallowed. No userId found: ${reassign.userId}")
        Task.unit
      }
    })
  }
  
  def doSetRoles (user: User, sr: SetRoles, all: Boolean): Task[Unit] = {
    log.info (s"doSetRoles ${sr} all=${all}")
    
    val exists = Filters.exists ("name")
    val owner = Filters.eq ("owner", BsonString (user.id))
    // Replaces the whole access.roles array with the given ids, so an empty roleIds list clears
    // it.
    val set =
      Updates.set (
        "access.roles", org.mongodb.scala.bson.BsonArray.fromIterable (
          sr.roleIds.map (BsonString (_))
        )
      )
    val fs =
      sr.RecordIds.map (
        recId => {
          val filter = {
            val withId = Filters.eq ("_id", BsonString (recId))
            if (all)
              Filters.and (withId, exists)
            else
              Filters.and (withId, exists, owner)
          }
          
          // The filter repeats the one in doReassign: when all is false, only records the user
          // owns are touched.
          cltn.updateOneT (filter, set)
        }
      )
    Task.sequence (fs).map (_ => ())
  } 

}
