/*
 * Gives a Scala client for the ServerReflection bidirectional streaming RPC. On construction it
 * takes the dispatcher, call options and a ClientState from the settings and actor system. Each
 * call builds a request builder over the ClientState's internal channel, and closing is handed to
 * that same ClientState.
 */
package grpc.reflection.v1alpha.reflection

import akka.actor.ClassicActorSystemProvider
import akka.event.Logging
import akka.grpc.GrpcClientSettings
import akka.grpc.internal.{ ClientState, NettyClientUtils, ScalaBidirectionalStreamingRequestBuilder }
import akka.grpc.scaladsl.StreamResponseRequestBuilder
import akka.stream.scaladsl.Source
import io.grpc.CallOptions
import scala.concurrent.ExecutionContext
import scala.concurrent.Future
import scala.annotation.nowarn

/**
 * Default Akka gRPC client implementation for ServerReflection
 */
@akka.grpc.AkkaGrpcGenerated
@nowarn("msg=deprecated")
final class DefaultServerReflectionClient(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider) extends ServerReflectionClient {
  implicit private val ex: ExecutionContext = sys.classicSystem.dispatcher
  /**
   * Computed once and shared by every request builder this client creates.
   */
  private val options: CallOptions = NettyClientUtils.callOptions(settings)
  /**
   * Owns the channel; close and closed below both go through it.
   */
  private val clientState = new ClientState(settings, Logging.apply(sys.classicSystem, classOf[DefaultServerReflectionClient]))(sys)

  /**
   * Pairs the reflection method descriptor with the given channel, the shared options and the
   * settings.
   */
  private def serverReflectionInfoRequestBuilder(channel: akka.grpc.internal.InternalChannel): ScalaBidirectionalStreamingRequestBuilder[ServerReflectionRequest, ServerReflectionResponse] =
    new ScalaBidirectionalStreamingRequestBuilder(
      ServerReflection.MethodDescriptors.serverReflectionInfoDescriptor, channel, options, settings)

  override def serverReflectionInfo(): StreamResponseRequestBuilder[Source[ServerReflectionRequest, akka.NotUsed], ServerReflectionResponse] =
    // Reads internalChannel at each call, so every builder uses the channel the state holds at
    // that moment.
    serverReflectionInfoRequestBuilder(clientState.internalChannel)

  def serverReflectionInfo(in: Source[ServerReflectionRequest, akka.NotUsed]): Source[ServerReflectionResponse, akka.NotUsed] =
    // Invokes with default call settings, turning the request stream straight into the response
    // stream.
    serverReflectionInfo().invoke(in)

  override def close(): Future[akka.Done] = clientState.close()
  override def closed: Future[akka.Done] = clientState.closed()

}

@akka.grpc.AkkaGrpcGenerated
object DefaultServerReflectionClient {
  /**
   * Returned as the ServerReflectionClient trait type.
   */
  def apply(settings: GrpcClientSettings)(implicit sys: ClassicActorSystemProvider): ServerReflectionClient = new DefaultServerReflectionClient(settings)
}
