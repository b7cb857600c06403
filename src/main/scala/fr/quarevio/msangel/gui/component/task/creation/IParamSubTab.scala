package fr.quarevio.msangel.gui.component.task.creation

import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.util.scala.CheckResult
import play.api.libs.json.JsObject

/**
 * The parameter form of one search engine.
 */
trait IParamSubTab {
  def checkForm(): CheckResult
  /** The chosen value of each parameter, by name */
  def toParamMap(): JsObject
  def toForm(): MsiSearchForm
  def resetForm(): Unit
  /** Saves the form over templateOpt's set, or as a new set when None */
  def saveForm(templateOpt: Option[MsiSearchForm]): Unit
  def loadForm(sf: MsiSearchForm): Unit
}
