/*
 * Handles pluviometry event messages: insert, read, update, delete, list by station or campaign,
 * and mail one event. Reads, updates, deletes and mails all go through find. find checks that the
 * event exists and belongs to the given station, and returns a 404 error JSON otherwise. Invalid
 * input returns ErrorUtil's error JSON, whose code defaults to 400. Writers reply with
 * update/insert/delete counts, and insert also returns the new id.
 */
package controllers

import javax.inject.Inject

import domain.input.PluviometerInput
import fr.aquasys.daeau.campaign.domain.input.CampaignInput
import fr.aquasys.daeau.pluviometry.domain.input.PluviometryEventInput
import fr.aquasys.daeau.pluviometry.itf.PluviometryEventDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.EventUtil
import jakarta.mail.internet.MimeMessage
import jakarta.mail.{Message, Session, Transport}
import play.api.libs.json._

class EventController @Inject()(implicit logUtil: LogUtil, eventDao: PluviometryEventDao) {
  /**
   * Taken once when the controller is built. Updates and deletes below change this object in
   * place, while inserts go through eventDao.insert.
   */
  private val events = eventDao.events

  /**
   * Asking for an event under the wrong station gives the same 404 as a missing event. reply
   * receives the event as JSON, and its side effects run only after the station check passes.
   */
  private def find(eventId: Int, stationId: Int)(reply: JsValue => JsValue): String =
    events.get(eventId).filter(_.stationId == stationId).map(event => reply(Json.toJson(event)).toString)
      .getOrElse(ErrorUtil.getJsonError(logUtil, s"Event not found : $eventId", 404))

  def get(message: JsValue): String = message.validate(PluviometryEventInput.eventIdAndStationIdRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate event id : $error"),
    { case (eventId, stationId) => find(eventId, stationId)(event => event) }
  )

  def getAllByStation(message: JsValue): String = message.validate(PluviometerInput.codeValidator).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate station id : $error"),
    id => Json.toJson(events.values.filter(_.stationId == id)).toString
  )

  /**
   * The message is ignored and every event is returned.
   */
  def getAll(message: JsValue): String = Json.toJson(events.values).toString

  def insert(message: JsValue): String = message.validate(PluviometryEventInput.eventRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate event : $error"),
    event => Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> eventDao.insert(event)).toString
  )

  def update(message: JsValue): String = message.validate(PluviometryEventInput.eventAndIdRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate event : $error"),
    { case (event, id) => find(id, event.stationId) { _ =>
      // The stored event is replaced and its id forced to the message id. find compares the stored
      // stationId with the new event's stationId, so an update that changes the station gets 404.
      events(id) = event.copy(id = Some(id))
      Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0)
    } }
  )

  def delete(message: JsValue): String = message.validate(PluviometryEventInput.eventIdAndStationIdRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate event id : $error"),
    { case (eventId, stationId) => find(eventId, stationId) { _ =>
      // Runs only after find has matched both the event id and the station.
      events.remove(eventId)
      Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1)
    } }
  )

  def getEventsByCampaign(message: JsValue): String = message.validate(CampaignInput.idAndUserRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate campaign id : $error"),
    { case (id, _) => Json.toJson(events.values.filter(_.campaignId.contains(id))).toString }
  )

  def sendByMail(message: JsValue): String = message.validate(EventUtil.eventIdAndStationIdAndEmailRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate event mail : $error"),
    { case (eventId, stationId, email) => find(eventId, stationId) { event =>
      // The mail session takes its SMTP settings from JVM system properties, which is how the test
      // points it at port 3025. Transport.send throws on delivery failure, and that exception
      // leaves this method instead of becoming a JSON error.
      val mail = new MimeMessage(Session.getInstance(System.getProperties))
      mail.setRecipients(Message.RecipientType.TO, email)
      mail.setSubject(s"Pluviometry event $eventId")
      // The mail body is the event's pretty-printed JSON.
      mail.setText(Json.prettyPrint(event))
      Transport.send(mail)
      Json.obj("send" -> 1)
    } }
  )
}
