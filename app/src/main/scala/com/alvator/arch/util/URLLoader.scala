/*
 * Resolves a location string to an input stream or its full bytes. A "repository:" prefix reads a
 * data file from the RMLRepository, and a "resource:" prefix reads from the context class loader.
 * Anything else is opened as a java.net.URL, using Basic or Digest credentials only when
 * getAuthInputStream is called with them.
 */
package com.alvator.arch.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, FileNotFoundException, IOException, InputStream}
import java.net.URL

import com.alvator.arch.{ARM, Elixir, enrichInputStream}
import com.alvator.http.client.{BasicGet, DigestGet}
import com.alvator.repository.RMLRepository

object URLLoader {
  val BasicMode = "Basic"
  val DigestMode = "Digest"
  val BUFF_SIZE = 8 * 1024

  case class Auth(mode: String, user: String, password: String)


  @throws[IOException]
  def load(urlString: String): Array[Byte] = {

    // The stream is copied in full into memory before the bytes are returned.
    val baos = new ByteArrayOutputStream()

    ARM.run { arm =>
      val is = arm.manage(getInputStream(urlString))
      is.copyTo(baos)
    }

    baos.toByteArray
  }

  @throws[IOException]
  def getInputStream(urlString: String): InputStream = {
    getAuthInputStream(urlString)
  }

  @throws[IOException]
  def getAuthInputStream(urlString: String, optAuth: Option[Auth] = None): InputStream = {

    if (urlString.startsWith("repository:")){
      // 11 is the length of "repository:", so "repository:a/b" looks up "a/b".
      val shortName = urlString.substring(11)
      val file = Elixir.get[RMLRepository].getFile(shortName)
      if (file.isDefined) {
        val fo = file.get
        if (fo.isData) {
          return fo.getInputStream
        }
      }
      // Thrown both when no file is found and when the file exists but is not data.
      throw new FileNotFoundException(shortName)
    }
    if (urlString.startsWith("resource:")){
      val shortName = urlString.substring(9)
      // Class loader names take no leading slash, so "resource:/x.txt" looks up "x.txt"; the error
      // still reports the name as given.
      val safeName = if (shortName.startsWith("/")) shortName.substring(1) else shortName
      val cl = Thread.currentThread.getContextClassLoader
      val stream = cl.getResourceAsStream(safeName)
      if (stream == null) {
        throw new FileNotFoundException(shortName)
      }
      return stream
    }
    val url = new URL(urlString)
    optAuth match {
      case Some(Auth(BasicMode, user, pass)) =>
        // Authenticated fetches read the whole body into memory and wrap it in a stream.
        new ByteArrayInputStream(BasicGet.getBytes(url, user, pass))
      case Some(Auth(DigestMode, user, pass)) =>
        new ByteArrayInputStream(DigestGet.getBytes(url, user, pass))
      // With no credentials or an unrecognised mode, the URL is opened without authentication.
      case _ => url.openStream()
    }
  }
}
