/*
 * A modal window lists the saved search-parameter forms for one search engine, filtered by owner,
 * and lets the user load, rename or delete one. The forms are read from MsiSearchFormCache into
 * searchForms when the window is built. Every refill of the table goes through _filterTableItems,
 * which reads the owner box's current choice. A successful rename or delete clears the cache,
 * rereads it and refills the table. Loading records the chosen form, runs the Mascot loader when
 * the engine is Mascot and closes the window; the companion's apply shows the window and returns
 * it once it closes.
 */
package fr.quarevio.msangel.gui.component.task.dal
import scalafx.Includes._
import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.{BoundedStage, GUI}
import fr.quarevio.msangel.gui.component.task.creation.{DataScheduleSubTab, MascotParamLoader}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.language.implicitConversions
import fr.quarevio.msangel.gui.dal.cache.{MongoUserCache, MSAngelConfigCache, MsiSearchFormCache}
import fr.quarevio.msangel.gui.dal.MsiSearchFormSaver
import fr.quarevio.msangel.gui.om.ProlineUser
import fr.quarevio.msangel.gui.resource.IconResource
import fr.quarevio.msangel.om.{MSAngelRoutes, MongoDbCollection, SearchEngine}
import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.util.play.PlayUtils
import fr.quarevio.util.scalafx.{GetConfirmationDialog, JavaFXExecutionContext, NavigableComboBox, ScalaFxUtils, ShowAlert}
import fr.quarevio.util.scalafx.implicits._
import scalafx.beans.property.ObjectProperty
import scalafx.geometry.{Insets, Pos}
import scalafx.scene.control.Alert.AlertType
import scalafx.scene.control._
import scalafx.scene.input.{KeyCode, KeyEvent, MouseEvent}
import scalafx.scene.layout.{HBox, Priority, VBox}
import scalafx.stage.Modality

class LoadSearchFormDialog(searchEngine: SearchEngine.Value) extends BoundedStage with LazyLogging {

  val dialog = this
  /**
   * Stays null unless a form is loaded, so closing by Cancel or Escape leaves it null.
   */
  var selectedForm: MsiSearchForm = null
  val WS = GUI.app.WS

  this.title = s"Load parameter set"
  this.resizable = true
  this.minWidth = 648
  this.minHeight = 200
  this.initModality(Modality.WINDOW_MODAL)
  this.initOwner(GUI.stage)

  var searchForms: Seq[MsiSearchForm] = null
  // Must run before tableView is built, because tableView's initial items come from
  // _filterTableItems, which reads searchForms; for the same reason ownerBox must also be built
  // before tableView.
  _updateCache()

  val ownerLabel = new Label("Owner :" ) {
    minWidth = 50
  }
  val ownerBox = new NavigableComboBox[ProlineUser] {
    // This placeholder's id is what _filterTableItems checks to show every owner's forms; it is
    // placed first so that selectFirst picks it.
    val allUsersObject = new ProlineUser("allUsersFakeId", None, "All users")
    items = Seq( allUsersObject ) ++  MongoUserCache.getCachedObjectsSortedByLogin().map(_._2)
    // When the scheduling tab has an owner selected, that user is preselected; otherwise the list
    // starts on "All users".
    val taskOwner = DataScheduleSubTab.getSelectedOwner()
    if (taskOwner == null) {
      selectionModel.value.selectFirst()
    } else {
      selectionModel.value.select(taskOwner)
    }
  }

  val tableView = new TableView[MsiSearchForm] {
    hgrow = Priority.Always
    vgrow = Priority.Always
    items = _filterTableItems()
  }

  val nameCol = new TableColumn[MsiSearchForm, String]( "Name" ) {
    cellValueFactory = { x => new ObjectProperty(this, "name", x.value.name.getOrElse("")) }
  }
  val ownerCol = new TableColumn[MsiSearchForm, String]( "Created by" ) {
    cellValueFactory = {x =>
      try {
        val ownerMongoId = x.value.ownerMongoId.getOrElse("")

        // The get throws when the owner id is empty or not in the user cache; the catch below then
        // shows an empty cell.
        new ObjectProperty(this, "userId", MongoUserCache.getCachedObject(ownerMongoId).get.login)
      }
      catch {
        case t: Throwable => {
          logger.debug(s"Unable to find an owner for MsiSearchForm '${x.value.name}' : ", t)
          ObjectProperty("")
        }
      }
    }
  }
  val dateCol = new TableColumn[MsiSearchForm, String]( "Created on" ) {
    cellValueFactory = {  x =>  new ObjectProperty(this, "registTime", x.value.creationDate.get.toString("dd/MM/yy, HH:mm:ss"))  }
  }

  val renameCol = new TableColumn[MsiSearchForm, String]( "Rename" ) {
    val BUTTON_SIDE_SIZE = 16
    // The cell value is the form id, or "" when the form has none; the cell factory turns it into
    // a clickable icon.
    cellValueFactory = { x => new ObjectProperty(this, "id", x.value.getIdAsString().getOrElse("")) }
    cellFactory = { _ =>
      new TableCell[MsiSearchForm, String]() {
        style = "-fx-alignment: CENTER;"
        val imageView = ScalaFxUtils.newImageView(IconResource.EDIT)
        imageView.fitWidth = BUTTON_SIDE_SIZE
        imageView.fitHeight = BUTTON_SIDE_SIZE
        // Table cells are reused for different rows, so the link is rebuilt on every item change,
        // capturing the new id.
        item.onChange { (_, _, searchFormId) =>
          try {
            // An emptied row shows no link.
            graphic = if (searchFormId == null) null else new Hyperlink() {
              graphic = imageView
              onAction = handle {
                _renameSearchForm(searchFormId)
              }
            }
          } catch {
            case e:Exception => {
              logger.warn("TODO: handle this exception (item change for Rename Parameters)")
            }
          }
        }
      }
    }
  }
  val deleteCol = new TableColumn[MsiSearchForm, String]( "Delete" ) {
    val BUTTON_SIDE_SIZE = 16
    cellValueFactory = { x => new ObjectProperty(this, "id", x.value.getIdAsString().getOrElse("")) }
    cellFactory = { _ =>
      new TableCell[MsiSearchForm, String]() {
        style = "-fx-alignment: CENTER;"
        val imageView = ScalaFxUtils.newImageView(IconResource.REMOVE)
        imageView.fitWidth = BUTTON_SIDE_SIZE
        imageView.fitHeight = BUTTON_SIDE_SIZE
        // As in the Rename column, the link is rebuilt per item so the delete acts on the id
        // currently shown.
        item.onChange { (_, _, searchFormId) =>
          try {
            graphic = if (searchFormId == null) null else new Hyperlink() {
              graphic = imageView
              onAction = handle {
                _deleteSearchForm(searchFormId)
              }
            }
          } catch {
            case e:Exception => {
              logger.warn("TODO: handle this exception (item change for Delete Parameters)")
            }
          }
        }
      }
    }
  }

  tableView.columns ++= List(nameCol, ownerCol, dateCol, renameCol, deleteCol)
  // The five percentages add up to 100, so the columns fill the table: at 600 px wide they get
  // 282, 90, 120, 60 and 48 px.
  nameCol.prefWidth <== (tableView.width * 47) / 100
  ownerCol.prefWidth <== (tableView.width * 15) / 100
  dateCol.prefWidth <== (tableView.width * 20) / 100
  renameCol.prefWidth <== (tableView.width * 10) / 100
  deleteCol.prefWidth <== (tableView.width * 8) / 100

  val loadButton = new Button("Load") {
    // Enabled only by the mouse handler below, once a click leaves a row selected.
    disable = true
  }
  val cancelButton = new Button("Cancel")

  val ownerPanel = new HBox {
    spacing = 5
    hgrow = Priority.Always
    children = Seq(ownerLabel, ownerBox)
  }
  ownerBox.prefWidth <== ownerPanel.width

  val buttons = new HBox {
    hgrow = Priority.Always
    alignment = Pos.BaselineCenter
    alignmentInParent = Pos.BottomCenter
    children = Seq(loadButton, ScalaFxUtils.newHSpacer(spacing=15), cancelButton)
  }

  scene = new scalafx.scene.Scene {
    onKeyReleased = (ke: KeyEvent) => {
      if (ke.code == KeyCode.ESCAPE) {
        dialog.close()
      }
    }
  }

  setRootContent(new VBox {
    padding = Insets(10)
    spacing = 10
    children = Seq(ownerPanel, tableView, buttons)
  }, maximizeIfNoPrevious = false)

  ownerBox.onAction = handle {
    tableView.items = _filterTableItems()
  }
  // A double click on a selected row loads it at once; a click that leaves nothing selected
  // disables Load again.
  tableView.onMouseClicked = { me: MouseEvent =>
    if (tableView.selectionModel().selectedItem() == null) {
      loadButton.disable = true
    } else {
      loadButton.disable = false
      if (me.clickCount == 2) {
        _loadForm(tableView.selectionModel().getSelectedItem())
      }
    }
  }
  cancelButton.onAction = handle { dialog.close() }
  loadButton.onAction = handle { _loadForm(tableView.selectionModel().getSelectedItem()) }

  /**
   * The cache returns pairs, and only the forms themselves are kept.
   */
  private def _updateCache(): Unit = searchForms = MsiSearchFormCache.getUpdatedTemplatesForSearchEngine(searchEngine).map(_._2)

  private def _renameSearchForm(id: String): Unit = {
    // The get throws if the id is no longer in the cache.
    val searchForm = MsiSearchFormCache.getCachedObject(id).get
    // The future completes with whether the rename was saved.
    val futureSuccess: Future[Boolean] = GetRenameSearchFormDialog( searchForm )
    // The answer is handled on the FX thread, since it changes the table.
    futureSuccess.map(isSuccess =>
      if (!isSuccess) {
        MsiSearchFormSaver.showSaveFormErrorPopup()
      } else {
        MsiSearchFormCache.clear()
        _updateCache()
        tableView.items = _filterTableItems()
      }
    )(JavaFXExecutionContext.javaFxExecutionContext)
  }
  private def _deleteSearchForm(searchFormId: String): Unit = {
    val confirmed = GetConfirmationDialog(
      "Delete parameters", "Are you sure you want to delete these parameters?\n"+MsiSearchFormCache.getMsiSearchFormAsString(Option(searchFormId))+"\n\nTHIS ACTION CAN'T BE UNDONE\t."
    )
    if (confirmed) {
      // The remove route for this collection and id is appended to the configured server URL and
      // sent as a GET request.
      val url = MSAngelConfigCache.prolineUrl +
        MSAngelRoutes.MongoDataStore.remove(MongoDbCollection.MSI_SEARCH_FORM_COLLECTION.toString(), searchFormId)

      val futureResponse = WS.url(url).get()
      // The callback runs only when the request succeeds; the server's body is shown either way,
      // as information on status 200 and as an error otherwise.
      PlayUtils.runOnFutureSuccess(futureResponse) { resp =>
        val isSuccess = resp.status == 200
        ShowAlert("Delete parameters", resp.body, if (isSuccess) AlertType.Information else AlertType.Error )
        if (isSuccess) {
          MsiSearchFormCache.clear()
          _updateCache()
          tableView.items = _filterTableItems()
        }
      }
    }
  }
  private def _loadForm(sf: MsiSearchForm): Unit = {
    // The selection is read again here rather than using sf; every caller passes the current
    // selection, so both are the same form.
    selectedForm = tableView.selectionModel().getSelectedItem
    if (SearchEngine.MASCOT == searchEngine) {
      MascotParamLoader.load(sf)
    }
    dialog.close()
  }


  private def _filterTableItems(): Seq[MsiSearchForm] = {
    val selectedUserMongoId = ownerBox.selectionModel().getSelectedItem.mongoId
    // Selecting the "All users" placeholder lists every form; any other user lists only that
    // user's forms.
    if (selectedUserMongoId == "allUsersFakeId") {

      /* Sort items by owner name first, and then by form name */
      searchForms.sortBy{sf =>
          // Forms with no owner id, or an owner missing from the cache, sort under "Unknown"; ties
          // on login are broken by form name, with unnamed forms first.
          val ownerOpt = MongoUserCache.getCachedObject(sf.ownerMongoId.getOrElse(""))
          val login = ownerOpt.map(_.login).getOrElse("Unknown")
          (login, sf.name)
      }
    }
    else {
      // Forms without an owner id never match a specific user, so they appear only under "All
      // users".
      searchForms.filter(_.ownerMongoId == Some(selectedUserMongoId)).sortBy(_.name)
    }
  }
}

object LoadSearchFormDialog {
  def apply(searchEngine: SearchEngine.Value): LoadSearchFormDialog = {
    val window = new LoadSearchFormDialog(searchEngine)
    // showAndWait blocks until the window closes, so the returned window already holds the user's
    // choice.
    window.showAndWait()
    window
  }
  /**
   * Lets a caller assign LoadSearchFormDialog(engine) straight to an MsiSearchForm, which is null
   * when no form was loaded.
   */
  implicit def window2searchForm(window: LoadSearchFormDialog): MsiSearchForm = window.selectedForm
}
