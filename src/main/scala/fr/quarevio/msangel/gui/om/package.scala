/*
 * Lets a Config give a default string for a path it lacks.
 */
package fr.quarevio.msangel.gui

import com.typesafe.config.Config

package object om {
  implicit class ConfigWrapper(config: Config) {
    def getStringOrElse(path: String, default: String): String = if (config.hasPath(path)) config.getString(path) else default
  }
}
