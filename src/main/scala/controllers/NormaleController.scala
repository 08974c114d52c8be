/*
 * Reads and replaces the monthly normales of one pluviometer, stored under station type
 * "PLUVIOMETRY" in the normale DAO.
 */
package controllers

import javax.inject.Inject

import domain.input.{NormaleInput, PluviometerInput}
import fr.aquasys.daeau.pluviometry.itf.PluviometerNormaleDao
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.libs.json._

class NormaleController @Inject()(implicit logUtil: LogUtil, normaleDao: PluviometerNormaleDao) {

  def get(message: JsValue): String = message.validate(PluviometerInput.codeValidator).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate pluviometer id : $error"),
    id => Json.toJson(normaleDao.get("PLUVIOMETRY", id)).toString
  )

  def update(message: JsValue): String = message.validate(NormaleInput.normalesValidator).fold(
    error => ErrorUtil.getJsonError(logUtil, s"Error validate normales : $error"),
    { case (id, normales) => Json.obj("update" -> normaleDao.update("PLUVIOMETRY", id, normales), "insert" -> 0, "delete" -> 0).toString }
  )
}
