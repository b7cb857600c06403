/*
 * Asks for a new name for a saved parameter set, pre-filled with the current name, and posts it to
 * the server's update route for the MSI search-form collection. The future is true when the server
 * answers 200 or when the user cancels, in which case nothing is sent. Any other status, or a
 * request failure caught by recover, gives false.
 */
package fr.quarevio.msangel.gui.component.task.dal

import fr.quarevio.msangel.gui.GUI
import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache
import fr.quarevio.msangel.om.{MSAngelRoutes, MongoDbCollection}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import play.api.libs.json.Json

import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scalafx.scene.control.TextInputDialog

object GetRenameSearchFormDialog {

  /** Asks for the set's new name and tells the server; true unless the server refuses */
  def apply(searchForm: MsiSearchForm): Future[Boolean] = {
    val dialog = new TextInputDialog(searchForm.name.getOrElse("")) {
      title = "Rename parameters"
      headerText = "New name of the parameter set:"
    }
    dialog.showAndWait() match {
      case Some(newName) =>
        val url = MSAngelConfigCache.prolineUrl +
          MSAngelRoutes.MongoDataStore.update(MongoDbCollection.MSI_SEARCH_FORM_COLLECTION.toString, searchForm.getIdAsString().get)
        GUI.app.WS.url(url).post(Json.obj("name" -> newName.toString)).map(_.status == 200).recover { case _ => false }
      case _ => Future.successful(true)
    }
  }
}
