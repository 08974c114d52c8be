/*
 * Rates pluviometer values against their thresholds. getSituation picks a threshold label and
 * colour for one value. The day-window and single-date queries feed it values taken from the
 * measure DAO. ObservatoryFollowController calls getSituation too, so the reply shape {id, value,
 * threshold, color} is shared. getKeyFigures ignores its message and counts pluviometers and
 * measures.
 */
package situation

import java.time.LocalDate
import javax.inject.Inject

import fr.aquasys.daeau.pluviometry.itf.{PluviometerDao, PluviometryMeasureDao}
import fr.aquasys.daeau.station.threshold.StationThresholdDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import utils.ThresholdPluvioUtil

class SituationController @Inject()(implicit logUtil: LogUtil, pluviometerDao: PluviometerDao, measureDao: PluviometryMeasureDao,
                                    thresholdDao: StationThresholdDao) {

  def getKeyFigures(message: JsValue): String = Json.arr(
    Json.obj("title" -> "pluviometers", "value" -> pluviometerDao.getAll(None, None).size),
    Json.obj("title" -> "measures", "value" -> measureDao.measures.size)
  ).toString

  def getSituation(id: Int, value: Double): JsObject = {
    // Overrun thresholds ("1") match when value >= threshold; all others match when value <
    // threshold. Example: 4.5 against dry 5 (under), wet 9 and flood 12 (overrun) matches only
    // dry, and ThresholdPluvioUtil then turns the matches into the label and colour.
    val (threshold, color) = ThresholdPluvioUtil.getThresholdNamePluvio(thresholdDao.get("PLUVIOMETRY", id).filter(threshold =>
      if (threshold.isOverrunThreshold.contains("1")) value >= threshold.value else value < threshold.value))
    Json.obj("id" -> id, "value" -> value, "threshold" -> threshold, "color" -> color)
  }

  val situationDaysRead: Reads[(Seq[Int], LocalDate, Int)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "date").read[LocalDate] and
      (JsPath \ "nbDays").read[Int]
    ).tupled

  def getPluvioDaySituation(message: JsValue): String = message.validate(situationDaysRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate situation : $error"),
    { case (ids, date, nbDays) =>
      // The window excludes start and includes end, and ISO strings from LocalDate compare in day
      // order. With nbDays 2 the given day and the day before are summed. A station with no
      // measures sums to 0 and still appears.
      val (start, end) = (date.minusDays(nbDays).toString, date.toString)
      Json.toJson(ids.map(id => getSituation(id, measureDao.measures.filter(m =>
        m.stationId == id && m.dataType == 1 && m.date > start && m.date <= end).map(_.value).sum))).toString
    }
  )

  val situationRead: Reads[(Seq[Int], Int, String)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "dataType").read[Int] and
      (JsPath \ "date").read[String]
    ).tupled

  def getPluvioSituation(message: JsValue): String = message.validate(situationRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate situation : $error"),
    { case (ids, dataType, date) => Json.toJson(measureDao.measures.filter(m => ids.contains(m.stationId) && m.dataType == dataType &&
      m.date == date).map(m => getSituation(m.stationId, m.value))).toString }
  )
}
