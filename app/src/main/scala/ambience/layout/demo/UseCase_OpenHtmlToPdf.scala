/*
 * Renders a fixed HTML page with a table to a PDF file using openhtmltopdf's PDFBox builder. The
 * HTML carries its own page CSS: A4 pages with a page-count footer, and table pagination. main
 * builds the whole PDF in memory, then writes it to a new temporary file.
 */
package ambience
package layout
package demo

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder

object UseCase_OpenHtmlToPdf {

  /**
   * The padded, 20pt cell with many line breaks makes the table longer than one page. That
   * exercises breaking rows across pages, alongside the colspan and rowspan rows.
   */
  val html =
    """
  <html>
  <head>
  <style>
    @page {
      size: a4; margin: 40px;
      @bottom-center { content: 'You are on ' counter(page) ' of ' counter(pages);	}
    }
    table { -fs-table-paginate: paginate; }
    th,td { border: 1px solid #AAA; }
    .a1 { padding: 16px; background-color: yellow; color: green; height: 64px; }
    .strike { text-decoration: line-through; }
    .under { text-decoration: underline; }
  </style>
  </head>
  <body>
  <table style="width: 100%; border: 1px solid #AAA; border-collapse: collapse;">
  <thead>
    <tr>
      <th>Column1</th>
      <th>Column2</th>
    </tr>
  </thead>
  <tbody>
    <tr>
      <td style="vertical-align: middle;">Demo with <b>Bold</b> and <i>Italic</i> and <span class="strike">strike</span>
        as well as <span class="under">underlining</span> as well - so we have everything we need.
      </td>
      <td><div class="a1">This works</div></td>
    </tr>
    <tr>
      <td style="padding-top: 200px; font-size: 20pt;">
      What happens<br/>when we have <br/>enough text to span<br/>multiple pages?
      Will it continue onto the next page and will it sensibly break between lines rather than half way through
      a line. We will have to take a look and see what happens in this case.<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      We<br/>
      need quite a few more lines to get down to the bottom here.
      </td>
      <td></td>
    </tr>
    <tr><td colspan="2">This spans both columns correctly right the way across</td></tr>
    <tr><td rowspan="2">Yes rowspan works correctly too</td><td>Right</td></tr>
    <tr><td>This should be on the right</td></tr>
    </tbody>
  </table>
  </body>
  </html>
  """

  /** Renders the demo HTML to a PDF in a temporary file */
  def main(args: Array[String]): Unit = {
    // The renderer writes into this buffer, so the full PDF is held in memory before anything
    // touches disk.
    val baos = new ByteArrayOutputStream()
    val builder = new PdfRendererBuilder()
    builder.useFastMode()
    // The second argument is the base URI against which relative references in the HTML would be
    // resolved.
    builder.withHtmlContent(html, "/")
    builder.toStream(baos)
    // run performs layout and writing, so it must come after the content and the output stream are
    // set.
    builder.run()
    // createTempFile picks a unique name with this prefix and suffix in the default temporary
    // directory.
    val tmpFile = File.createTempFile("text-ohtp-", ".pdf")
    Files.write(tmpFile.toPath, baos.toByteArray)
  }

}
