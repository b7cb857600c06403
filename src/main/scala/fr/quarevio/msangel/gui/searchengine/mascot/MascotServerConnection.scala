/*
 * Chooses how to reach a Mascot server by first probing it directly.
 */
package fr.quarevio.msangel.gui.searchengine.mascot

object MascotServerConnection {

  def apply(mascotServerURL: String): IMascotServerConnection = {

    // A probe that fails or answers other than 200 selects the proxied connection.
    if (MascotServerDirectConnection.testConnection(mascotServerURL)) {
      new MascotServerDirectConnection(mascotServerURL)
    } else {
      new MascotServerProxiedConnection(mascotServerURL)
    }

  }
    
}
