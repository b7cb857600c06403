/*
 * Holds one configuration template per supported conversion tool, built from five tool objects,
 * and answers lookups by tool, by input/output format pair, or by checking a conversion's saved
 * tool version. compareVersion treats the template found by getByName as the latest version of
 * that tool.
 */
package fr.quarevio.msangel.gui.dal.cache

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.om.workflow.operation.conversion._
import fr.quarevio.msangel.om.workflow.operation.{ConversionToolConfig, FileConversion, IFileConversionTool}
import fr.quarevio.util.scala.CheckResult
import fr.quarevio.util.scalafx.ShowAlert

import scala.collection.Seq


object ConversionToolConfigCache extends LazyLogging {

  /**
   * Built once at object initialisation, and every method reads this same sequence.
   */
  private val _cache: Seq[ConversionToolConfig] = Seq[IFileConversionTool](
    Raw2mzDB,
    MzdbAccess,
    ExtractMSn,
    MsConvert,
    MsDataConverter
  ).map(_.getConfigTemplate)

  def get: Seq[ConversionToolConfig] = {
    _cache
  }

  def getByFormats(inputFileFormat: InputFileFormat.InputFormat, outputFileFormat: ExportFileFormat.ExportFormat): Seq[ConversionToolConfig] = {
    // The two arguments are auto-tupled into a pair, so a config matches only if its mappings
    // contain exactly this (input, output) pair.
    _cache.filter(_.getFormatMappings.toSeq.contains(inputFileFormat, outputFileFormat))
  }

  def getByName(name: IFileConversionTool.EnumVal): Option[ConversionToolConfig] = {
    _cache.find( config => config.tool == name)
  }

  def compareVersion(conversion: FileConversion, showAlert: Boolean = true): CheckResult = {
    val config = conversion.config
    val toolName = config.tool
    val versionOptInClone = config.toolVersion
    // None when no template exists for the tool or the template carries no version.
    val latestVersionOpt = this.getByName(toolName).flatMap(_.toolVersion)

    val result:CheckResult = new CheckResult(Some(1))
    // This compares Options, so two None values count as equal and add no error. Some("1") against
    // None, or two differing versions, add an error.
    if(versionOptInClone != latestVersionOpt) {
      val inputFormat = conversion.inputFileFormat
      val outputFormat = conversion.outputFileFormat
      val errorMsg = s"\nThe options for the file conversion from $inputFormat to $outputFormat fit "+ toolName +" in version " +
        versionOptInClone.getOrElse("<unknown>") + ", which is not the latest (" +
        latestVersionOpt.getOrElse("<unknown>") + ").\n\n"
      result.addError(errorMsg)

      if(showAlert) {
        ShowAlert.warning(s"$inputFormat -> $outputFormat conversion not using latest version",
          "WARNING:" + errorMsg +
            "You are STRONGLY RECOMMENED to delete this conversion from the workflow (" +
            "click on the icon figuring a trash), then design it again to assess the new conversion options.\n" +
            "Click 'Options...' near conversion tool choice to open its configuration window.\n\n" +
            "Neglecting this warning may lead to file conversion errors."
        )
      }
    }
    result
  }
}
