package fr.quarevio.msangel.gui.searchengine.mascot

import fr.quarevio.msangel.gui.dal.cache.MSAngelConfigCache

/**
 * Reads the Mascot parameters through the Proline server, which relays to the Mascot server it
 * is set up with.
 */
class MascotServerProxiedConnection(mascotServerURL: String) extends IMascotServerConnection {
  def getMascotParams(): Map[String, Seq[String]] = new MascotServerDirectConnection(MSAngelConfigCache.fakeMascotUrl).getMascotParams()
}
