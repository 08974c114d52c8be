/*
 * Serves pluviometer alert thresholds, all kept under station type "PLUVIOMETRY". It can return
 * one station's list or every station's list, or replace one station's list. SituationController
 * reads the same thresholds when it rates values.
 */
package controllers

import javax.inject.Inject

import fr.aquasys.daeau.station.threshold.{StationThreshold, StationThresholdDao}
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.functional.syntax._
import play.api.libs.json._

class ThresholdController @Inject()(implicit logUtil: LogUtil, thresholdDao: StationThresholdDao) {

  def getPluviometerThreshold(message: JsValue): String = message.validate(CommonReadUtil.idReads).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate pluviometer id : $error"),
    id => Json.toJson(thresholdDao.get("PLUVIOMETRY", id)).toString
  )

  /**
   * The message is ignored.
   */
  def getPluviometerThresholds(message: JsValue): String = Json.toJson(thresholdDao.getAll("PLUVIOMETRY")).toString

  /**
   * Both fields are required. A body without thresholds fails validation and gets a 400 error.
   */
  val thresholdInputRead: Reads[(Int, Seq[StationThreshold])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "thresholds").read[Seq[StationThreshold]]
    ).tupled

  def updatePluviometerThresholds(message: JsValue): String = message.validate(thresholdInputRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate thresholds : $error"),
    { case (id, thresholds) => Json.obj("update" -> thresholdDao.update("PLUVIOMETRY", id, thresholds), "insert" -> 0, "delete" -> 0).toString }
  )
}
