/*
 * Gives a chosen user id as "owner" to every document whose owner is not a string naming a known
 * user, across all collections in the module's ownership config. apply loads the known user ids
 * and fails if ownerId is not among them. fixList then handles the collections one at a time, in
 * collection-name order, and adds up their modified counts. For each collection, fixCollection
 * collects the distinct bad owner values, audits the matching documents, then updates them.
 */
package ambience
package ownership

import ambience.module.UserDB
import com.alvator.api.AuditAPI
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.mongodb.{FindOptions, RichMongoCollection}
import module.UserDB.User
import monix.eval.Task
import org.bson.conversions.Bson
import org.mongodb.scala.bson.{BsonString, BsonValue}
import org.mongodb.scala.model.{Filters, Projections, Updates}

object FixOwners extends LoggingHelper2 {
  /**
   * Resolved from Elixir on first access, not when the object is created.
   */
  lazy val userDB: UserDB = Elixir.get[UserDB]
  lazy val auditAppender: AuditAPI.AuditAppender = Elixir.get[AuditAPI.AuditAppender]

  def apply(module: OwnershipModule, user: User, ownerId: String): Task[Int] = {
    log.info(s"fix-owners(${user.name},$ownerId)")

    val allConfigs = module.ownershipConfig.tabMap.values.toList.sortBy(_.collection)
    val cltns = allConfigs.map(cfg => GenericHandler.getRichCollection(module.mongoDB, cfg.database, cfg.collection))

    for {
      ids <- userDB.getUserIdNames.map(_.id).toListL.map(_.toSet)
      // An unknown ownerId fails the Task before any collection is read or changed.
      _ <- if (ids.contains(ownerId)) Task.unit else {
        Task.raiseError(new RuntimeException(s"Invalid ownerId: $ownerId"))
      }
      count <- fixList(user, cltns, ids, ownerId, 0)
      _ <- Task(log.info(s"fix-owners complete with count=$count"))
    } yield count
  }

  def auditFix(user: User, cltn: RichMongoCollection, filter: Bson, ownerId: String)
  : Task[Unit] = {
    val options = FindOptions.projections(Projections.include("name"))
    // This must run before runFix, because once owners are rewritten the filter no longer matches
    // those documents.
    cltn.findO(filter, options).map { doc =>
      // A matched document without a string "name" is still updated but gets no audit entry.
      doc.get[BsonString]("name").foreach { name =>
        val auditComponent = AuditAPI.Component("ownership", cltn.cltn.namespace.toString)
        val action = AuditAPI.Success(name.getValue, "FixedOwnership", Some(ownerId))
        auditAppender.append(AuditAPI.AuditMessage(user.name, auditComponent, action))
      }
    }.completedL
  }

  def runFix(cltn: RichMongoCollection, filter: Bson, ownerId: String): Task[Int] = {
    cltn.updateManyT(filter, Updates.set("owner", BsonString(ownerId))).map { reply =>
      reply.getModifiedCount.toInt
    }
  }

  def fixCollection(user: User, cltn: RichMongoCollection, ids: Set[String],
    ownerId: String): Task[Int] = {
    log.info(s"Fixing collection ${cltn.cltn.namespace}")
    val ret = cltn.distinctO("owner").toListL.flatMap { list =>
      // With ids {a, b} and distinct owners [a, "x", 5], bad becomes ["x", 5].
      val bad = list.filterNot(isValid(ids))
      if (bad.nonEmpty) {
        val filter = Filters.in("owner", bad: _*)
        for {
          _ <- auditFix(user, cltn, filter, ownerId)
          count <- runFix(cltn, filter, ownerId)
        } yield count
      } else Task.now(0)
    }
    ret.map { count =>
      log.info(s"Fixed $count records in ${cltn.cltn.namespace}")
      count
    }
  }

  def fixList(user: User, cltns: List[RichMongoCollection], ids: Set[String],
    ownerId: String, count: Int): Task[Int] = {
    cltns match {
      case Nil          => Task.now(count)
      // Each collection starts only after the previous one finishes, and count carries the running
      // total.
      case head :: tail => fixCollection(user, head, ids, ownerId).flatMap { num =>
        fixList(user, tail, ids, ownerId, count + num)
      }
    }
  }

  // An owner is valid only if it is a string naming a known user id
  def isValid(ids: Set[String])(bv: BsonValue): Boolean = {
    bv match {
      case bs: BsonString => ids.contains(bs.getValue)
      case _              => false
    }
  }
}
