/*
 * Readers for pluviometer messages: a pluviometer with its links, and a station id from "id".
 */
package domain.input

import fr.aquasys.daeau.pluviometry.domain.PluviometerWithLinks
import fr.aquasys.utils.CommonReadUtil
import play.api.libs.json.Reads

object PluviometerInput {
  val pluviometerInputReads: Reads[PluviometerWithLinks] = PluviometerWithLinks.format
  val codeValidator: Reads[Int] = CommonReadUtil.idReads
}
