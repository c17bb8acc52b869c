/*
 * Exercises the banner module over HTTP for one signed-in user. send picks GET or POST. save
 * stores a banner that is current from a minute ago to an hour ahead. currentIds lists the ids the
 * current endpoint returns, so each test checks membership before and after a dismiss, snooze or
 * role change. The licence-expiry banner is driven directly through LicenceExpiryBanner and is
 * cleared again at the end.
 */
package ambience.banner

import java.net.http.HttpResponse
import java.time.LocalDate

import scala.concurrent.duration._

import ambience.SignedInPlatform
import io.circe.Json
import io.circe.parser.parse
import monix.execution.Scheduler.Implicits.global

/** The banner module in the running program, used over HTTP by a signed-in user holding mod-banner. */
class BannerTest extends munit.FunSuite {
  val platform = new SignedInPlatform(Nil, List("mod-banner"))
  import platform.cookie

  /**
   * None sends a GET, and Some(body) POSTs that body.
   */
  def send(path: String, post: Option[String]): HttpResponse[String] =
    post.fold(platform.get(s"/banner/$path"))(body => platform.post(s"/banner/$path", body))

  /**
   * A reply that does not parse as an array gives an empty list, and entries without a string _id
   * are skipped.
   */
  def currentIds: List[String] =
    parse(send("current", None).body).toOption.flatMap(_.asArray).getOrElse(Vector.empty).toList
      .flatMap(_.hcursor.downField("_id").as[String].toOption)

  /**
   * The time range runs from one minute before now to one hour after it, so the banner is current
   * as soon as it is saved. It has no roles.
   */
  def banner(title: String): Json = Json.obj(
    "title" -> Json.fromString(title), "message" -> Json.fromString("hello"), "enabled" -> Json.True,
    "dismissible" -> Json.True, "color" -> Json.fromString("red"), "textColor" -> Json.fromString("white"), "roles" -> Json.arr(),
    "tsRange" -> Json.obj(
      "from" -> Json.obj("$date" -> Json.fromLong(System.currentTimeMillis - 60000L)),
      "to"   -> Json.obj("$date" -> Json.fromLong(System.currentTimeMillis + 3600000L))))

  /**
   * Saves a banner with the given title and returns its id from the reply's _id, failing the test
   * when there is none.
   */
  def save(title: String): String = {
    val saved = send("data", Some(banner(title).noSpaces))
    assertEquals(saved.statusCode, 200, saved.body)
    parse(saved.body).toOption.flatMap(_.hcursor.downField("_id").as[String].toOption).getOrElse(fail(saved.body))
  }

  test("an editor saves a banner; it is current for the user until the user dismisses it") {
    val id = save("News")
    assert(currentIds.contains(id), currentIds)
    assertEquals(send(s"dismiss/$id", Some("")).statusCode, 200)
    assert(!currentIds.contains(id), currentIds)
  }

  test("snoozing hides a banner; hours that are not a number are refused") {
    val id = save("Later")
    // A refused snooze leaves the banner current.
    assertEquals(send(s"snooze/$id/abc", Some("")).statusCode, 400)
    assert(currentIds.contains(id), currentIds)
    assertEquals(send(s"snooze/$id/2", Some("")).statusCode, 200)
    assert(!currentIds.contains(id), currentIds)
  }

  test("a banner given in bulk a role the user does not hold is no longer current for the user") {
    val id = save("Staff only")
    // A freshly made ObjectId is a role no user holds.
    assertEquals(send("bulk/set-roles", Some(s"""{"ids":["$id"],"roles":["${new org.bson.types.ObjectId}"]}""")).statusCode, 200)
    assert(!currentIds.contains(id), currentIds)
  }

  test("the licence-expiry banner shows only from warn-days before the expiry date, with the date in its message; dismiss and snooze leave it shown") {
    cookie
    // An expiry 20 days away is outside the warning window, so the banner is not shown. Three days
    // away, it is shown with that date.
    LicenceExpiryBanner.updateBanner(LocalDate.now.plusDays(20)).runSyncUnsafe(10.seconds)
    assert(!currentIds.contains(LicenceExpiryBanner.uuid), currentIds)
    val soon = LocalDate.now.plusDays(3)
    LicenceExpiryBanner.updateBanner(soon).runSyncUnsafe(10.seconds)
    val current = send("current", None).body
    assert(current.contains(LicenceExpiryBanner.uuid) && current.contains(soon.toString), current)
    assertEquals(send(s"dismiss/${LicenceExpiryBanner.uuid}", Some("")).statusCode, 200)
    assertEquals(send(s"snooze/${LicenceExpiryBanner.uuid}/2", Some("")).statusCode, 200)
    assert(currentIds.contains(LicenceExpiryBanner.uuid), currentIds)
    // Clearing removes the banner from the current list.
    LicenceExpiryBanner.clearBanner().runSyncUnsafe(10.seconds)
    assert(!currentIds.contains(LicenceExpiryBanner.uuid), currentIds)
  }
}
