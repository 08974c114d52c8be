// Stand-in for the maker's data library (fr.aquasys.daeau): models, readers and in-memory DAOs, one store per
// injector; measures and data types, filled by other programs, are read from the folder pluviometry.data names.
package fr.aquasys.daeau

import java.io.File
import javax.inject.{Inject, Singleton}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import scala.collection.mutable
import scala.io.Source
import scala.util.Using

package station {

  class StationStore[A] {
    private val values = mutable.LinkedHashMap[(String, Int), Seq[A]]()
    def getAll(stationType: String): Seq[A] = values.collect { case ((`stationType`, _), v) => v }.flatten.toSeq
    def get(stationType: String, id: Int): Seq[A] = values.getOrElse((stationType, id), Nil)
    def update(stationType: String, id: Int, newValues: Seq[A]): Int = { values((stationType, id)) = newValues; newValues.size }
  }

  package domain.input {
    case class GetAllQueryParams(searchValue: Option[String])
    object GetAllQueryParams { implicit val format = Json.format[GetAllQueryParams] }
  }

  package links.network {
    case class StationNetwork(idStation: Int, idNetwork: Int)
    object StationNetwork { implicit val format = Json.format[StationNetwork] }
    @Singleton class StationNetworkDao extends StationStore[StationNetwork]
  }

  package links.contributor {
    case class StationContributor(idStation: Int, idContributor: Int)
    object StationContributor { implicit val format = Json.format[StationContributor] }
    @Singleton class StationContributorDao extends StationStore[StationContributor]
  }

  package threshold {
    case class StationThreshold(stationId: Int, name: Option[String], value: Double, isOverrunThreshold: Option[String], color: Option[Double])
    object StationThreshold { implicit val format = Json.format[StationThreshold] }
    @Singleton class StationThresholdDao extends StationStore[StationThreshold]
  }
}

package quality.itf {
  @Singleton class UserDao {
    val rights = mutable.Map[String, Seq[String]]()
    def getAvailableStation(user: String, stationType: String, module: String): Seq[String] =
      rights.getOrElse(user, Seq(fr.aquasys.constants.StationTypeConstants.ALL))
  }
}

package campaign.domain.input {
  object CampaignInput {
    val idAndUserRead = ((JsPath \ "id").read[Int] and (JsPath \ "user").read[String]).tupled
  }
}

package pluviometry {

  package model {
    case class Pluviometer(id: Int, code: Option[String], name: Option[String], x: Option[Double], y: Option[Double], contactCode: Option[Double])
    object Pluviometer { implicit val format = Json.format[Pluviometer] }
  }

  package domain {
    case class PluviometerWithLinks(id: Option[Int], code: Option[String], name: Option[String], x: Option[Double], y: Option[Double],
                                    contactCode: Option[Double], networks: Option[Seq[Int]], contributors: Option[Seq[Int]])
    object PluviometerWithLinks { implicit val format = Json.format[PluviometerWithLinks] }

    case class PluviometerLinks(id: Int, networks: Option[Seq[Int]], contributors: Option[Seq[Int]])
    object PluviometerLinks { implicit val format = Json.format[PluviometerLinks] }

    case class PluviometryEvent(id: Option[Int], stationId: Int, date: String, eventType: Option[String], comment: Option[String], campaignId: Option[Int])
    object PluviometryEvent { implicit val format = Json.format[PluviometryEvent] }

    case class PluviometryMeasure(stationId: Int, date: String, dataType: Int, value: Double)
    object PluviometryMeasure { implicit val format = Json.format[PluviometryMeasure] }

    case class PluviometerNormale(month: Int, value: Double)
    object PluviometerNormale { implicit val format = Json.format[PluviometerNormale] }

    package input {
      object PluviometryEventInput {
        val eventRead = (JsPath \ "event").read[PluviometryEvent]
        val eventAndIdRead = (eventRead and (JsPath \ "id").read[Int]).tupled
        val eventIdAndStationIdRead = ((JsPath \ "eventId").read[Int] and (JsPath \ "stationId").read[Int]).tupled
      }
    }
  }

  package itf {

    import domain._
    import model.Pluviometer
    import station.StationStore
    import station.domain.input.GetAllQueryParams
    import station.links.contributor.{StationContributor, StationContributorDao}
    import station.links.network.{StationNetwork, StationNetworkDao}

    @Singleton class PluviometryEventDao {
      val events = mutable.SortedMap[Int, PluviometryEvent]()
      def insert(event: PluviometryEvent): Int = {
        val id = events.keys.maxOption.getOrElse(0) + 1
        events(id) = event.copy(id = Some(id))
        id
      }
    }

    @Singleton class PluviometerNormaleDao extends StationStore[PluviometerNormale]

    @Singleton class PluviometryMeasureDao {
      private def rows(file: String) = Using.resource(Source.fromFile(new File(sys.props.getOrElse("pluviometry.data", "stubs/data"), file)))(
        _.getLines().map(_.split(";")).toList)
      val measures = rows("measures.csv").map(r => PluviometryMeasure(r(0).toInt, r(1), r(2).toInt, r(3).toDouble))
      val dataTypes = rows("dataTypes.csv").map(r => Json.obj("id" -> r(0).toInt, "label" -> r(1), "unit" -> r(2)))
    }

    @Singleton class PluviometerDao @Inject()(networkDao: StationNetworkDao, contributorDao: StationContributorDao,
                                              eventDao: PluviometryEventDao, measureDao: PluviometryMeasureDao) {
      private val pluviometers = mutable.SortedMap[Int, Pluviometer]()
      private val stationType = "PLUVIOMETRY"

      def get(id: Int): Option[Pluviometer] = pluviometers.get(id)
      def getAll(ids: Seq[Int]): Seq[Pluviometer] = ids.flatMap(get)
      def getAll(queryParams: Option[GetAllQueryParams], ids: Option[Seq[Int]]): Seq[Pluviometer] =
        pluviometers.values.filter(p => ids.forall(_.contains(p.id)) &&
          queryParams.flatMap(_.searchValue).forall(search => (p.code ++ p.name).exists(_.contains(search)))).toSeq

      def getWithLinks(id: Int): Option[PluviometerWithLinks] = get(id).map(p => PluviometerWithLinks(Some(id), p.code, p.name, p.x, p.y,
        p.contactCode, Some(networkDao.get(stationType, id).map(_.idNetwork)), Some(contributorDao.get(stationType, id).map(_.idContributor))))

      def create(p: PluviometerWithLinks): (Int, Int) = {
        val id = pluviometers.keys.maxOption.getOrElse(0) + 1
        (update(p.copy(id = Some(id))), id)
      }

      def update(p: PluviometerWithLinks): Int = {
        pluviometers(p.id.get) = Pluviometer(p.id.get, p.code, p.name, p.x, p.y, p.contactCode)
        updateLinks(PluviometerLinks(p.id.get, p.networks, p.contributors))
      }

      def updateLinks(links: PluviometerLinks): Int = {
        links.networks.foreach(ids => networkDao.update(stationType, links.id, ids.map(StationNetwork(links.id, _))))
        links.contributors.foreach(ids => contributorDao.update(stationType, links.id, ids.map(StationContributor(links.id, _))))
        1
      }

      def updateContact(user: String, id: Double, contactCode: Option[Double]): Int =
        get(id.toInt).map(p => pluviometers(p.id) = p.copy(contactCode = contactCode)).size

      def delete(id: Int): Int = pluviometers.remove(id).size

      def getAllWithGeoOutput = pluviometers.values.filter(p => p.x.isDefined && p.y.isDefined)

      def getAllPluviometerWithCampaignsAndEvents() = pluviometers.keys.toSeq.map { id =>
        val events = eventDao.events.values.filter(_.stationId == id).toSeq
        Json.obj("id" -> id, "campaigns" -> events.flatMap(_.campaignId).distinct, "events" -> events)
      }

      def getPluviometryDataTypes = measureDao.dataTypes
    }
  }
}
