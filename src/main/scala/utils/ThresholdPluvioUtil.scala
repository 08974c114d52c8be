/*
 * Turns a station's thresholds into a label and colour: the lowest normal threshold's name
 * prefixed with "<", or else the highest overrun threshold's name prefixed with ">"; empty input
 * gives (None, None).
 */
package utils

import fr.aquasys.daeau.station.threshold.StationThreshold

object ThresholdPluvioUtil {

  def getThresholdNamePluvio(thresholds: Seq[StationThreshold]): (Option[String], Option[Double]) = {
    if (thresholds.nonEmpty) {
      // thresholds flagged "1" are overrun thresholds, the others are normal ones
      val (overrunThresholds, normalThresholds) = thresholds.partition(_.isOverrunThreshold.getOrElse("") == "1")
      // Normal thresholds take priority even when overrun ones exist; a missing name yields just
      // "<".
      if (normalThresholds.nonEmpty) {
        (Some("<" + normalThresholds.minBy(_.value).name.getOrElse("")), normalThresholds.minBy(_.value).color)
      } else {
        if (overrunThresholds.nonEmpty) {
          (Some(">" + overrunThresholds.maxBy(_.value).name.getOrElse("")), overrunThresholds.maxBy(_.value).color)
        } else {
          (None, None)
        }
      }
    } else {
      (None, None)
    }
  }

}
