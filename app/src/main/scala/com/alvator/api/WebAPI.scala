/*
 * Declares the record of one served web request and its response (timing, identifiers, headers,
 * sizes and status) and the appender that each such record is passed to.
 */
package com.alvator.api

object WebAPI {

  trait WebAccessAppender {

    def append(access: WebAccess): Unit
  }

  trait WebAccess {

    def received: Long

    def elapsedTime: Long

    def getRequestURI: Option[String]

    def getPath: String

    def getQueryString: Option[String]

    def getProtocol: String

    def getMethod: String

    def getSessionID: Option[String]

    def getServerName: Option[String]

    def getRemoteAddr: Option[String]

    def getRequestHeader(key: String): Option[String]

    def getRequestContentLength: Long

    def getResponseContentLength: Long

    def getResponseHeader(key: String): Option[String]

    def getStatusCode: Int
  }
}
