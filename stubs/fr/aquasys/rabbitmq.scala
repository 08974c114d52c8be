// Stand-in for the maker's shared messaging library (fr.aquasys.rabbitmq): RPC serving over RabbitMQ with
// amqp-client, routing keys, statistic constants and log, error and statistic utils.
package fr.aquasys.rabbitmq

import com.rabbitmq.client.{AMQP, ConnectionFactory, Delivery}
import play.api.libs.json.{JsValue, Json}
import scala.language.dynamics
import scala.util.Try

package api {

  trait RPC {
    def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])])

    def start(host: String): Unit = {
      val (queue, exchange, handlers) = initRPC()
      val factory = new ConnectionFactory
      factory.setHost(host)
      val channel = factory.newConnection().createChannel()
      channel.exchangeDeclare(exchange, "direct")
      channel.queueDeclare(queue, false, false, false, null)
      handlers.foreach(handler => channel.queueBind(queue, exchange, handler._2))
      channel.basicConsume(queue, true, (_: String, delivery: Delivery) => {
        val handler = handlers.find(_._2 == delivery.getEnvelope.getRoutingKey).get._1
        val reply = Try(Json.parse(delivery.getBody)).fold(_ => Json.obj("error" -> 400).toString, handler)
        val properties = new AMQP.BasicProperties.Builder().correlationId(delivery.getProperties.getCorrelationId).build
        channel.basicPublish("", delivery.getProperties.getReplyTo, properties, reply.getBytes("UTF-8"))
      }, (_: String) => ())
    }
  }

  object RoutingStore {
    val RPC_EXCHANGE = "rpc"
  }

  package constant {
    object PluviometryRouting extends Dynamic {
      def selectDynamic(name: String): String = name
    }
  }

  package application.constants {
    object StatisticModuleConstants {
      val PLUVIOMETRY = "PLUVIOMETRY"
    }

    object StatisticEventTypeConstants {
      val STATION = "STATION"
    }
  }
}

package util {

  class LogUtil {
    def error(message: String): Unit = println(s"ERROR $message")
    def info(message: String): Unit = println(s"INFO $message")
    def debug(message: String): Unit = println(s"DEBUG $message")
  }

  object ErrorUtil {
    def getJsonError(logUtil: LogUtil, message: String, code: Int = 400): String = {
      logUtil.error(message)
      Json.obj("error" -> code).toString
    }
  }

  class StatUtil {
    def createStat(user: String, eventType: String, module: String, platform: String, value: Option[String]): Unit =
      println(s"STAT $user $eventType $module $platform ${value.getOrElse("")}")
  }
}
