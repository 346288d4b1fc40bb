/*
 * Starts an in-process gRPC reflection server on a free port and connects a plaintext Akka gRPC
 * reflection client to it. It streams one list-services request, then one file-containing-symbol
 * request per command-line argument, and prints each response. The client is closed before the
 * server stops and the actor system terminates.
 */
package grpc.reflection.v1alpha.reflection

import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import akka.stream.scaladsl.Source
import grpc.reflection.v1alpha.reflection.ServerReflectionRequest.MessageRequest._
import io.grpc.ServerBuilder
import io.grpc.protobuf.services.ProtoReflectionService
import scala.concurrent.Await
import scala.concurrent.duration._

/** Lists a reflection server's services and asks it for the file of each symbol given. */
object ReflectionExample {
  def main(args: Array[String]): Unit = {
    val server = ServerBuilder.forPort(0).addService(ProtoReflectionService.newInstance()).build().start()
    implicit val sys: ActorSystem = ActorSystem("example")
    val client = DefaultServerReflectionClient(GrpcClientSettings.connectToServiceAt("127.0.0.1", server.getPort).withTls(false))
    val requests = ListServices("*") +: args.toList.map(FileContainingSymbol(_))
    // Await throws if the whole response stream has not finished within 30 seconds, but the
    // finally block still runs.
    try Await.result(client.serverReflectionInfo(Source(requests.map(r => ServerReflectionRequest(messageRequest = r)))).runForeach(println), 30.seconds)
    finally {
      Await.ready(client.close(), 10.seconds)
      server.shutdownNow()
      sys.terminate()
    }
  }
}
