/*
 * Contract for a search form that validates its own input.
 */
package fr.quarevio.msangel.gui.searchengine

trait ISearchForm {

  def checkForm(): Boolean

}
