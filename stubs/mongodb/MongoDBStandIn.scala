// A stand-in for a MongoDB server: starts mongo-java-server (de.bwaldvogel) with its in-memory
// backend on 127.0.0.1 and blocks. Data lives only as long as the process.
// Usage: MongoDBStandIn [port]   (default 27017)
package stubs.mongodb

import de.bwaldvogel.mongo.MongoServer

object MongoDBStandIn {
  def main(args: Array[String]): Unit = {
    val port   = args.headOption.map(_.toInt).getOrElse(27017)
    val server = new MongoServer(new StandInBackend())
    server.bind("127.0.0.1", port)
    sys.addShutdownHook(server.shutdown())
    println(s"MongoDB stand-in listening on ${server.getConnectionString}")
    Thread.currentThread().join()
  }
}
