/*
 * Fetches a URL with HTTP Digest authentication, using up to two requests. getBytes sends a plain
 * GET. On a 401 status it passes the WWW-Authenticate challenge to handleChallenge, which builds a
 * Digest Authorization header and sends a second GET from a new client. Otherwise getBytes returns
 * the first body. In each method, the client and the response are registered through manage inside
 * an ARM.run block. getText decodes the result as UTF-8.
 */
package com.alvator.http.client

import java.net.URL

import org.apache.http.auth.UsernamePasswordCredentials
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.protocol.HttpClientContext
import org.apache.http.impl.auth.DigestScheme
import org.apache.http.impl.client.HttpClients
import org.apache.http.{Header, HttpHost}
import com.alvator.arch.ARM
import com.alvator.arch._
/**
  * GET endpoint using Digest authentication.
  */

object DigestGet {
  /**
   * A sample endpoint with guest credentials; main reads its URL and credentials from args
   * instead.
   */
  val TestURL = "https://jigsaw.w3.org/HTTP/Digest/"
  val TestUser = "guest"
  val TestPass = "guest"

  def main(args: Array[String]): Unit = {
    if (args.length == 3)
      println(getText(new URL(args(0)), args(1), args(2)))
    else println("Expected <url> <user> <pass>")
  }

  /**
   * Takes its message by name and discards it, so the debug strings are never built.
   */
  def debug(s: =>String) = { }

  def getText(url: URL, user: String, password: String): String =
    new String(getBytes(url, user, password), "UTF-8")

  def getBytes(url: URL, user: String, password: String): Array[Byte] = {
    // The port comes straight from the URL, which gives -1 when the URL names no port.
    val targetHost = new HttpHost(url.getHost, url.getPort, url.getProtocol)
    val httpClient = HttpClients.createDefault()

    val httpget = new HttpGet(url.toString)

    ARM.run {arm =>
      import arm._
      manage(httpClient)
      val response = manage (httpClient.execute(targetHost, httpget))
      // Only a 401 status leads to the digest step; any other status, errors included, returns the
      // first body as it is.
      if (response.getStatusLine.getStatusCode == 401) {
        debug(s"response1: ${response.getStatusLine}")
        val header = response.getFirstHeader("WWW-Authenticate")
        debug(s"challenge header: $header")
        handleChallenge(url, user, password, header)
      }
      else {
        debug("No digest needed")
        response.getEntity.getContent.contents
      }
    }
  }

  def handleChallenge(url: URL, user: String, password: String, challenge: Header): Array[Byte] = {
    val targetHost = new HttpHost(url.getHost, url.getPort, url.getProtocol)
    val httpClient = HttpClients.createDefault()

    val scheme = new DigestScheme()
    // Reads the challenge parameters, which authenticate below combines with the credentials and
    // the request to compute the Authorization header.
    scheme.processChallenge(challenge)
    val creds = new UsernamePasswordCredentials(user, password)
    val context = HttpClientContext.create()
    val httpget2 = new HttpGet(url.toString)
    val newHeader = scheme.authenticate(creds, httpget2, context)
    debug(s"New Header: $newHeader")
    httpget2.addHeader(newHeader)

    ARM.run {arm =>
      import arm._
      manage(httpClient)
      // This retry runs while the first client and response are still registered in the caller's
      // ARM block.
      val response2 = manage(httpClient.execute(targetHost, httpget2))
      debug(s"response2: ${response2.getStatusLine}")
      debug(response2.getAllHeaders.toList.map(h => h.getName+"="+h.getValue).mkString("\n"))
      response2.getEntity.getContent.contents
    }
  }
}
