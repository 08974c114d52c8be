/*
 * Query body for getMeasures, where stationId and dataType are required and both dates optional.
 */
package chronicMeasures

import play.api.libs.json.{Json, Reads}

case class PluvioMeasuresInput(stationId: Int, dataType: Int, startDate: Option[String], endDate: Option[String])

object PluvioMeasuresInput {
  implicit val reads: Reads[PluvioMeasuresInput] = Json.reads[PluvioMeasuresInput]
}
