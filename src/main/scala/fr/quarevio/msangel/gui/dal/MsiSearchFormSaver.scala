package fr.quarevio.msangel.gui.dal

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.{MSAngelConfigCache, MsiSearchFormCache}
import fr.quarevio.msangel.om.{MSAngelRoutes, MongoDbCollection}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.util.scalafx.ShowAlert
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future

object MsiSearchFormSaver {

  private val COLLECTION = MongoDbCollection.MSI_SEARCH_FORM_COLLECTION.toString

  /**
   * Saves the form's parameters over the template's set, or the form as a new set when there is
   * no template; gives the saved set once the cache holds it, or None when the server refuses.
   */
  def save(form: MsiSearchForm, templateOpt: Option[MsiSearchForm]): Future[Option[MsiSearchForm]] = {
    val futureResp = templateOpt match {
      case Some(template) =>
        GUI.app.WS.url(MSAngelConfigCache.prolineUrl + MSAngelRoutes.MongoDataStore.update(COLLECTION, template.getIdAsString().get))
          .post(Json.obj("params" -> form.params))
      case None =>
        GUI.app.WS.url(MSAngelConfigCache.prolineUrl + MSAngelRoutes.MongoDataStore.insert(COLLECTION)).post(Json.toJson(form))
    }
    futureResp.flatMap { resp =>
      if (resp.status != 200) Future.successful(None)
      else MsiSearchFormCache.updateCache().map(_ => templateOpt.map(_.copy(params = form.params)).orElse(Json.parse(resp.body).asOpt[MsiSearchForm]))
    }.recover { case _ => None }
  }

  def showSaveFormErrorPopup(): Unit = ShowAlert.error("Parameter set not saved", "The server could not save the parameter set.")
}
