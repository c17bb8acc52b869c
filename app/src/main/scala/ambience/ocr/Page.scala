/*
 * Wraps a page number in a value class, encoded and decoded as a bare JSON integer.
 */
package ambience.ocr

import io.circe.{Decoder, Encoder, HCursor, Json}

object Page {
  implicit val codec: Encoder[Page] & Decoder[Page] = new Encoder[Page]
  with Decoder[Page] {
    def apply(p: Page): Json = Json.fromInt(p.value)

    // Any integer decodes, e.g. 3 becomes Page(3); non-integer JSON gives a decoding failure.
    def apply(c: HCursor): Decoder.Result[Page] = c.as[Int].map(Page.apply)
  }

  // Page numbers are one-based, page indices zero-based.
  def fromPageIdx(pageIdx: PageIdx): Page = Page(pageIdx.value + 1)
}

final case class Page(value: Int) extends AnyVal
