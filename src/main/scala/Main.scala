/*
 * Builds the Guice injector and starts MainController, on the rabbitmq.host system property or
 * localhost.
 */
import com.google.inject.Guice
import controllers.MainController

object Main extends App {
  Guice.createInjector().getInstance(classOf[MainController]).start(sys.props.getOrElse("rabbitmq.host", "localhost"))
}
