/*
 * For each followed station, rates its latest measure of data type 1 against that station's
 * thresholds through SituationController.getSituation, and adds the measure's date.
 */
package observatoryFollow

import javax.inject.Inject

import fr.aquasys.daeau.pluviometry.itf.PluviometryMeasureDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import situation.SituationController

class ObservatoryFollowController @Inject()(implicit logUtil: LogUtil, measureDao: PluviometryMeasureDao, situationController: SituationController) {

  val idsUserRead: Reads[(Seq[Int], String)] = (
    (JsPath \ "ids").read[Seq[Int]] and
      (JsPath \ "user").read[String]
    ).tupled

  def observatoryFollow(message: JsValue): String = message.validate(idsUserRead).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate observatory follow : $error"),
    { case (ids, _) => Json.toJson(ids.flatMap(id => measureDao.measures.filter(m => m.stationId == id && m.dataType == 1).maxByOption(_.date)
      .map(m => situationController.getSituation(id, m.value) + ("date" -> JsString(m.date))))).toString }
  )
}
