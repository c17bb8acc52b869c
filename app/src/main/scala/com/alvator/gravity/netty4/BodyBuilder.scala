/*
 * Gathers an HTTP request body from successive Netty content chunks and copies it into a
 * GravityRequest. Each chunk goes to add, which returns true once the LastHttpContent arrives.
 * updateRequest then sets the request body from what was gathered, and release drops it.
 * RawBodyBuilder keeps the raw bytes in memory, while FormBodyBuilder feeds a Netty POST decoder
 * and turns each decoded part into a form item. Both set a 413 error on the first input over the
 * size limit and record nothing after it.
 */
package com.alvator.gravity.netty4

import java.io.ByteArrayOutputStream
import scala.collection.mutable.ListBuffer
import scala.util.Try

import io.netty.handler.codec.http._
import io.netty.handler.codec.http.multipart.{Attribute, FileUpload, HttpPostRequestDecoder}

import com.alvator.arch.{FileDataBytes, FullDataBytes, LoggingHelper2, LogMessage}
import com.alvator.gravity.{Gravity, GravityRequest}
import Gravity._

trait BodyBuilder {
  def add(content: HttpContent): Boolean
  def updateRequest(g: GravityRequest): GravityRequest
  def error: Option[BodyBuilder.Error]
  def release(): Unit
}

object BodyBuilder {
  final case class Error(status: HttpResponseStatus, msg: LogMessage)

  val MaxFileSizeError = Error(
    HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE,
    LogMessage.Error("Request too large")
  )
}

class RawBodyBuilder extends BodyBuilder {
  private val baos = new ByteArrayOutputStream()
  private var _error: Option[BodyBuilder.Error] = None

  def error = _error

  def add(content: HttpContent) = {
    if (_error.isEmpty) {
      if (content.content.readableBytes > HttpHandler.MaxFileSize) {
        _error = Some(BodyBuilder.MaxFileSizeError)
      } else {
        baos.write(ByteUtil.getByteArray(content.content))

        // The running total is checked after each write. With a limit of 10, chunks of 6 and 6
        // leave 12 bytes buffered and set the error, and later chunks are skipped.
        if (baos.size > HttpHandler.MaxFileSize) {
          _error = Some(BodyBuilder.MaxFileSizeError)
        }
      }
    }

    content match {
      case c: LastHttpContent => true
      case _ => false
    }
  }

  def updateRequest(g: GravityRequest) = {
    // Builds the body from whatever was buffered, whether or not an error was set.
    val bytes = RequestBytes(FullDataBytes(baos.toByteArray))
    g.copy(body = bytes)
  }

  def release(): Unit = baos.reset()
}

class FormBodyBuilder(req: HttpRequest) extends BodyBuilder with LoggingHelper2 {
  val decoder = new HttpPostRequestDecoder(
    HttpHandler.DataFactory, req, HttpConstants.DEFAULT_CHARSET,
    HttpHandler.MaxFormItems, HttpHandler.MaxBufferedBytes
  )

  val buffer = new ListBuffer[FormItem]
  private var _error: Option[BodyBuilder.Error] = None

  def error = _error

  def add(content: HttpContent) = {
    decoder.offer(content)

    while (safeHasNext) {
      // next may yield null, which Option skips.
      Option(decoder.next).foreach { data =>
        data match {
          case fu: FileUpload => buildFileUpload(fu)
          case at: Attribute  => buildAttribute(at)
          case other          => log.info("Unexpected decoder type: " + other)
        }
      }
    }

    content match {
      case c: LastHttpContent => true
      case _ => false
    }
  }

  /**
   * Any exception from hasNext counts as no more parts, which ends the drain loop in add.
   */
  def safeHasNext: Boolean = Try(decoder.hasNext).getOrElse(false)

  def buildFileUpload(fu: FileUpload): Unit = {
    if (_error.isEmpty) {
      if (fu.length > HttpHandler.MaxFileSize) {
        _error = Some(BodyBuilder.MaxFileSizeError)
      } else {
        // Parts held in memory are copied as bytes, and parts the decoder stored on disk are
        // passed as their file.
        if (fu.isInMemory) {
          buffer += FileUploadItem(
            fu.getName,
            fu.getFilename,
            fu.length,
            FullDataBytes(fu.get),
            Option(fu.getContentType)
          )
        } else {
          buffer += FileUploadItem(
            fu.getName,
            fu.getFilename,
            fu.length,
            FileDataBytes(fu.getFile),
            Option(fu.getContentType)
          )
        }
      }
    }
  }

  def buildAttribute(at: Attribute): Unit = {
    if (_error.isEmpty) {
      val value = at.getValue
      // length here counts characters of the decoded string, not bytes.
      if (value.length > HttpHandler.MaxFileSize) {
        _error = Some(BodyBuilder.MaxFileSizeError)
      } else {
        buffer += AttributeItem(at.getName, value)
      }
    }
  }

  def updateRequest(g: GravityRequest) = {
    val items = FormItems(buffer.toList)
    g.copy(body = items)
  }

  def release(): Unit = {
    buffer.clear()
    decoder.destroy()
  }
}
