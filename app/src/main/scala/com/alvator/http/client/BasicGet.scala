/*
 * Fetches a URL with an HTTP GET that carries a Basic Authorization header built from a user and a
 * password. executeGet does the request inside a Try. getBytes turns a failure into a logged
 * warning and an empty array. getText decodes the bytes as UTF-8, and main runs getText on three
 * command-line arguments.
 */
package com.alvator.http.client

import java.net.{URI, URL}

import org.apache.http.client.methods.RequestBuilder
import org.apache.http.impl.client.HttpClients
import com.alvator.arch.{ByteUtil, LoggingHelper2}
import com.alvator.arch._

import scala.util.{Failure, Success, Try}

/**
  * Basic GET using basic authentication.
  */
object BasicGet extends LoggingHelper2 {
  def main(args: Array[String]): Unit = {
    if (args.length == 3)
      println(getText(new URL(args(0)), args(1), args(2)))
    else println("Expected <url> <user> <pass>")
  }

  def getText(url: URL, user: String, password: String): String =
    new String(getBytes(url, user, password), "UTF-8")

  def getBytes(url: URL, user: String, password: String): Array[Byte] = {
    executeGet(url, user, password) match {
      case Success(value) => value
      // A failure is only logged, so callers get a zero-length array they cannot tell apart from
      // an empty body.
      case Failure(error) => log.warn(s"Error reading ${url.toURI.toASCIIString}: $error"); new Array[Byte](0)
    }
  }

  def executeGet(url: URL, user: String, password: String): Try[Array[Byte]] = Try {
    // Going through toASCIIString percent-encodes any non-ASCII characters before the request URI
    // is built.
    val uri = new URI(url.toURI.toASCIIString)
    val builder = RequestBuilder.get().setUri(uri)
    // The credentials are joined as user:password, turned into UTF-8 bytes and then
    // Base64-encoded.
    val sig = ByteUtil.encodeBase64 ((user+ ":"+ password).getBytes ("UTF-8"))
    builder.addHeader ("Authorization", "Basic "+ sig)
    val request = builder.build()

    val httpclient = HttpClients.createDefault()
    // The nested finally blocks close the response and then the client, even when reading the body
    // throws; the exception still ends up in the Try.
    try {
      val response = httpclient.execute(request)
      try {
        val entity = response.getEntity
        entity.getContent.contents
      } finally response.close()
    } finally httpclient.close()
  }
}
