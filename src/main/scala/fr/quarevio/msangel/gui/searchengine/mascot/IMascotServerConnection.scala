/*
 * Source of Mascot server parameters, keyed by parameter name.
 */
package fr.quarevio.msangel.gui.searchengine.mascot

trait IMascotServerConnection {
  def getMascotParams(): Map[String, Seq[String]]
}
