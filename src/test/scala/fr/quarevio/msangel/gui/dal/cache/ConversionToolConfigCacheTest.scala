/*
 * Checks two lookups of the conversion tool cache: the tools offered for an input and output
 * format pair, in the order shown, or an empty list for a pair no tool handles, and
 * compareVersion, which passes a conversion on the latest tool version and fails one on an older
 * version with a message naming both versions.
 */
package fr.quarevio.msangel.gui.dal.cache

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.om.FileConversionTool
import fr.quarevio.msangel.om.workflow.operation.FileConversion
import org.junit.Assert._
import org.junit.Test

class ConversionToolConfigCacheTest {

  @Test def getByFormatsGivesTheToolsOfAnInputOutputPair(): Unit = {
    assertEquals(Seq(FileConversionTool.EXTRACT_MSN, FileConversionTool.MSCONVERT),
      ConversionToolConfigCache.getByFormats(InputFileFormat.RAW, ExportFileFormat.MGF).map(_.tool))
    assertEquals(Seq(), ConversionToolConfigCache.getByFormats(InputFileFormat.MZDB, ExportFileFormat.MZML))
  }

  @Test def compareVersionFlagsAConversionNotOnTheLatestVersion(): Unit = {
    val latest = ConversionToolConfigCache.getByName(FileConversionTool.MSCONVERT).get
    // The latest configuration is copied with only its version replaced, so the version is the one
    // thing compareVersion can find different.
    def conversion(version: Option[String]) = FileConversion(latest.copy(toolVersion = version), InputFileFormat.RAW, ExportFileFormat.MGF)

    assertTrue(ConversionToolConfigCache.compareVersion(conversion(latest.toolVersion), showAlert = false).success)
    val older = ConversionToolConfigCache.compareVersion(conversion(Some("2.0")), showAlert = false)
    assertTrue(older.isFailure)
    assertTrue(older.getErrorString(), older.getErrorString().contains("version 2.0, which is not the latest (3.0.9)"))
  }
}
