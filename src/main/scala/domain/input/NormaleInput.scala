/*
 * Reads a normales update body: the station id and its full list of month values, both required.
 */
package domain.input

import fr.aquasys.daeau.pluviometry.domain.PluviometerNormale
import play.api.libs.functional.syntax._
import play.api.libs.json._

object NormaleInput {
  val normalesValidator: Reads[(Int, Seq[PluviometerNormale])] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "normales").read[Seq[PluviometerNormale]]
    ).tupled
}
