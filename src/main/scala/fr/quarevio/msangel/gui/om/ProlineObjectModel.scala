/*
 * Immutable value types for projects, users, decoy rules and instruments, each rejecting bad
 * fields with require (IllegalArgumentException) at construction and showing its name or login
 * through toString.
 */
package fr.quarevio.msangel.gui.om

/**
 * Only name is validated here, so ids of zero or below are accepted.
 */
case class ProlineProject(id: Long, name: String, ownerUdsId: Long, membersIds: Seq[Long] = Seq()) {
  require(name != null, "name is null")
  override def toString: String = name
}

/**
 * udsIdOpt may be None, while mongoId and login must be non-null.
 */
case class ProlineUser(mongoId: String,udsIdOpt: Option[Long], login: String) {
  require(mongoId != null, "mongoId is null")
  require(login != null, "login is null")
  override def toString: String = login
}

case class ProtMatchDecoyRule(id: Long, name: String, acDecoyTag: String) {
  // Ids must be positive, so an id of 0 fails construction.
  require(id>0, "Invalid id for prot match decoy rule")
  require(name != null, "prot match decoy rule is null")
  require(acDecoyTag != null, "prot match decoy rule: ac decoy tag is null")

  override def toString: String = s"${name}"
}

case class Instrument(id: Long, name: String) {
  require(id > 0, "invalid instrument ID")
  require(name != null, "instrument name is null")
  override def toString: String = name
}

case class InstrumentConfig(id: Long, name: String) {
  require(id > 0, "invalid instrument config ID")
  require(name != null, "instrument config name is null")
  override def toString: String = name
}
