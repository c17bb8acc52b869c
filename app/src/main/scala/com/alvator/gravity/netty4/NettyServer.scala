/*
 * Runs a Netty HTTP server whose bind address, port, web root and HTTPS settings come from
 * configuration. The companion builds an optional TLS context from a keystore, and a truststore
 * when client certificates are checked, each read from disk or the classpath. It also installs a
 * per-connection pipeline that decodes HTTP, hands requests to the given handler and, with HTTPS
 * on, redirects plain-text connections to the web root. Constructing the class runs the whole
 * lifecycle: register as the companion's instance, bind, block until the server channel closes,
 * then shut the event loops down.
 */
package com.alvator.gravity.netty4

import java.io.{ByteArrayInputStream, File}
import java.security.KeyStore

import com.alvator.arch.{Crypt, Elixir, LoggingHelper2, enrichFile}
import com.alvator.gravity.Gravity.Handler
import com.alvator.gravity.GravitySystem
import com.alvator.gravity.netty4.TaskUtil.toTask
import com.typesafe.config.Config
import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel._
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.logging.{LogLevel, LoggingHandler}
import io.netty.handler.ssl.{ClientAuth, OptionalSslHandler, SslContext, SslContextBuilder}
import io.netty.util.ReferenceCountUtil
import javax.net.ssl._
import monix.eval.Task
import monix.execution.Scheduler.Implicits.global

object NettyServer extends LoggingHelper2 {

  /**
   * The clientAuth string is matched in buildSslCxt: "required" or "require" demand a client
   * certificate, "optional" asks for one, and anything else, including the empty default, disables
   * the check.
   */
  final case class HttpsOptions(enabled: Boolean = false,
                                keystore: String = "https/keystore", keystoreType: String = "JKS", keystorePassword: String = "",
                                clientAuth: String = "",
                                truststore: String = "https/truststore", truststoreType: String = "JKS", truststorePassword: String = "")

  /**
   * Although lazy, it is forced as soon as the object initialises, because BindAddress, BindPort
   * and WebRoot are strict vals.
   */
  lazy val config: Config = Elixir.get[Config]
  val BindAddress: String = config.getString("ambience.bindAddress")
  val BindPort: Int = config.getInt("ambience.bindPort")
  val WebRoot: String = config.getString("ambience.web.url")

  /**
   * Lazy, so these keys are read only when run(handler) first needs them; both passwords pass
   * through Crypt.encPrefixDecrypt.
   */
  lazy val ConfigOptions = HttpsOptions(
    config.getBoolean("ambience.https.enabled"),
    config.getString("ambience.https.keystore"),
    config.getString("ambience.https.keystore-type"),
    Crypt.encPrefixDecrypt(config.getString("ambience.https.keystore-password")),
    config.getString("ambience.https.client-auth"),
    config.getString("ambience.https.truststore"),
    config.getString("ambience.https.truststore-type"),
    Crypt.encPrefixDecrypt(config.getString("ambience.https.truststore-password"))
  )

  /**
   * Set by the constructor before binding; cleared after a bind failure or once the channel
   * closes.
   */
  private var instance: Option[NettyServer] = None

  /**
   * Blocks for the server's lifetime, because the constructor reached through run returns only
   * after the channel closes.
   */
  def main(args: Array[String]): Unit = {
    println(s"NettyServer")
    val system = GravitySystem.fromMap(Map.empty)
    run(system)
  }

  def run(handler: Handler): Unit = run(ConfigOptions, handler)

  def run(httpsOptions: HttpsOptions, handler: Handler): Unit = {
    // initialise the JVM's default SSL socket factory up front
    HttpsURLConnection.getDefaultSSLSocketFactory
    // The constructor blocks, so this only trips when another thread calls run while a server is
    // up.
    if (instance.isDefined) throw new IllegalStateException("Netty already running")

    // the server registers itself as the instance and blocks until its channel closes
    new NettyServer(BindAddress, BindPort, httpsOptions, handler)
  }

  /**
   * Only builds a Task: nothing stops until it runs, and with no registered server it completes at
   * once.
   */
  def shutdown(): Task[Unit] = instance.map(_.shutdown()).getOrElse(Task.unit)

  /**
   * Returns None when HTTPS is disabled, so no TLS handler is added. With clientAuth "optional",
   * certificates offered by clients are checked against the truststore, but clients without one
   * are still accepted.
   */
  def buildSslCxt(options: HttpsOptions): Option[SslContext] = {
    if (options.enabled) {
      val keyStore = KeyStore.getInstance(options.keystoreType)
      keyStore.load(new ByteArrayInputStream(getKeystoreBytes(options)),
        options.keystorePassword.toCharArray)
      val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      // The keystore password also unlocks the private keys, so they must share it.
      keyManagerFactory.init(keyStore, options.keystorePassword.toCharArray)

      val builder: SslContextBuilder = SslContextBuilder.forServer(keyManagerFactory)

      val clientAuth = options.clientAuth match {
        case "required" ⇒ ClientAuth.REQUIRE
        case "optional" ⇒ ClientAuth.OPTIONAL
        case "require" ⇒ ClientAuth.REQUIRE
        case _ ⇒ ClientAuth.NONE
      }
      // a truststore is only needed when client certificates are checked
      if (clientAuth != ClientAuth.NONE) {
        val trustStore = KeyStore.getInstance(options.truststoreType)
        trustStore.load(new ByteArrayInputStream(getTruststoreBytes(options)),
          options.truststorePassword.toCharArray)
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        trustManagerFactory.init(trustStore)
        builder.trustManager(trustManagerFactory)
      }
      Some(builder.clientAuth(clientAuth).build())
    } else
      None
  }

  /**
   * A regular file at the path wins. Otherwise the same path is loaded from the context class
   * loader, and if that resource is also absent, getResourceAsStream returns null and the read
   * throws a NullPointerException.
   */
  def getKeystoreBytes(options: HttpsOptions): Array[Byte] = {
    val keyFile = new File(options.keystore)
    if (keyFile.exists() && keyFile.isFile) {
      log.info(s"buildSslCxt from keystore file ${options.keystoreType}: ${keyFile.getAbsolutePath}")
      keyFile.data
    } else {
      val in = Thread.currentThread().getContextClassLoader.getResourceAsStream(options.keystore)
      val bytes = try in.readAllBytes() finally in.close()
      log.info(s"buildSslCxt from keystore classpath ${options.keystoreType}: ${options.keystore}")
      bytes
    }
  }

  def getTruststoreBytes(options: HttpsOptions): Array[Byte] = {
    val keyFile = new File(options.truststore)
    if (keyFile.exists() && keyFile.isFile) {
      log.info(s"buildSslCxt from truststore file ${options.truststoreType}: ${keyFile.getAbsolutePath}")
      keyFile.data
    } else {
      val in = Thread.currentThread().getContextClassLoader.getResourceAsStream(options.truststore)
      val bytes = try in.readAllBytes() finally in.close()
      log.info(s"buildSslCxt from truststore classpath ${options.truststoreType}: ${options.truststore}")
      bytes
    }
  }

  // redirects plain http requests to the configured web root
  def buildNonSslHandler(cxt: ChannelHandlerContext): ChannelHandler = {
    new ChannelInboundHandlerAdapter {
      private val encoder = new HttpResponseEncoder

      // Every read is released unread and answered with a 307 whose Location is WebRoot; the
      // connection stays open.
      override def channelRead(ctx: ChannelHandlerContext, msg: scala.Any): Unit = {
        ReferenceCountUtil.release(msg)

        val response = new DefaultFullHttpResponse(
          HttpVersion.HTTP_1_1, HttpResponseStatus.TEMPORARY_REDIRECT, Unpooled.EMPTY_BUFFER)
        response.headers.set(HttpHeaderNames.LOCATION, NettyServer.WebRoot)
        log.info(s"Redirect http=>https: ${NettyServer.WebRoot}")
        // Writes through cxt, the context given to buildNonSslHandler, not ctx. The void promise
        // means write failures are not reported here.
        encoder.write(cxt, response, cxt.voidPromise())
        cxt.flush()
      }
    }
  }

  class HttpInitializer(httpsOptions: HttpsOptions, system: Handler) extends ChannelInitializer[SocketChannel] {
    /**
     * Built once per server, so all accepted connections share one SslContext.
     */
    val optSslCxt: Option[SslContext] = buildSslCxt(httpsOptions)

    /**
     * Inbound data passes handlers in the order added, so InboundExceptionHandler, added last,
     * sees exceptions the earlier handlers pass on.
     */
    override def initChannel(ch: SocketChannel): Unit = {

      val p: ChannelPipeline = ch.pipeline
      // OptionalSslHandler inspects the first bytes: TLS traffic gets an SSL handler, anything
      // else the redirect handler.
      optSslCxt.foreach(cxt =>
        p.addLast(
          new OptionalSslHandler(cxt) {
            override def newNonSslHandler(context: ChannelHandlerContext): ChannelHandler = {
              buildNonSslHandler(context)
            }
          }
        )
      )

      p.addLast(new HttpRequestDecoder)
      p.addLast(new MyResponseEncoder)

      p.addLast(new HttpServerKeepAliveHandler)

      p.addLast(new HttpHandler(system))
      p.addLast(new InboundExceptionHandler)
    }
  }

}

class NettyServer(
                   bindAddress: String,
                   bindPort: Int,
                   httpsOptions: NettyServer.HttpsOptions,
                   handler: Handler)
  extends LoggingHelper2 {
  NettyServer.instance = Some(this)
  val bossGroup = new NioEventLoopGroup(HttpHandler.NettyBossGroupThreads)
  val workerGroup = new NioEventLoopGroup(HttpHandler.NettyWorkerGroupThreads)
  val b = new ServerBootstrap
  b.group(bossGroup, workerGroup)
    .channel(classOf[NioServerSocketChannel])
    .handler(new LoggingHandler(getLogLevel))
    .childHandler(new NettyServer.HttpInitializer(httpsOptions, handler))

  log.info(s"Running on $bindAddress port $bindPort")

  /**
   * On bind failure the groups are shut down and the instance is cleared before rethrowing, so run
   * can be called again.
   */
  val ch = try b.bind(bindAddress, bindPort).sync.channel catch {
    case e: Throwable =>
      bossGroup.shutdownGracefully()
      workerGroup.shutdownGracefully()
      NettyServer.instance = None
      throw e
  }

  // blocks until the server channel is closed
  ch.closeFuture.sync
  // Runs shutdown synchronously on Monix's global scheduler.
  NettyServer.instance = None
  shutdown().runSyncUnsafe()

  /**
   * With HttpDebug on, events on the listening channel log at INFO instead of DEBUG.
   */
  def getLogLevel: LogLevel = if (HttpHandler.HttpDebug) LogLevel.INFO else LogLevel.DEBUG

  /**
   * Started from NettyServer.shutdown, closing the groups closes the server channel, which
   * releases the blocked constructor, and that then runs this Task a second time.
   */
  def shutdown(): Task[Unit] = for {
    _ <- Task(log.info("Shutdown"))
    _ <- toTask(bossGroup.shutdownGracefully())
    _ <- toTask(workerGroup.shutdownGracefully())
    // the channel's own loop is gone by now, so a listener on its close future would never run
    _ <- Task(ch.closeFuture().sync())
  } yield ()
}
