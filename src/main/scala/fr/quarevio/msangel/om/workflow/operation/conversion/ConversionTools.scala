package fr.quarevio.msangel.om.workflow.operation.conversion

import fr.quarevio.msangel.enums.{ExportFileFormat, InputFileFormat}
import fr.quarevio.msangel.om.FileConversionTool
import fr.quarevio.msangel.om.workflow.PeaklistSoftware
import fr.quarevio.msangel.om.workflow.operation.{ConversionToolConfig, IFileConversionTool}

/** ProFI raw2mzDB: Thermo raw files to mzDB */
object Raw2mzDB extends IFileConversionTool {
  def getConfigTemplate = ConversionToolConfig(FileConversionTool.RAW2MZDB, Some("0.9.10"),
    Seq(InputFileFormat.RAW -> ExportFileFormat.MZDB), None)
}

/** ProFI mzdb-access: mzDB files to MGF peaklists */
object MzdbAccess extends IFileConversionTool {
  val JAR_NAME = "mzdb-access.jar"
  def getConfigTemplate = ConversionToolConfig(FileConversionTool.MZDB_ACCESS, Some("0.7.0"),
    Seq(InputFileFormat.MZDB -> ExportFileFormat.MGF), Some(PeaklistSoftware(None, "mzdb-access", Some("0.7"))))
}

/** Thermo ExtractMSn: Thermo raw files to MGF peaklists */
object ExtractMSn extends IFileConversionTool {
  def getConfigTemplate = ConversionToolConfig(FileConversionTool.EXTRACT_MSN, Some("5.0"),
    Seq(InputFileFormat.RAW -> ExportFileFormat.MGF), Some(PeaklistSoftware(None, "extract_msn", Some("5.0"))))
}

/** ProteoWizard msconvert: Thermo and AB SCIEX raw files to MGF or mzML */
object MsConvert extends IFileConversionTool {
  def getConfigTemplate = ConversionToolConfig(FileConversionTool.MSCONVERT, Some("3.0.9"),
    Seq(InputFileFormat.RAW -> ExportFileFormat.MGF, InputFileFormat.RAW -> ExportFileFormat.MZML,
      InputFileFormat.WIFF -> ExportFileFormat.MGF), Some(PeaklistSoftware(None, "ProteoWizard", Some("3.0"))))
}

/** AB SCIEX MS Data Converter: wiff files to MGF peaklists */
object MsDataConverter extends IFileConversionTool {
  def getConfigTemplate = ConversionToolConfig(FileConversionTool.MS_DATA_CONVERTER, Some("1.3"),
    Seq(InputFileFormat.WIFF -> ExportFileFormat.MGF), Some(PeaklistSoftware(None, "MS Data Converter", Some("1.3"))))
}
