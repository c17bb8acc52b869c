/*
 * Fetches one HTTP resource for an ETL record and returns that record with the outcome added. run
 * logs the target, then adds the substituted and decrypted request headers and parameters to the
 * shared builder, so the builder is complete before runRequest builds it. Inside a client supplied
 * by RESTCategory.withClient, the response is executed, its headers are logged, and the body
 * becomes fields on the record. Errors never fail the task: they become a record with success set
 * to false and the error text.
 */
package ambience
package etl
package src

import rest.RESTCategory
import RESTCategory.substitute
import SourceCategory.withResponseHeaders
import com.alvator.arch._
import org.mongodb.scala.bson._

import java.net.URI

import monix.eval._
import org.apache.http.client.methods._
import org.apache.http.impl.client.CloseableHttpClient

class FormRunHelper(cxt: Builder.Context,
                    info: AbstractFormReader.Info,
                    doc: ETLRecord,
                    requestBuilder: RequestBuilder) {
  /**
   * The URL template is filled from the record's fields once, when the helper is built, and that
   * URL is reused for logging and the MIME lookup.
   */
  val url     = substitute(doc, info.url)
  val uri     = new URI(url)
  val builder = requestBuilder.setUri(uri)

  def run(): Task[ETLRecord] = {
    val task = for {
      _             <- cxt.logT(LogMessage.Info(s"Connecting to $url"))
      _             <- buildHeaders()
      _             <- Task {
        info.parameters.foreach { param =>
          builder.addParameter(param.name, Crypt.encPrefixDecrypt(substitute(doc, param.value)))
        }
      }
      doc3          <- RESTCategory.withClient(cxt, info) { client =>
        for {
          response      <- runRequest(client)
          headerBuilder <- getResponseHeaders(response)
          doc2          <- constructRecord(response)
        } yield headerBuilder(doc2)
      }
    } yield doc3

    // Any failure, including a bad request or a client error, is logged and turned into a record.
    // The Task therefore always succeeds.
    task.onErrorRecoverWith { case ex: Throwable =>
      val doc2 = doc.updated(
        "success" -> BsonBoolean(false),
        "error"   -> BsonString(ex.toString)
      )
      cxt.logT(LogMessage.ErrorEx(s"Error reading from $url (${info.url})", ex)).as(doc2)
    }
  }

  def constructRecord(response: CloseableHttpResponse): Task[ETLRecord] = {
    // The body is read before the response is closed. The status line is read afterwards from the
    // same response object.
    val bytes  = try RESTCategory.bodyBytes(response) finally response.close()
    val code   = response.getStatusLine.getStatusCode

    // Any code below 300 counts as success. For example, 404 takes the else branch, giving success
    // false and the raw body bytes in the error field.
    if (code < 300) {
      val mimeType = MimeInfo.mimeType(Path(uri.getPath))
      for {
        _   <- logInfo(s"Fetched ${bytes.length} bytes from $url")
        rec <- Task {
          doc.updated(
            "success"    -> BsonBoolean(true),
            "statusCode" -> BsonInt32(code),
            "bytes"      -> BsonBinary(bytes),
            "mimeType"   -> BsonString(mimeType.value)
          )
        }
      } yield rec
    } else {
      for {
        _ <- logInfo(
          s"Failed with code $code ${response.getStatusLine.getReasonPhrase} from $url"
        )
        rec <- Task {
          doc.updated(
            "success"    -> BsonBoolean(false),
            "statusCode" -> BsonInt32(code),
            "error"      -> BsonBinary(bytes)
          )
        }
      } yield rec
    }
  }

  def runRequest(client: CloseableHttpClient): Task[CloseableHttpResponse] = {
    val request = builder.build()
    Task(client.execute(request))
  }

  def getResponseHeaders(
    response: CloseableHttpResponse
  ): Task[ETLRecord => ETLRecord] = {
    import LogMessage._

    val headers       = response.getAllHeaders.map(h => h.getName -> h.getValue)
    val msgs          = headers.map(h => Debug(s"Response header: ${h._1}=${h._2}")).toList
    // Partially applied, so the caller can add the headers after the body record exists.
    val headerBuilder = withResponseHeaders(info.includeResponseHeaders, headers) _
    cxt.logT(LogMessageList(msgs)).as(headerBuilder)
  }

  def buildHeaders(): Task[Unit] = {
    import LogMessage._

    val msgs = info.headers.map { header =>
      val value = substitute(doc, header.value)
      builder.addHeader(header.name, Crypt.encPrefixDecrypt(value))
      // The logged value is substituted but not decrypted.
      Debug(s"Request header: ${header.name}=$value")
    }
    cxt.logT(LogMessageList(msgs)).void
  }

  def logInfo(msg: String): Task[Unit] = cxt.logT(LogMessage.Info(msg))
}
