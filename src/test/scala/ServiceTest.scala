/*
 * Runs the RPC handlers without a broker. It takes the handler table from MainController.initRPC,
 * calls entries by routing key with JSON bodies and compares the reply strings exactly. JUnit
 * creates a new instance for each test method, so each test gets its own injector and fresh
 * singletons, and ids restart at 1. Measure and situation expectations depend on measure data that
 * no test writes.
 */
import com.google.inject.Guice
import com.icegreen.greenmail.util.{GreenMail, ServerSetupTest}
import controllers.MainController
import fr.aquasys.daeau.quality.itf.UserDao
import org.junit.Assert.assertEquals
import org.junit.Test
import play.api.libs.json.Json

class ServiceTest {
  private val injector = Guice.createInjector()
  /**
   * The third element of initRPC's result holds entries whose second field is the routing key and
   * whose first field is the handler.
   */
  private val handlers = injector.getInstance(classOf[MainController]).initRPC()._3
  private val updated = """{"update":1,"insert":0,"delete":0}"""

  /**
   * An unknown key makes .get throw, failing the test. The default body {} suits handlers that
   * read nothing.
   */
  private def call(key: String, body: String = "{}"): String = handlers.find(_._2 == key).get._1(Json.parse(body))

  /**
   * Compares whole strings, so field order and number formatting must match exactly.
   */
  private def check(expected: String, key: String, body: String = "{}"): Unit = assertEquals(expected, call(key, body))

  /**
   * Creates station 1 (code A, coordinates, network 3), checking that its id is 1, then station 2
   * (code B only).
   */
  private def createTwo(): Unit = {
    check("""{"update":0,"insert":1,"delete":0,"id":1}""", "PLUVIOMETER_CREATE", """{"code":"A","x":1,"y":2,"networks":[3]}""")
    call("PLUVIOMETER_CREATE", """{"code":"B"}""")
  }

  @Test def pluviometers(): Unit = {
    createTwo()
    // contributors reads back as [] because none were sent at creation.
    check("""{"id":1,"code":"A","x":1,"y":2,"networks":[3],"contributors":[]}""", "PLUVIOMETER_READ", """{"id":1,"user":"u","platform":"p"}""")
    // Only station 1 has both coordinates, so station 2 is missing from the geo output.
    check("""[{"id":1,"code":"A","x":1,"y":2}]""", "STATION_PLUVIOMETER_GEO_OUTPUT")
    check(updated, "PLUVIOMETER_UPDATE", """{"id":2,"code":"C"}""")
    // searchValue C matches only station 2 after its rename.
    check("""[{"id":2,"code":"C"}]""", "PLUVIOMETER_ALL_READ", """{"user":"u","module":"m","queryParams":{"searchValue":"C"}}""")
    check("""{"update":0,"insert":0,"delete":1}""", "PLUVIOMETER_DELETE", """{"id":1}""")
    // Reading a deleted id gives 404.
    check("""{"error":404}""", "PLUVIOMETER_READ", """{"id":1,"user":"u","platform":"p"}""")
  }

  @Test def linksAndContact(): Unit = {
    createTwo()
    // Only station 2's links are replaced, so station 1's network from creation stays.
    check(updated, "PLUVIOMETER_LINKS_UPDATE", """{"user":"u","links":{"id":2,"networks":[4],"contributors":[5]}}""")
    check("""[{"idStation":1,"idNetwork":3},{"idStation":2,"idNetwork":4}]""", "PLUVIOMETER_NETWORK_LINK_ALL_READ")
    check("""[{"idStation":2,"idContributor":5}]""", "PLUVIOMETER_CONTRIBUTOR_ALL_READ")
    // The contact reply has no delete field, unlike the other writers.
    check("""{"update":1,"insert":0}""", "PLUVIOMETER_CONTACT_UPDATE", """{"user":"u","id":2,"contactCode":7}""")
    check("""[{"id":2,"code":"B","contactCode":7}]""", "STATION_PLUVIOMETER_BY_IDS_READ", """{"user":"u","module":"m","pluviometerIds":[2]}""")
  }

  @Test def userRights(): Unit = {
    createTwo()
    // Grants user u only station 2 and user none no station. The checks below rely on the handlers
    // using this same UserDao instance.
    injector.getInstance(classOf[UserDao]).rights ++= Seq("u" -> Seq("2"), "none" -> Nil)
    // Station 1 is requested but dropped by u's rights.
    check("""[{"id":2,"code":"B"}]""", "STATION_PLUVIOMETER_BY_IDS_READ", """{"user":"u","module":"m","pluviometerIds":[1,2]}""")
    // No rights gives an empty list, not an error.
    check("[]", "PLUVIOMETER_ALL_READ", """{"user":"none","module":"m"}""")
  }

  @Test def events(): Unit = {
    createTwo()
    // The stored form after the update: the inserted event had no campaignId and the update adds
    // 9.
    val event = """{"id":1,"stationId":1,"date":"d","campaignId":9}"""
    check("""{"update":0,"insert":1,"delete":0,"id":1}""", "PLUVIOMETRY_EVENT_INSERT", """{"event":{"stationId":1,"date":"d"}}""")
    check(updated, "PLUVIOMETRY_EVENT_UPDATE", s"""{"id":1,"event":$event}""")
    check(event, "PLUVIOMETRY_EVENT_READ", """{"eventId":1,"stationId":1}""")
    // The right event id under the wrong station gives 404, from EventController.find.
    check("""{"error":404}""", "PLUVIOMETRY_EVENT_READ", """{"eventId":1,"stationId":2}""")
    check(s"[$event]", "PLUVIOMETRY_EVENT_BY_STATION_READ", """{"id":1}""")
    check(s"[$event]", "PLUVIOMETER_EVENT_BY_CAMPAIGN_ALL_READ", """{"id":9,"user":"u"}""")
    // Stations without events still appear, with empty lists, and campaigns are collected from
    // each station's events.
    check(s"""[{"id":1,"campaigns":[9],"events":[$event]},{"id":2,"campaigns":[],"events":[]}]""", "PLUVIOMETER_WITH_CAMPAIGNS_AND_EVENT_ALL_READ")
    check("""{"update":0,"insert":0,"delete":1}""", "PLUVIOMETRY_EVENT_DELETE", """{"eventId":1,"stationId":1}""")
    check("[]", "PLUVIOMETRY_EVENT_ALL_READ")
  }

  @Test def sendByMail(): Unit = {
    // ServerSetupTest.SMTP listens on 3025, the port EventController's mail session reads from
    // system properties.
    val smtp = new GreenMail(ServerSetupTest.SMTP)
    smtp.start()
    System.setProperty("mail.smtp.port", "3025")
    // No station is needed, and the first insert gets id 1, which the send below uses. The comment
    // text is looked for in the received mail.
    call("PLUVIOMETRY_EVENT_INSERT", """{"event":{"stationId":1,"date":"d","comment":"blocked"}}""")
    check("""{"send":1}""", "PLUVIOMETRY_EVENT_SEND_BY_MAIL", """{"eventId":1,"stationId":1,"email":"a@b.fr"}""")
    // The 404 case sends nothing, so head is the message from the successful send.
    check("""{"error":404}""", "PLUVIOMETRY_EVENT_SEND_BY_MAIL", """{"eventId":2,"stationId":1,"email":"a@b.fr"}""")
    val mail = smtp.getReceivedMessages.head
    // Stopped before the content assertion, so a failing check there still leaves the server
    // stopped.
    smtp.stop()
    assert(mail.getContent.toString.contains("blocked"))
  }

  @Test def normalesAndThresholds(): Unit = {
    // No station record is created, so normales and thresholds are stored for id 1 on their own.
    check(updated, "PLUVIOMETER_NORMALE_UPDATE", """{"id":1,"normales":[{"month":1,"value":50}]}""")
    check("""[{"month":1,"value":50}]""", "PLUVIOMETER_NORMALE_READ", """{"id":1}""")
    val threshold = """{"stationId":1,"value":5}"""
    check(updated, "PLUVIOMETER_THRESHOLD_UPDATE", s"""{"id":1,"thresholds":[$threshold]}""")
    check(s"[$threshold]", "PLUVIOMETER_THRESHOLD_READ", """{"id":1}""")
    check(s"[$threshold]", "PLUVIOMETER_THRESHOLD_ALL_READ")
    // The missing thresholds field fails validation and gives 400.
    check("""{"error":400}""", "PLUVIOMETER_THRESHOLD_UPDATE", """{"id":1}""")
  }

  @Test def measures(): Unit = {
    createTwo()
    // The data types and the count of 5 measures come from the DAO's data, not from this test.
    check("""[{"id":1,"label":"Rain","unit":"mm"},{"id":2,"label":"Temperature","unit":"C"}]""", "PLUVIOMETER_DATA_TYPES_ALL_READ")
    check("""[{"title":"pluviometers","value":2},{"title":"measures","value":5}]""", "PLUVIOMETRY_KEYFIGURE_ALL_READ")
    // getLastMeasures spans all data types and keeps only the latest date.
    check("""[{"stationId":1,"date":"2026-12-03","dataType":1,"value":0.5}]""", "PLUVIOMETER_LAST_MEASURE_READ", """{"ids":[1]}""")
    // Equal start and end dates return that single day, because both bounds are inclusive.
    check("""[{"stationId":1,"date":"2026-12-02","dataType":1,"value":12}]""", "PLUVIOMETER_CHART_MEASURES_READ",
      """{"stationId":1,"dataType":1,"startDate":"2026-12-02","endDate":"2026-12-02"}""")
    // Station 2 has one measure, so min equals max.
    check("""[{"dataType":1,"count":1,"startDate":"2026-12-02","endDate":"2026-12-02","min":3,"max":3}]""",
      "PLUVIOMETER_MEASURE_STATISTICS_GENERAL_READ", """{"id":2}""")
  }

  @Test def situations(): Unit = {
    // Station 1 gets dry (5, under, colour 1), wet (9) and flood (12), the last two overrun.
    // Station 2 gets an unnamed overrun at 2 and n, under, at 5.
    call("PLUVIOMETER_THRESHOLD_UPDATE", """{"id":1,"thresholds":[{"stationId":1,"name":"dry","value":5,"color":1},""" +
      """{"stationId":1,"name":"wet","value":9,"isOverrunThreshold":"1"},{"stationId":1,"name":"flood","value":12,"isOverrunThreshold":"1"}]}""")
    call("PLUVIOMETER_THRESHOLD_UPDATE", """{"id":2,"thresholds":[{"stationId":2,"value":2,"isOverrunThreshold":"1"},{"stationId":2,"name":"n","value":5}]}""")
    // 12.5 matches wet and flood, and the reply names flood. 3 matches both of station 2's
    // thresholds, and the reply names n. Station 3 has no thresholds or data, so it gets 0 with
    // null label and colour.
    check("""[{"id":1,"value":12.5,"threshold":">flood","color":null},{"id":2,"value":3,"threshold":"<n","color":null},""" +
      """{"id":3,"value":0,"threshold":null,"color":null}]""", "PLUVIOMETER_SITUATION_DAYS_READ", """{"ids":[1,2,3],"date":"2026-12-03","nbDays":2}""")
    // 4.5 matches only dry, whose colour 1 is returned.
    check("""[{"id":1,"value":4.5,"threshold":"<dry","color":1}]""", "PLUVIOMETER_SITUATION_TYPE_READ", """{"ids":[1],"dataType":1,"date":"2026-12-01"}""")
    // Station 3 has no data-type-1 measure, so only station 1 is followed.
    check("""[{"id":1,"value":0.5,"threshold":"<dry","color":1,"date":"2026-12-03"}]""", "PLUVIOMETER_OBSERVATORY_FOLLOW", """{"ids":[1,3],"user":"u"}""")
    // A non-ISO date fails the LocalDate reader and gives 400.
    check("""{"error":400}""", "PLUVIOMETER_SITUATION_DAYS_READ", """{"ids":[1],"date":"3/12/2026","nbDays":2}""")
  }
}
