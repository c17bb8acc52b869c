/*
 * Wraps a page index in an Int value class whose JSON form is a bare integer.
 */
package ambience.ocr

import io.circe.{Decoder, Encoder, Json}

final case class PageIdx(value: Int) extends AnyVal {

}

object PageIdx {

  implicit val codec: Encoder[PageIdx] with Decoder[PageIdx] = new Encoder[PageIdx] with Decoder[PageIdx] {

    override def apply(a: PageIdx): Json = Json.fromInt(a.value)

    override def apply(c: io.circe.HCursor): Decoder.Result[PageIdx] = c.as[Int].map(PageIdx(_))
  }

  /**
   * Subtracts one from the page's value, so a Page of 1 gives PageIdx(0).
   */
  def fromPage(page: Page): PageIdx = PageIdx(page.value - 1)
}
