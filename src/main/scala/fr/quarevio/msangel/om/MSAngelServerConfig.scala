/*
 * Holds the server configuration exchanged as JSON, and the keys of the mount points answer. The
 * case class fields are mutable Options, all None by default. The macro format therefore leaves
 * unset fields out when writing and accepts their absence when reading.
 */
package fr.quarevio.msangel.om

import play.api.libs.json.{Format, Json}

/**
 * The server's configuration: conversion tool paths, Mascot URL and mount point labels.
 */
case class MSAngelServerConfig(
  var msconvertPath: Option[String] = None,
  var msDataConverterPath: Option[String] = None,
  var extractmsnPath: Option[String] = None,
  var raw2mzdbPath: Option[String] = None,
  var mzdbaccessPath: Option[String] = None,
  var mzdbaccessJavaArgs: Option[Array[String]] = None,
  var mascotUrl: Option[String] = None,
  var rawFilesMountPoint: Option[String] = None,
  var mzdbFilesMountPoint: Option[String] = None,
  var mascotMountPoint: Option[String] = None,
  var omssaMountPoint: Option[String] = None
)

object MSAngelServerConfig {
  /**
   * Field names are the JSON keys, so renaming a field changes what is sent to and read from the
   * server.
   */
  implicit val format: Format[MSAngelServerConfig] = Json.format[MSAngelServerConfig]
}

/** Keys of the server's mount points answer */
object MountPointsMapKeys {
  val RAW_FILES = "raw_files"
  val PUTATIVE_RAW_FILES = "putative_raw_files"
  val MZDB_FILES = "mzdb_files"
  val PUTATIVE_MZDB_FILES = "putative_mzdb_files"
  val MASCOT = "mascot"
  val PUTATIVE_MASCOT = "putative_mascot"
  val OMSSA = "omssa"
  val PUTATIVE_OMSSA = "putative_omssa"
  val ALL = "All"
}
