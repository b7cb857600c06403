/*
 * A parameter sub-tab with no form behind it: apply shows a reflected label, and every
 * IParamSubTab method returns a fixed value or does nothing.
 */
package fr.quarevio.msangel.gui.component.task.creation

import fr.quarevio.msangel.om.msi.MsiSearchForm
import fr.quarevio.util.scala.CheckResult
import play.api.libs.json.JsObject

import scalafx.Includes._
import scalafx.scene.control.Label
import scalafx.scene.effect.Reflection
import scalafx.scene.layout.StackPane

object OtherSoftSubTab extends IParamSubTab {
  def apply(): StackPane = new StackPane {
    children = new Label {
      text = "Enjoy delevopping here the setup tab for another software !"
      effect = new Reflection
    }
  }
  /**
   * Returns the same result on every call, since there is no input to check.
   */
  override def checkForm(): CheckResult = {
    new CheckResult(None, false)
  }
  override def toParamMap(): JsObject = {
    null
  }
  override def toForm(): MsiSearchForm = {
    null
  }
  override def resetForm(): Unit = {
  }
  override def saveForm(templateOpt: Option[MsiSearchForm]): Unit = {
  }
  override def loadForm(sf: MsiSearchForm): Unit = {
  }
  def resetSearchForm(): Unit = {
  }

}
