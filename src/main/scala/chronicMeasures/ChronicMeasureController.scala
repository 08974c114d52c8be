/*
 * Answers measure queries for pluviometers. Each method validates the incoming JSON, then filters
 * the DAO's whole measure collection in memory and returns the result as a JSON string. Invalid
 * input returns the JSON error text from ErrorUtil instead.
 */
package chronicMeasures

import javax.inject.Inject

import fr.aquasys.daeau.pluviometry.itf.PluviometryMeasureDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json._

class ChronicMeasureController @Inject()(implicit logUtil: LogUtil, measureDao: PluviometryMeasureDao) {

  /**
   * Keeps the measure with the greatest date for each id, across all data types. Ids without
   * measures are dropped by flatMap, so the reply can be shorter than ids.
   */
  def getLastMeasures(message: JsValue): String = message.validate(CommonReadUtil.idsRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate pluviometer ids : $error"),
    ids => Json.toJson(ids.flatMap(id => measureDao.measures.filter(_.stationId == id).maxByOption(_.date))).toString
  )

  /**
   * Both bounds are optional and inclusive, and forall lets a missing bound pass every measure.
   * Dates are compared as strings, so bounds must use the stored format.
   */
  def getMeasures(message: JsValue): String = message.validate[PluvioMeasuresInput].fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate measures input : $error"),
    input => Json.toJson(measureDao.measures.filter(m => m.stationId == input.stationId && m.dataType == input.dataType &&
      input.startDate.forall(m.date >= _) && input.endDate.forall(m.date <= _)).sortBy(_.date)).toString
  )

  def getMeasuresStats(message: JsValue): String = message.validate(CommonReadUtil.idReads).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate pluviometer id : $error"),
    id => Json.toJson(measureDao.measures.filter(_.stationId == id).groupBy(_.dataType).toSeq.sortBy(_._1).map { case (dataType, measures) =>
      // min and max cannot hit an empty list because groupBy makes no empty groups. A station with
      // no measures yields [].
      Json.obj("dataType" -> dataType, "count" -> measures.size, "startDate" -> measures.map(_.date).min, "endDate" -> measures.map(_.date).max,
        "min" -> measures.map(_.value).min, "max" -> measures.map(_.value).max)
    }).toString
  )
}
