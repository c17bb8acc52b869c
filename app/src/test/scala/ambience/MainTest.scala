/*
 * Checks module mounting, the content-security-policy header and the anti-virus gate on uploads
 * against the shared TestPlatform and its test-module.
 */
package ambience

import TestPlatform._

class MainTest extends munit.FunSuite {
  override val munitTimeout = scala.concurrent.duration.Duration(120, "s")

  test("the program mounts each module at /<id>/ and answers 404 elsewhere") {
    assertEquals(get("/test-module/hello").body, "hello")
    assertEquals(get("/test-module/nothing-here").statusCode, 404)
    assertEquals(get("/no-such-module/hello").statusCode, 404)
  }

  test("pages carry the configured content-security-policy, other responses none") {
    // The policy header is expected only on the HTML page, not on the JSON answer checked below.
    val csp = get("/test-module/page.html").headers.firstValue("Content-Security-Policy")
    assert(csp.isPresent)
    assert(csp.get.startsWith("default-src 'self'"), csp.get)
    assert(!get("/test-module/data.json").headers.firstValue("Content-Security-Policy").isPresent)
  }

  test("an upload passes the anti-virus gate unless it is the configured test virus") {
    assertEquals(postFile("/test-module/upload", "ok.txt", "harmless".getBytes("UTF-8")).statusCode, 200)
    // An empty file still passes the gate; only the configured test virus is refused.
    assertEquals(postFile("/test-module/upload", "empty.txt", Array.emptyByteArray).statusCode, 200)
    val refused = postFile("/test-module/upload", "virus.txt", TestVirus.getBytes("UTF-8"))
    assertEquals(refused.statusCode, 400)
    assertEquals(refused.body, "File upload rejected")
  }
}
