/*
 * Tests the reflection client against an in-process grpc-java reflection server on a free port.
 * JUnit makes a new instance per test method, so each test gets its own server, actor system and
 * client, and @After tears them down. The tests cover in-order answers on one stream, headers set
 * through the call builder, and closing.
 */
package grpc.reflection.v1alpha.reflection

import akka.Done
import akka.actor.ActorSystem
import akka.grpc.GrpcClientSettings
import akka.stream.scaladsl.{ Sink, Source }
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import grpc.reflection.v1alpha.reflection.ServerReflectionRequest.MessageRequest._
import io.grpc.ServerBuilder
import io.grpc.protobuf.services.ProtoReflectionService
import org.junit.{ After, Test }
import org.junit.Assert._
import scala.concurrent.{ Await, Future }
import scala.concurrent.duration._

class ServerReflectionClientTest {
  implicit val sys: ActorSystem = ActorSystem("test")
  val server = ServerBuilder.forPort(0).addService(ProtoReflectionService.newInstance()).build().start()
  val client = DefaultServerReflectionClient(GrpcClientSettings.connectToServiceAt("127.0.0.1", server.getPort).withTls(false))

  @After def stop(): Unit = { server.shutdownNow(); sys.terminate() }

  def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  @Test def answersEachRequestInOrder(): Unit = {
    val symbol = "grpc.reflection.v1alpha.ServerReflection"
    val in = Source(List(ListServices("*"), FileContainingSymbol(symbol), FileContainingSymbol("no.Such")).map(r => ServerReflectionRequest(messageRequest = r)))
    val answers = await(client.serverReflectionInfo(in).runWith(Sink.seq)).map(_.messageResponse)
    // The reflection service is the only one registered, so it is the first listed service.
    assertEquals(symbol, answers(0).listServicesResponse.get.service.head.name)
    // Descriptor files come back as serialized bytes, so they are parsed before the name is read.
    assertEquals("grpc/reflection/v1alpha/reflection.proto", FileDescriptorProto.parseFrom(answers(1).fileDescriptorResponse.get.fileDescriptorProto.head).getName)
    // An unknown symbol yields an error response in its slot rather than failing the stream.
    assertEquals(5, answers(2).errorResponse.get.errorCode)
  }

  @Test def customisedCallIsAnswered(): Unit = {
    val in = Source.single(ServerReflectionRequest(messageRequest = ListServices("*")))
    // Calling serverReflectionInfo without arguments gives a builder for adding metadata before
    // invoke, and Sink.head keeps only the first response.
    assertTrue(await(client.serverReflectionInfo().addHeader("x-caller", "test").invoke(in).runWith(Sink.head)).messageResponse.isListServicesResponse)
  }

  @Test def closeCompletesClosed(): Unit = {
    await(client.close())
    // The closed future completes with Done once close has finished.
    assertEquals(Done, await(client.closed))
  }
}
