/*
 * Adapts a Netty channel to a Gravity.Handler: it collects the HttpRequest and HttpContent
 * messages of each request, runs the handler and writes the reply back. channelRead0 turns each
 * message into a Monix Task and runs it without blocking the event loop. handleRequest checks the
 * Host header and stores a State with a body builder in myState, and handleContent feeds chunks to
 * that builder until the last one, then calls runRequest. A body that is fully in memory goes out
 * as one full response. An Observable body gets a chunked header, then one chunk per array, then
 * an empty last chunk. The companion reads its config lazily and holds the 100-continue, 4xx, 500
 * and write helpers shared by all handler instances.
 */
package com.alvator.gravity.netty4

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.InetSocketAddress
import java.nio.channels.ClosedChannelException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

import cats.data.EitherT
import com.alvator.arch.{ByteUtil as _, *}
import com.alvator.gravity.Gravity._
import com.alvator.gravity._
import com.typesafe.config.Config
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory
import io.netty.handler.ssl.SslHandler
import io.netty.handler.codec.http.HttpUtil._
import io.netty.handler.codec.http.HttpHeaderNames._
import io.netty.handler.codec.http.HttpHeaderValues._
import io.netty.handler.codec.http.HttpResponseStatus._
import io.netty.handler.codec.http.HttpVersion._
import io.netty.handler.codec.http.LastHttpContent._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global
import monix.reactive.Observable

import scala.concurrent.duration._
import scala.util.matching.Regex

/**
  * HttpHandler
  * handle a single HTTP request/response
  *
  */
object HttpHandler extends LoggingHelperT {

  /**
   * Holds one request between handleRequest and its last content chunk: the Netty request, the
   * parsed GravityRequest and the builder gathering its body.
   */
  final case class State(raw: HttpRequest, request: GravityRequest, builder: BodyBuilder)

  lazy val elxConfig: Config = Elixir.get[Config]
  lazy val DeveloperMode: Boolean = elxConfig.getBoolean("elixir.gravity.developer-mode")
  /**
   * The DummyImplicit gives this overload a signature apart from the lazy val, so both
   * DeveloperMode and DeveloperMode() compile.
   */
  def DeveloperMode()(implicit d: DummyImplicit): Boolean = DeveloperMode
  lazy val DeveloperDelayMs: Long = elxConfig.getDuration("elixir.gravity.developer.delay").toMillis
  lazy val DeveloperDelayDuration: FiniteDuration = FiniteDuration(DeveloperDelayMs, MILLISECONDS)
  lazy val HttpDebug: Boolean = elxConfig.getBoolean("elixir.gravity.http-debug")

  lazy val NettyBossGroupThreads: Int = elxConfig.getInt("elixir.gravity.netty.boss-group-threads")
  lazy val NettyWorkerGroupThreads: Int = elxConfig.getInt("elixir.gravity.netty.worker-group-threads")
  /**
   * Any clientAuth value other than the exact string "none" turns on certificate lookup in
   * getClientCert.
   */
  lazy val ClientCertEnabled: Boolean = NettyServer.ConfigOptions.clientAuth != "none"

  lazy val RequireHostHeader: String = elxConfig.getString("elixir.gravity.require-host-header")
  lazy val RequireHostHeaderRegex: Regex = RequireHostHeader.r
  /**
   * longValueExact throws ArithmeticException when the configured size does not fit in a Long, so
   * a bad value fails on first access.
   */
  lazy val MaxFileSize: Long = elxConfig.getMemorySize("elixir.gravity.max-file-size").toBytesBigInteger.longValueExact
  lazy val MaxFormItems: Int = elxConfig.getInt("elixir.gravity.body-decoder.max-form-items")
  lazy val MaxBufferedBytes: Int = elxConfig.getInt("elixir.gravity.body-decoder.max-buffered-bytes")
  lazy val LogClosedChannelException: Boolean = elxConfig.getBoolean("elixir.gravity.log-closed-channel-exception")
  lazy val PeerIPHeader: String = elxConfig.getString("elixir.gravity.peer-ip-header")

  val DataFactory = new DefaultHttpDataFactory(DefaultHttpDataFactory.MINSIZE)

  // Artificial delay before responding, only in developer mode
  lazy val developerDelay: Task[Unit] =
    // A zero or negative delay, or developer mode off, gives Task.unit. Because Task is lazy,
    // every run of this shared value sleeps again.
    if (DeveloperMode && DeveloperDelayMs > 0) Task.sleep(DeveloperDelayDuration) else Task.unit

  def send100Continue(cxt: ChannelHandlerContext): Task[Unit] = {
    for {
      _ <- if (DeveloperMode) log.infoT("send100Continue") else Task.unit
      // Sent before the Host check, so a client that expects 100-continue gets it even if a 400
      // follows.
      response = new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.CONTINUE, Unpooled.EMPTY_BUFFER)
      _ <- write(cxt, response)
    } yield ()
  }

  def send400BadRequest(cxt: ChannelHandlerContext, msg: LogMessage): Task[Unit] = {
    send4xx(cxt, BAD_REQUEST, msg)
  }

  def send4xx(cxt: ChannelHandlerContext, status: HttpResponseStatus, msg: LogMessage): Task[Unit] = {
    for {
      _ <- if (DeveloperMode) log.warnT(s"send4xx: ${status.code} ${msg.msg}") else Task.unit
      // The message text is the body, encoded as UTF-8. No Content-Length or Connection header is
      // added here.
      buf = Unpooled.wrappedBuffer(msg.msg.getBytes(Gravity.UTF_8))
      response = new DefaultFullHttpResponse(HTTP_1_1, status, buf)
      _ <- write(cxt, response)
    } yield ()
  }

  def send500InternalServerError(cxt: ChannelHandlerContext, msg: LogMessage): Task[Unit] = {
    for {
      _ <- if (DeveloperMode) log.errorT(s"send500InternalServerError: $msg") else Task.unit
      buf = Unpooled.wrappedBuffer(msg.msg.getBytes(Gravity.UTF_8))
      response = new DefaultFullHttpResponse(HTTP_1_1, INTERNAL_SERVER_ERROR, buf)
      _ <- write(cxt, response)
    } yield ()
  }

  def write(cxt: ChannelHandlerContext, response: HttpResponse): Task[Unit] = {
    // Turns the writeAndFlush future into a Task. Only ClosedChannelException is absorbed, logged
    // if configured; any other write error fails the Task.
    TaskUtil.toTask[Void](cxt.writeAndFlush(response)).void.onErrorRecoverWith {
      case ex: ClosedChannelException =>
        if (LogClosedChannelException) log.warnT(s"Client closed connection before response complete ($ex)") else Task.unit
    }
  }
}

import HttpHandler._

class HttpHandler(system: Gravity.Handler) extends SimpleChannelInboundHandler[HttpObject] {

  override def channelReadComplete(ctx: ChannelHandlerContext): Unit = {
    ctx.flush
    super.channelReadComplete(ctx)
  }

  /**
   * State lives in the handler instance and the context arguments are ignored, so one instance
   * must serve only one channel.
   */
  private var myState: Option[HttpHandler.State] = None
  def setState(cxt: ChannelHandlerContext, state: Option[HttpHandler.State]): Unit = myState = state
  def getState(cxt: ChannelHandlerContext): Option[HttpHandler.State] = myState

  override protected def channelRead0(cxt: ChannelHandlerContext, msg: HttpObject): Unit = {

    // A FullHttpRequest is both HttpRequest and HttpContent. The first case wins, and
    // requestWithContent then feeds its content through handleContent.
    val task = msg match {
      case req: HttpRequest => handleRequest(cxt, req)
      case cont: HttpContent => handleContent(cxt, cont)
      case _ => Task.unit
    }

    (for {
      // Any failure becomes a 500 and the flush runs afterwards. The composed Task is fired and
      // forgotten, so nothing here waits for tasks started by earlier messages.
      _ <- task.onErrorHandleWith(handleError(cxt, msg))
      _ <- handleClose(cxt, msg)
    } yield ()).runAsyncAndForget

  }

  def handleRequest(cxt: ChannelHandlerContext, httpRequest: HttpRequest): Task[Unit] = {
    for {
      _ <- if (is100ContinueExpected(httpRequest)) send100Continue(cxt) else Task.unit
      // On Left no State is stored, so later chunks of this request find none and handleContent
      // skips them.
      _ <- buildStateT(httpRequest).flatMap {
        case Right(s) =>
          setState(cxt, Some(s))
          requestWithContent(cxt, httpRequest)
        case Left(msg) => send400BadRequest(cxt, msg)
      }
    } yield ()
  }
  
  def requestWithContent(cxt: ChannelHandlerContext, httpRequest: HttpRequest): Task[Unit] = {
    httpRequest match {
      case cont: HttpContent => handleContent(cxt, cont)
      case _ => Task.unit
    }
  }

  /**
   * Curried so it can be partly applied and passed to onErrorHandleWith.
   */
  def handleError(cxt: ChannelHandlerContext, msg: HttpObject)(ex: Throwable): Task[Unit] = {
    for {
      _ <- log.errorT(s"Error handling request $msg", ex)
      // The stack trace is appended only in developer mode; otherwise the body is just the fixed
      // text and a newline.
      _ <- send500InternalServerError(cxt, LogMessage.Error(s"Error handling request\n${developerStackTrace(ex)}"))
    } yield ()
  }

  def handleClose(cxt: ChannelHandlerContext, msg: HttpObject): Task[Unit] = {
    Task {
      cxt.flush()
    }.void
  }

  def developerStackTrace(throwable: Throwable): String = {
    if (DeveloperMode) {
      val baos = new ByteArrayOutputStream()
      val ps = new PrintStream(baos)
      throwable.printStackTrace(ps)
      new String(baos.toByteArray, Gravity.UTF_8)
    } else ""
  }

  def buildBody(request: FullHttpRequest): DataBytes = {
    FullDataBytes(ByteUtil.getByteArray(request.content))
  }

  /**
   * EitherT stops at the first Left, so a failed Host check means buildState2 never runs and no
   * builder is created.
   */
  def buildStateT(request: HttpRequest): Task[Either[LogMessage, State]] = {
    (for {
      _ <- EitherT(buildState1(request))
      state <- EitherT(Task.now(buildState2(request)))
    } yield state).value
  }

  def buildState1(request: HttpRequest): Task[Either[LogMessage, Unit]]  = {
    // An empty pattern turns the check off. Regex.matches needs the whole Host value to match, so
    // a pattern "example\\.com" rejects "example.com:8080".
    if (RequireHostHeader.nonEmpty) {
      Option(request.headers.get("Host")) match {
        case Some(value) if RequireHostHeaderRegex.matches(value) => Task.now(Right(()))
        // A missing header reaches this case as None and is logged as such.
        case x => log.warnT(s"Failed host header test: $x").as(Left(LogMessage.Error("Invalid host")))
      }
    } else {
      Task.now(Right(()))
    }
  }

  def buildState2(request: HttpRequest): Either[LogMessage, State]  = {
    // Only POST with a form content type gets a FormBodyBuilder. A PUT carrying form data, for
    // example, takes the raw path.
    val builder: BodyBuilder = if (request.method == HttpMethod.POST && isFormType(request)) {
      new FormBodyBuilder(request)
    } else {
      new RawBodyBuilder
    }

    // Request(request) may itself yield Left, which becomes the 400 message.
    Request(request).map(req => State(request, req, builder))
  }

  def isFormType(request: HttpRequest): Boolean = {
    // A missing Content-Type parses from the empty string, which matches neither form type.
    val contentType = ContentType(Option(request.headers.get("Content-Type")).getOrElse(""))
    contentType.value match {
      case "application/x-www-form-urlencoded" => true
      case "multipart/form-data" => true
      case _ => false
    }
  }

  def handleContent(cxt: ChannelHandlerContext, httpContent: HttpContent): Task[Unit] = {
    getState(cxt).map {
      case state =>
        // add reports whether this chunk ended the body.
        val isLast = state.builder.add(httpContent)
        if (isLast) {
          // State is cleared before the response runs, so the next request on the connection
          // starts clean.
          setState(cxt, None)

          cxt.fireChannelReadComplete

          // The builder is released only after the response, and any streamed body, has been
          // written or has failed.
          (state.builder.error match {
            // A builder error, such as a body that breaks the configured limits, becomes a 4xx
            // with the builder's own status and message.
            case Some(err) => send4xx(cxt, err.status, err.msg)
            case None => runRequest(cxt, state.raw, state.builder.updateRequest(state.request))
          }).guarantee(Task(state.builder.release()))
        } else {
          Task.unit
        }
    }.getOrElse(Task.unit)
  }

  def getRemoteAddress(cxt: ChannelHandlerContext, httpRequest: HttpRequest): Option[String] = {
    // When a header name is configured, the address comes only from that header and the socket is
    // ignored; a missing header gives None.
    if (PeerIPHeader.nonEmpty) {
      Option(httpRequest.headers.get(PeerIPHeader))
    } else {
      cxt.channel.remoteAddress match {
        // Only socket addresses of type InetSocketAddress yield an IP string; any other address
        // gives None.
        case isa: InetSocketAddress => Some(isa.getAddress.getHostAddress)
        case _ => None
      }
    }
  }

  def runRequest(cxt: ChannelHandlerContext, httpRequest: HttpRequest, inRequest: GravityRequest): Task[Unit] = {

    for {

      clientCert <- getClientCert(cxt)
      _ <- log.debugT(s"Got client certificate: $clientCert")
      request <- Task.now(updateRequest(inRequest, clientCert, getRemoteAddress(cxt, httpRequest)))

      _ <- log.debugT(s"starting request ${request.method} ${request.path}\nwith headers\n${request.headers.items}")
      startMs <- Task(System.currentTimeMillis)
      // handleFailure turns a handler exception into a 500 response, so the write steps below
      // still run.
      response <- handleFailure(request, system(request).map(Discard4xxResponseBody(_)))

      // The delay comes after the handler and before any bytes are written.
      _ <- developerDelay

      http <- Task(buildResponse(httpRequest)(response))
      _ <- log.debugT(s"Writing response to ${request.method} ${request.path}")
      _ <- write(cxt, http)
      // For streamed bodies the chunks follow the header written just above; other bodies are
      // already complete.
      _ <- streamRemainder2(cxt, httpRequest, response)
      _ <- log.debugT(s"finished request ${request.method} ${request.path} in ${System.currentTimeMillis - startMs}ms")

    } yield {
      ()
    }

  }

  /**
   * Adds a header only for each value present; with both absent the request is returned unchanged.
   */
  def updateRequest(req: GravityRequest, optClientCert: Option[String], optClientIP: Option[String]): GravityRequest = {
      (optClientCert, optClientIP) match {
        case (None, None) => req
        case _ =>
          val h1 = optClientCert.map(cc => req.headers + Header(ElxPeerCertificateSubjectDN, cc)).getOrElse(req.headers)
          val h2 = optClientIP.map(ip => h1 + Header(ElxPeerIP, ip)).getOrElse(h1)
          req.copy(headers = h2)
      }
  }

  def getClientCert(cxt: ChannelHandlerContext): Task[Option[String]] = {
    if (ClientCertEnabled) {
      Task {
        Option(cxt.channel.pipeline.get(classOf[SslHandler])) match {
          case Some(sslHandler) =>
            // Throws SSLPeerUnverifiedException when the peer sent no certificate. That case is
            // recovered below as None at debug level.
            val certs = sslHandler.engine.getSession.getPeerCertificates
            certs.headOption match {
              case Some(x509: X509Certificate) =>
                // The first certificate is the peer's own; it becomes "X509:" followed by its
                // subject DN.
                Some(s"X509:${x509.getSubjectX500Principal.getName}")
              case Some(other) =>
                Some(s"${other.getType}:${other.getClass}")
              case _ =>
                None
            }
          case None => None
        }
      }.onErrorRecoverWith {
        case ex: SSLPeerUnverifiedException => log.debugT(s"Can't get clientCert: $ex").as(None)
        // Any other failure also yields None, logged at info level.
        case ex => log.infoT(s"Can't get clientCert: $ex").as(None)
      }
    } else {
      Task.now(None)
    }
  }

  def handleFailure(request: GravityRequest, response: Task[GravityResponse]): Task[GravityResponse] = {
    response.onErrorRecoverWith {
      case ex: Throwable =>
        for {
          _ <- log.errorT(s"Exception handling ${request.path}${request.queryString}: $ex", ex)
        } yield {
          GravityResponse(Status.InternalServerError, body = DataBytes(developerStackTrace(ex)))
        }
    }
  }

  def buildResponse(request: HttpRequest)(response: GravityResponse): HttpResponse = {

    response.body match {
      case NoDataBytes => buildQuickResponse(request, response, new Array[Byte](0))
      case FullDataBytes(bytes) => buildQuickResponse(request, response, bytes)
      // The whole file content goes into one in-memory buffer.
      case FileDataBytes(file) => buildQuickResponse(request, response, file.data)
      case ObservableDataBytes(observable) => buildStreamedResponse(request, response, observable)
    }

  }

  def buildQuickResponse(request: HttpRequest, response: GravityResponse, bytes: Array[Byte]): HttpResponse = {
    val keepAlive = isKeepAlive(request)

    // Handler headers are copied first, so with keep-alive the Content-Length and Connection set
    // below replace any the handler gave.
    val full = new DefaultFullHttpResponse(HTTP_1_1, HttpResponseStatus.valueOf(response.status.code),
      Unpooled.wrappedBuffer(bytes))

    response.headers.items.foreach { header =>
      full.headers.set(header.name, header.value)
    }

    // Without keep-alive neither header is added.
    if (keepAlive) {
      full.headers.setInt(CONTENT_LENGTH, full.content.readableBytes)
      full.headers.set(CONNECTION, HttpHeaderValues.KEEP_ALIVE)
    }

    full
  }

  def buildStreamedResponse(request: HttpRequest, response: GravityResponse, value: Observable[Array[Byte]]): HttpResponse = {
    // Carries headers only. The body follows in streamRemainder2 as chunks, marked by the
    // Transfer-Encoding set below.
    val reply = new DefaultHttpResponse(HTTP_1_1, HttpResponseStatus.valueOf(response.status.code))

    response.headers.items.foreach { header =>
      reply.headers.set(header.name, header.value)
    }

    reply.headers.set(TRANSFER_ENCODING, CHUNKED)

    reply
  }

  def streamRemainder2(cxt: ChannelHandlerContext, request: HttpRequest, response: GravityResponse): Task[Unit] = {
    response.body match {
      case ObservableDataBytes(observable) => AsyncResponseHelper.run(response, streamObservable(cxt)(observable))
      case _ => Task.unit
    }
  }


  def streamObservable(cxt: ChannelHandlerContext)(ob: Observable[Array[Byte]]): Observable[Unit] = {

    // mapEval waits for each chunk write before taking the next array. An error ends the stream
    // after logging, and the empty last chunk is sent whatever happens, which ends the chunked
    // body.
    ob.doOnStart(_ => log.debugT(s"Streaming response"))
    .mapEval(sendBytes(cxt))
    .onErrorRecoverWith { case ex =>
      sendBytesError(ex)
    }
    .guarantee(sendEmptyLastContext(cxt))
    .guarantee(log.debugT(s"Streaming response complete"))
  }

  def sendBytes(cxt: ChannelHandlerContext)(bytes: Array[Byte]): Task[Unit] = {
    TaskUtil.toTask(cxt.writeAndFlush(new DefaultHttpContent(Unpooled.wrappedBuffer(bytes)))).void
  }

  def sendBytesError(ex: Throwable): Observable[Unit] = {
    // Logs, then emits nothing, so the caller sees a normal completion rather than the error.
    Observable.fromTask(log.errorT(s"sendBytes error: ${logError(ex)}")).flatMap(_ => Observable.empty)
  }

  def logError(ex: Throwable): String = {
    ex match {
      // A closed connection is logged as a short phrase instead of the exception text.
      case ex: ClosedChannelException => "Connection closed"
      case ex => s"$ex"
    }
  }

  def sendEmptyLastContext(cxt: ChannelHandlerContext): Task[Unit] = {
    for {
      _ <- log.debugT("sendEmptyLastContext")
      // A failure to send the final chunk is ignored, as the stream is over either way.
      _ <- TaskUtil.toTask(cxt.writeAndFlush(EMPTY_LAST_CONTENT)).void.onErrorRecover {
        case _ => ()
      }
    } yield ()
  }

  override def exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable): Unit = {
    // Prints to stderr, then passes the exception on to the next handler in the pipeline.
    cause.printStackTrace()
    super.exceptionCaught(ctx, cause)
  }

}
