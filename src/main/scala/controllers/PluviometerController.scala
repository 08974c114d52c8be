/*
 * Answers JSON messages about pluviometers, each public method taking a parsed JsValue and
 * returning a JSON string built from the injected DAOs. Input is first checked with one of the
 * class's Reads; a failed check yields an error reply, 400 in most methods, and a lookup that
 * finds nothing yields 404. Listing methods narrow their results to the stations UserDao reports
 * the user may see in the given module. Write methods reply with counts under update, insert and
 * delete keys. get also records a consultation statistic through StatUtil.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.rabbitmq.api.application.constants.{StatisticModuleConstants, StatisticEventTypeConstants}
import fr.aquasys.rabbitmq.util.{StatUtil, ErrorUtil, LogUtil}
import fr.aquasys.constants.StationTypeConstants
import fr.aquasys.daeau.pluviometry.domain.{PluviometerWithLinks, PluviometerLinks}
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.pluviometry.model.Pluviometer
import fr.aquasys.daeau.quality.itf.UserDao
import fr.aquasys.daeau.station.domain.input.GetAllQueryParams
import fr.aquasys.daeau.station.links.contributor.StationContributorDao
import fr.aquasys.daeau.station.links.network.StationNetworkDao
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json.Reads._
import play.api.libs.json._

/**
 * Every dependency is declared implicit, so each is also in implicit scope for calls made inside
 * the class.
 */
class PluviometerController @Inject()(implicit logUtil : LogUtil, pluviometerDao: PluviometerDao, stationNetworkDao : StationNetworkDao,
                                      stationContributorDao : StationContributorDao, userDao: UserDao, statUtil: StatUtil) {
  /**
   * queryParams may be absent or null and then becomes None, while user and module must be present
   * strings.
   */
  val pluviometerParamsUserReads: Reads[(String, Option[GetAllQueryParams], String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "queryParams").readNullable[GetAllQueryParams] and
      (JsPath \ "module").read[String]
    ).tupled

  def getAll(message: JsValue): String = {
    message.validate[(String, Option[GetAllQueryParams], String)](pluviometerParamsUserReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get all pluviometers :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      {
        case (validateUser, queryParams, module) =>
          // The raw station list is kept, because the specific-stations case below reads the ids
          // from it rather than from the resolved access value.
          val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_PLUVIO, module)
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
          // FORBIDEN returns an empty list without a DAO call, and ALL queries with no station
          // filter.
          val result : Seq[Pluviometer] = allowedStations match {
            case StationTypeConstants.FORBIDEN => Seq()
            case StationTypeConstants.ALL => pluviometerDao.getAll(queryParams, None)
            case _ =>
              // For example, allowed stations Seq("3","7") become Some(Seq(3, 7)) as the DAO's
              // filter; toInt throws NumberFormatException on a non-numeric entry.
              val allowStationsIds = Some(allowStations.map(_.toInt))
              pluviometerDao.getAll(queryParams, allowStationsIds)
          }
          Json.toJson(result).toString()
      }
    )
  }

  /**
   * The message is not read; every pluviometer is returned with its geographic output.
   */
  def getAllPluviometerWithGeoOutput(message: JsValue): String = {
    val pluviometerGeoOutputs = pluviometerDao.getAllWithGeoOutput
    Json.toJson(pluviometerGeoOutputs).toString()
  }

  val pluviometerParamsReads: Reads[(Option[GetAllQueryParams])] = (__ \ "queryParams").readNullable[GetAllQueryParams]

  val pluviometerIdsReads : Reads[(Seq[Int])] = (JsPath \ "pluviometerIds").read[Seq[Int]]

  /**
   * All three fields are required; a missing pluviometerIds array fails validation instead of
   * defaulting to empty.
   */
  val pluviometerIdsUserReads: Reads[(String, Seq[Int], String)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "pluviometerIds").read[Seq[Int]] and
      (JsPath \ "module").read[String]
    ).tupled

  def getPluviometerByIds(message: JsValue) : String = {
    message.validate[(String, Seq[Int], String)](pluviometerIdsUserReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get all pluviometers :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      {
        case(validateUser, pluviometerIds, module) =>
          val allowStations = userDao.getAvailableStation(validateUser, StationTypeConstants.TYPE_STATION_PLUVIO, module)
          val allowedStations = CommonReadUtil.getAllowedStations(allowStations)
          val result : Seq[Pluviometer] = allowedStations match {
            case StationTypeConstants.FORBIDEN => Seq()
            case StationTypeConstants.ALL => pluviometerDao.getAll(pluviometerIds)
            case _ =>
              val allowStationsIds = allowStations.map(_.toInt)
              // Requested ids are intersected with the allowed ones in request order: asking for
              // 1,2,3 with 2,3,9 allowed queries Seq(2, 3).
              pluviometerDao.getAll(pluviometerIds.filter(allowStationsIds.contains))
          }
          // Both branches give a JSON array, so an empty match is sent as "[]".
          if(result.nonEmpty) Json.toJson(result).toString else Json.toJson(Seq.empty[Pluviometer]).toString
      }
    )
  }

  /**
   * The input value is ignored.
   */
  def getAllPluviometerWithCampaignsAndEvents(value: JsValue) : String= {
    val pluviometerWithCampaignsAndEventsOutput = pluviometerDao.getAllPluviometerWithCampaignsAndEvents()
    Json.toJson(pluviometerWithCampaignsAndEventsOutput).toString()
  }

  /**
   * Identifies the pluviometer by id and supplies the user and platform recorded in the statistic.
   */
  val pluviometerIdStats : Reads[(Int, String, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "user").read[String] and
      (JsPath \ "platform").read[String]
    ).tupled

  def get(value: JsValue): String = {
    value.validate[(Int, String, String)](pluviometerIdStats).fold(
      error => ErrorUtil.getJsonError(logUtil, s"Error validate pluviometer code ,$error", 400),
      { case (id, user, platform) =>
        pluviometerDao.getWithLinks(id) match {
          case Some(pluviometer) =>
            // The statistic label is the code followed by " - name" when a name exists: code "P1"
            // with name "Rain" gives "P1 - Rain", a missing code gives "" for that part.
            val code = pluviometer.code.getOrElse("")
            val name = if(pluviometer.name.isDefined) s" - ${pluviometer.name.get}" else ""
            // The statistic is recorded only when the pluviometer exists, before the reply is
            // serialized.
            statUtil.createStat(user, StatisticEventTypeConstants.STATION, StatisticModuleConstants.PLUVIOMETRY, platform, Some(code + name))
            Json.toJson(pluviometer).toString
          case _ =>
            logUtil.error("Pluviometer not found for code : " + id)
            Json.obj("error" -> 404).toString
        }
      }
    )
  }

  /**
   * The validated pluviometer must carry an id: id.get on None throws instead of producing a 400
   * reply.
   */
  def update(value: JsValue) : String = {
    value.validate[PluviometerWithLinks].fold(
      error => {
        logUtil.error("Error validate pluviometer : " + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      pluviometer =>
        pluviometerDao.get(pluviometer.id.get) match {
          case Some(_) =>
            logUtil.info("Pluviometry : update pluviometer with code : " + pluviometer.id)
            // Only the update count comes from the DAO; insert and delete are constant zeros kept
            // for a uniform reply shape.
            Json.obj("update" -> pluviometerDao.update(pluviometer),"insert" -> 0, "delete" -> 0).toString
          case _ =>
            logUtil.error("Pluviometer not found for code : " + pluviometer.id)
            Json.obj("error" -> 404).toString
        }
    )
  }

  /**
   * The user field must be present to validate, but only the links part is passed on.
   */
  val linksRead = (
    (JsPath \ "user").read[String] and
      (JsPath \ "links").read[PluviometerLinks]
    ).tupled

  def updatePluviometerLinks(message: JsValue) : String = {
    message.validate[(String, PluviometerLinks)](linksRead).fold(
      error => {
        ErrorUtil.getJsonError(logUtil,"Can't validate pluviometer object from json input : " +  error)
      },
      pluviometerLinks =>
        Json.obj("update" -> pluviometerDao.updateLinks(pluviometerLinks._2),"insert" -> 0, "delete" -> 0).toString
    )
  }

  def create(value: JsValue) = {
    value.validate[PluviometerWithLinks].fold(
      error => {
        logUtil.error("Error validate pluviometer : " + JsError.toJson(error).toString)
        Json.obj("error" -> 400).toString
      },
      pluviometer => {
        // The DAO returns the insert count and the new id, and the id is echoed so the caller can
        // address the created record.
        val (resultInsert, id) = pluviometerDao.create(pluviometer)
        logUtil.debug("Pluviometry : insert pluviometer with code : " + id)
        Json.obj("update" -> 0, "insert" -> resultInsert, "delete" -> 0, "id" -> id).toString
      }
    )
  }

  def delete(value: JsValue) = {
    value.validate[Int](CommonReadUtil.idReads).fold(
      error => {
        logUtil.error("Error validate pluviometer code : " + JsError.toJson(error).toString
        )
        Json.obj("error" -> 400).toString
      },
      id =>
        pluviometerDao.get(id) match {
          case Some(_) =>
            logUtil.info("Pluviometry : delete pluviometer with code : " + id)
            val resultDelete = pluviometerDao.delete(id)
            Json.obj("update" -> 0, "insert" -> 0, "delete" -> resultDelete).toString
          case _ =>
            logUtil.error("Pluviometer not found for code : " + id)
            Json.obj("error" -> 404).toString
        }
    )
  }
  /**
   * id is read as a Double, and contactCode becomes None when absent or null, which is passed to
   * the DAO as is.
   */
  val pluviometerContactReads : Reads[(String, Double, Option[Double])] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "id").read[Double] and
      (JsPath \ "contactCode").readNullable[Double]
    ).tupled

  def updateContact(message: JsValue) : String = {
    message.validate[(String, Double, Option[Double])](pluviometerContactReads).fold(
      error => {
        logUtil.error(s"Error validate Json to get pluviometer id :\n${JsError.toJson(error).toString}")
        Json.obj("error" -> 400).toString
      },
      {
        case (user, id, contactCode) =>
          // Unlike the other write replies, this one has no delete key.
          Json.obj("update" -> pluviometerDao.updateContact(user, id, contactCode), "insert" -> 0).toString
      }
    )
  }

  /**
   * The message is ignored; the DAO's data types are serialized directly.
   */
  def getPluviometryDataTypes(message : JsValue) : String = {
    Json.toJson(pluviometerDao.getPluviometryDataTypes).toString()
  }

  /**
   * Network links are fetched for the PLUVIOMETRY station type only, ignoring the message.
   */
  def getNetworkLinks( message : JsValue) : String = {
    Json.toJson(stationNetworkDao.getAll("PLUVIOMETRY")).toString()
  }

  /**
   * Contributor links use the same PLUVIOMETRY type filter, and the message is not read.
   */
  def getAllContributorLinks(message: JsValue) : String = {
    Json.toJson(stationContributorDao.getAll("PLUVIOMETRY")).toString()
  }
}
