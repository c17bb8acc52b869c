/*
 * Keeps per-user banner hide records in the BannerStatus collection, each with an expireAt time.
 * dismiss takes that time from the banner's tsRange.to and writes nothing if it is missing. snooze
 * sets it to now plus the given hours. getSkipBanners reads back the bannerId of each of the
 * user's records. All three go through cltnT, whose first access also starts index creation.
 */
package ambience.banner

import ambience.module.UserDB._
import cats.data.OptionT
import com.alvator.arch.Elixir
import com.alvator.codex.CodexFilter._
import com.alvator.codex._
import monix.eval.Task
import monix.execution.Scheduler
import org.mongodb.scala.bson._

object BannerStatus {
  implicit val scheduler: Scheduler = Scheduler.global

  def getSkipBanners(user: User): Task[List[BsonString]] =
    for {
      cltn <- cltnT
      // Records without a bannerId add nothing, since getBannerId emits zero or one value.
      skip <- cltn.findO(Eq("userId", BsonString(user.id)))
                .flatMap(getBannerId)
                .toListL
    } yield skip

  def dismiss(module: BannerModule, user: User, id: String): Task[Unit] =
    for {
      cltn    <- cltnT
      optTsTo <- getTSRangeTo(module, id)
      // When getTSRangeTo yields None, the insert is skipped and the task still succeeds.
      _       <- optTsTo.fold(Task.unit)(
        tsTo => {
          val now = System.currentTimeMillis()
          val doc = Document(
            "userId" -> BsonString(user.id), "bannerId" -> BsonString(id), "created" -> BsonDateTime(now),
            "expireAt" -> tsTo
          )
          cltn.insertOneT(doc).map(_ => ())
        })
    } yield ()

  def snooze(user: User, id: String, hours: Int): Task[Unit] = {
    val now = System.currentTimeMillis()
    // The last multiplication is done in Long, so OneYearInHours (8760) gives 31,536,000,000 ms.
    val expireAt = now + hours * 60 * 60 * 1000L
    val doc = Document(
      "userId" -> BsonString(user.id), "bannerId" -> BsonString(id), "hours" -> BsonInt32(hours),
      "created" -> BsonDateTime(now), "expireAt" -> BsonDateTime(expireAt)
    )
    for {
      cltn <- cltnT
      _    <- cltn.insertOneT(doc).void
    } yield ()
  }

  /**
   * The lazy body runs once, starting the index build once, while callers rerun the returned cT
   * each time.
   */
  lazy val cltnT: Task[CodexCollection] = {
    val codexDB = Elixir.get[CodexDB]
    val cT: Task[CodexCollection] = codexDB.getCodexCollection("BannerStatus")

    def createIndexes(c: CodexCollection) =
      for {
        _ <- c.createIndexT(CodexIndex.ExpireAt("expireAt"))
        _ <- c.createIndexT(CodexIndex.Ascending("userId"))
      } yield ()

    // Indexes are built in the background; the collection is returned without waiting for them
    val buildIndexes = cT flatMap createIndexes
    buildIndexes.runToFuture

    cT
  }

  def getTSRangeTo(module: BannerModule, id: String): Task[Option[BsonDateTime]] =
    (for {
      cltn   <- OptionT(module.bannerManager.cltnT.map(Option.apply))
      banner <- OptionT(cltn.findO(Eq("_id", BsonString(id))).firstOptionL)
      // A missing banner, tsRange or to field makes the whole result None.
      ts     <- OptionT(Task.now(banner.get[BsonDocument]("tsRange")))
      to     <- OptionT(Task.now(Document(ts).get[BsonDateTime]("to")))
    } yield to).value

  def getBannerId(doc: Document) =
    monix.reactive.Observable.fromIterable(doc.get[BsonString]("bannerId"))

  val OneYearInHours: Int = 24 * 365
}
