/*
 * Exposes load, which takes an MSI search form, and reset for OMSSA parameters, with a short alias
 * to OmssaParamSubTab.
 */
package fr.quarevio.msangel.gui.component.task.creation

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.om.msi.MsiSearchForm

object OmssaParamLoader extends LazyLogging {
  
  private val OPST = OmssaParamSubTab
  
  def load(searchForm: MsiSearchForm) {
    //TODO: implements
  }
  
  def reset() {
    //TODO: implements
  }
  

}
