// Stand-in for the maker's shared utility library (fr.aquasys.constants, fr.aquasys.utils): station types
// and the common JSON readers.
package fr.aquasys

import play.api.libs.functional.syntax._
import play.api.libs.json._

package constants {
  object StationTypeConstants {
    val TYPE_STATION_PLUVIO = "PLUVIOMETRY"
    val FORBIDEN = "FORBIDEN"
    val ALL = "ALL"
  }
}

package utils {
  object CommonReadUtil {
    val idReads = (JsPath \ "id").read[Int]
    val idsRead = (JsPath \ "ids").read[Seq[Int]]

    def getAllowedStations(stations: Seq[String]): String =
      if (stations.isEmpty) constants.StationTypeConstants.FORBIDEN
      else if (stations.contains(constants.StationTypeConstants.ALL)) constants.StationTypeConstants.ALL
      else "SOME"
  }

  object EventUtil {
    val eventIdAndStationIdAndEmailRead = ((JsPath \ "eventId").read[Int] and (JsPath \ "stationId").read[Int] and (JsPath \ "email").read[String]).tupled
  }
}
