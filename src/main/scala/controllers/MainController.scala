/*
 * Declares the pluviometry service's RPC routing table. The single class takes its controllers by
 * injection and overrides initRPC to return a triple: a queue constant, the shared RPC exchange,
 * and a list of handlers. Each handler entry pairs a controller method that takes a JsValue and
 * returns a String with the routing key it answers. It also carries an optional class object tied
 * to the reader for that route's payload. The table is built only from what the controllers
 * expose; no state is kept here beyond the injected references.
 */
package controllers

import javax.inject.{Inject, Singleton}

import chronicMeasures.{ChronicMeasureController, PluvioMeasuresInput}
import fr.aquasys.daeau.campaign.domain.input.CampaignInput
import domain.input.{NormaleInput, PluviometerInput}
import fr.aquasys.daeau.pluviometry.domain.input.PluviometryEventInput
import fr.aquasys.rabbitmq.api.constant.PluviometryRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import fr.aquasys.utils.{CommonReadUtil, EventUtil}
import observatoryFollow.ObservatoryFollowController
import play.api.libs.json.JsValue
import situation.SituationController

/**
 * The whole constructor parameter list is marked implicit, so each injected controller is also an
 * implicit value in scope inside the class, besides being used directly in the table. As a
 * singleton, the one instance built by the injector holds the one set of controllers every
 * registered handler refers to.
 */
@Singleton
class MainController @Inject()(implicit pluviometerController: PluviometerController,
                               eventController: EventController,
                               normaleController: NormaleController,
                               situationController: SituationController,
                               thresholdController: ThresholdController,
                               chronicMeasureController: ChronicMeasureController,
                               observatoryFollowController: ObservatoryFollowController) extends RPC {

  /**
   * Each controller method is eta-expanded into a JsValue => String function, so a new route means
   * adding a method of that shape and appending a triple with its routing key. The third element
   * is the runtime class of a reader value, obtained through getClass, not the type being parsed.
   * For PluvioMeasuresInput it is the class of the companion object itself. Several keys share one
   * reader: PluviometerInput.codeValidator appears for PLUVIOMETER_DELETE,
   * PLUVIOMETRY_EVENT_BY_STATION_READ and PLUVIOMETER_NORMALE_READ. None marks routes registered
   * with no reader class, such as PLUVIOMETRY_EVENT_ALL_READ and PLUVIOMETRY_KEYFIGURE_ALL_READ.
   */
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) = (
    PluviometryRouting.PLUVIOMETRY_RPC, RoutingStore.RPC_EXCHANGE,
    Seq(
      (pluviometerController.getAll, PluviometryRouting.PLUVIOMETER_ALL_READ, Some(pluviometerController.pluviometerParamsUserReads.getClass)),
      (pluviometerController.getAllPluviometerWithGeoOutput, PluviometryRouting.STATION_PLUVIOMETER_GEO_OUTPUT, None),
      (pluviometerController.getPluviometerByIds, PluviometryRouting.STATION_PLUVIOMETER_BY_IDS_READ, Some(pluviometerController.pluviometerIdsUserReads.getClass)),
      (pluviometerController.getAllPluviometerWithCampaignsAndEvents, PluviometryRouting.PLUVIOMETER_WITH_CAMPAIGNS_AND_EVENT_ALL_READ, None),
      (pluviometerController.get, PluviometryRouting.PLUVIOMETER_READ, Some(pluviometerController.pluviometerIdStats.getClass)),
      (pluviometerController.update, PluviometryRouting.PLUVIOMETER_UPDATE, Some(PluviometerInput.pluviometerInputReads.getClass)),
      (pluviometerController.updatePluviometerLinks, PluviometryRouting.PLUVIOMETER_LINKS_UPDATE, Some(pluviometerController.linksRead.getClass)),
      (pluviometerController.create, PluviometryRouting.PLUVIOMETER_CREATE, Some(PluviometerInput.pluviometerInputReads.getClass)),
      (pluviometerController.delete, PluviometryRouting.PLUVIOMETER_DELETE, Some(PluviometerInput.codeValidator.getClass)),
      (pluviometerController.updateContact, PluviometryRouting.PLUVIOMETER_CONTACT_UPDATE, Some(pluviometerController.pluviometerContactReads.getClass)),
      (pluviometerController.getPluviometryDataTypes, PluviometryRouting.PLUVIOMETER_DATA_TYPES_ALL_READ, None),
      (eventController.get, PluviometryRouting.PLUVIOMETRY_EVENT_READ, Some(PluviometryEventInput.eventIdAndStationIdRead.getClass)),
      (eventController.getAllByStation, PluviometryRouting.PLUVIOMETRY_EVENT_BY_STATION_READ, Some(PluviometerInput.codeValidator.getClass)),
      (eventController.getAll, PluviometryRouting.PLUVIOMETRY_EVENT_ALL_READ, None),
      (eventController.insert, PluviometryRouting.PLUVIOMETRY_EVENT_INSERT, Some(PluviometryEventInput.eventRead.getClass)),
      (eventController.update, PluviometryRouting.PLUVIOMETRY_EVENT_UPDATE, Some(PluviometryEventInput.eventAndIdRead.getClass)),
      (eventController.delete, PluviometryRouting.PLUVIOMETRY_EVENT_DELETE, Some(PluviometryEventInput.eventIdAndStationIdRead.getClass)),
      (eventController.sendByMail, PluviometryRouting.PLUVIOMETRY_EVENT_SEND_BY_MAIL, Some(EventUtil.eventIdAndStationIdAndEmailRead.getClass)),
      (eventController.getEventsByCampaign, PluviometryRouting.PLUVIOMETER_EVENT_BY_CAMPAIGN_ALL_READ, Some(CampaignInput.idAndUserRead.getClass)),
      (chronicMeasureController.getLastMeasures, PluviometryRouting.PLUVIOMETER_LAST_MEASURE_READ, Some(CommonReadUtil.idsRead.getClass)),
      (normaleController.get, PluviometryRouting.PLUVIOMETER_NORMALE_READ, Some(PluviometerInput.codeValidator.getClass)),
      (normaleController.update, PluviometryRouting.PLUVIOMETER_NORMALE_UPDATE, Some(NormaleInput.normalesValidator.getClass)),
      (situationController.getKeyFigures, PluviometryRouting.PLUVIOMETRY_KEYFIGURE_ALL_READ, None),
      (thresholdController.getPluviometerThreshold, PluviometryRouting.PLUVIOMETER_THRESHOLD_READ, Some(CommonReadUtil.idReads.getClass)),
      (thresholdController.getPluviometerThresholds, PluviometryRouting.PLUVIOMETER_THRESHOLD_ALL_READ, None),
      (thresholdController.updatePluviometerThresholds, PluviometryRouting.PLUVIOMETER_THRESHOLD_UPDATE, Some(thresholdController.thresholdInputRead.getClass)),
      (situationController.getPluvioDaySituation, PluviometryRouting.PLUVIOMETER_SITUATION_DAYS_READ, Some(situationController.situationDaysRead.getClass)),
      (situationController.getPluvioSituation, PluviometryRouting.PLUVIOMETER_SITUATION_TYPE_READ, Some(situationController.situationRead.getClass)),
      (observatoryFollowController.observatoryFollow, PluviometryRouting.PLUVIOMETER_OBSERVATORY_FOLLOW, Some(observatoryFollowController.idsUserRead.getClass)),
      (pluviometerController.getNetworkLinks, PluviometryRouting.PLUVIOMETER_NETWORK_LINK_ALL_READ, None),
      (pluviometerController.getAllContributorLinks, PluviometryRouting.PLUVIOMETER_CONTRIBUTOR_ALL_READ, None),
      (chronicMeasureController.getMeasures, PluviometryRouting.PLUVIOMETER_CHART_MEASURES_READ, Some(PluvioMeasuresInput.getClass)),
      (chronicMeasureController.getMeasuresStats, PluviometryRouting.PLUVIOMETER_MEASURE_STATISTICS_GENERAL_READ, Some(CommonReadUtil.idReads.getClass))
    )
  )
}
