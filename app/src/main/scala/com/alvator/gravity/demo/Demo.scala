/*
 * Starts a demo HTTP server: main registers a loaded Config with Elixir, builds the routing system
 * and runs it on Netty. Each Module pairs a top-level path segment with a handler built from its
 * own route list. buildSystem maps each segment to its module's handler, so Mod1 answers under
 * mod1 and Mod2 under mod2.
 */
package com.alvator.gravity.demo

import java.io.File

import com.alvator.arch.{DataBytes, Elixir, FileDataBytes}
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.alvator.gravity.netty4.NettyServer
import com.typesafe.config.{Config, ConfigFactory}

object Demo {
  def main(args: Array[String]): Unit = {
    println("Running demo")
    // the server reads its settings from the Config in Elixir
    Elixir.registerInstance[Config](ConfigFactory.load())
    val system = buildSystem()
    NettyServer.run(system)
  }

  trait Module {
    def segment: Segment
    def handler: Handler
  }

  object Mod1 extends Module {
    val segment = Segment("mod1")

    /**
     * demo1 is registered with no method, demo2 for POST, demo3 for GET under a prefix, and demo4
     * through all.
     */
    val routes = List(
      GravityRoute.path("demo1", demo1),
      GravityRoute.pathOnly(POST, "demo2", demo2),
      GravityRoute.pathPrefix(GET, "demo3", request => demo3(request)),
      GravityRoute.all(demo4)
    )

    def handler = GravitySystem.fromRoutes(routes)

    def demo1(request: GravityRequest) = monix.eval.Task {
      GravityResponse(Status.OK, body = DataBytes("Hello World"))
    }

    def demo2(request: GravityRequest) = monix.eval.Task {
      GravityResponse(Status.OK, body = DataBytes("Hello Post"))
    }

    def demo3(request: GravityRequest) = {
      // A name parameter of Ann gives the body "Hello Ann"; without it the body is "Hello unknown
      // user".
      val name = request.parameters.get("name").getOrElse("unknown user")
      GravityResponse(Status.OK, body = DataBytes(s"Hello $name"))
    }

    // Takes the first two path segments and hands the rest of the request to the inner handler
    def demo4(request: GravityRequest) = GravitySystem.extractTwo { (sega, segb) => request =>
      promoteT2(GravityResponse(Status.OK, body = DataBytes(s"Called with ${sega.value} and ${segb.value} remaining: ${request.unmatchedPath}")))
    }(request)
  }

  object Mod2 extends Module {
    def segment = Segment("mod2")

    val routes = List(
      GravityRoute.path(GET, "demo1", demo1Get),
      GravityRoute.path(POST, "demo1", demo1Post)
    )

    def handler = GravitySystem.fromRoutes(routes)

    def demo1Get(request: GravityRequest) = monix.eval.Task {
      // The relative path is resolved against the JVM working directory on each request, so the
      // page is found only when the process runs from the app folder.
      GravityResponse(Status.OK, body = DataBytes(new File("src/main/resources/mod2/index.html")))
    }

    def demo1Post(request: GravityRequest) = {
      // Logs each form item; attributes print name and value, uploads print their metadata.
      request.formItems.items.foreach {
        case AttributeItem(name, value) =>
          println(s"demo1Post name: $name value: $value")
        case FileUploadItem(name, filename, length, body, optContentType) =>
          println(s"demo1Post name: $name filename: $filename file length: $length contentType: $optContentType")
          // Only a FileDataBytes body has a file path to print; any other body is passed over
          // silently.
          body match {
            case fdb: FileDataBytes =>
              println(s"file available as: ${fdb.file.getAbsolutePath}")
            case _ =>
          }
      }

      promoteT2(GravityResponse(Status.OK, body = DataBytes("Contents received")))
    }
  }


  def buildSystem() = {

    val modules = List(
      Mod1,
      Mod2
    )

    // Segments become map keys, so if two modules shared a segment, toMap would keep only the
    // later module's handler.
    val routes = modules.map { m =>
      m.segment -> m.handler
    }.toMap

    GravitySystem.fromMap(routes)

  }
}
