/*
 * Base for a details table whose rows are of type J, filled from a task of type T by subclasses or
 * from a single row via updateTableViewWithLeaf. Subclasses supply the columns. The first column
 * gets a fixed narrow width, and the others share the remaining table width evenly through a
 * binding. A context menu copies selected cells or the whole table to the clipboard as
 * tab-separated text, optionally after a header line, then clears the selection.
 */
package fr.quarevio.msangel.gui.component.task.history

import com.typesafe.scalalogging.LazyLogging
import fr.quarevio.msangel.gui.om.{DetailedMsiSearchStatus, DetailedWorkflowJobStatus}
import fr.quarevio.util.scalafx.ScalaFxUtils
import javafx.scene.control.{SeparatorMenuItem, TableColumn}

import scalafx.scene.control.{ContextMenu, MenuItem, SelectionMode, TableView}
import scalafx.scene.control.MenuItem.sfxMenuItem2jfx
import scalafx.scene.layout.Priority
import scalafx.Includes._
import scalafx.beans.property.ObjectProperty
import scalafx.collections.ObservableBuffer

abstract class AbstractDetailsTable[J, T] extends LazyLogging {
  val detailsTableView = new TableView[J]() {

    val NUMBER_COL_WIDTH = 30

    hgrow = Priority.Always
    vgrow = Priority.Always
    tableMenuButtonVisible = true
    selectionModel().selectionMode = SelectionMode.MULTIPLE
    selectionModel().cellSelectionEnabled = true

    contextMenu = new ContextMenu() {
      items += new MenuItem("Copy selected cell(s)") {
        onAction = handle {
          ScalaFxUtils.copyToClipboard( _getSelectedCellsContentAsTsv() )
          selectionModel().clearSelection()
        }
      }
      items += new MenuItem("Copy selected cell(s) with headers") {
        onAction = handle {
          ScalaFxUtils.copyToClipboard( _getSelectedColsAsTsv() + _getSelectedCellsContentAsTsv() )
          selectionModel().clearSelection()
        }
      }
      items += new SeparatorMenuItem()
      items += new MenuItem("Copy table content") {
        onAction = handle {
          ScalaFxUtils.copyToClipboard( _getTableContentAsTsv() )
          selectionModel().clearSelection()
        }
      }
      items += new MenuItem("Copy table content with headers") {
        onAction = handle {
          ScalaFxUtils.copyToClipboard( _getTableColNamesAsTsv() + _getTableContentAsTsv() )
          selectionModel().clearSelection()
        }
      }
    }

    // customColumns runs inside this initializer while the abstract class is being built, so a
    // subclass body that reads its own vals here would see them still uninitialized.
    columns ++= customColumns

    columns.head.prefWidth = NUMBER_COL_WIDTH

    // For example, 4 visible custom columns on a 630-pixel table give 3 shared columns of (630 -
    // 30) / 3 = 200 pixels each, recomputed whenever the width changes.
    val visibleColCount = customColumns.count(_.visible())-1//-1 because one col (Index) has fixed width
    val colWidth = (width-NUMBER_COL_WIDTH) / visibleColCount
    columns.tail.foreach(
      _.prefWidth <== colWidth
    )
  }

  def customColumns: List[TableColumn[J, _]]

  /** A column whose cells show value(row) */
  protected def newColumn[V](title: String)(value: J => V): TableColumn[J, V] =
    new scalafx.scene.control.TableColumn[J, V](title) { cellValueFactory = { x => ObjectProperty(value(x.value)) } }.delegate

  /** The index column: each row's number */
  protected def newIndexColumn(): TableColumn[J, Int] = newColumn("#")(detailsTableView.items().indexOf(_) + 1)

  def apply(): TableView[J] = detailsTableView

  /**
   * Assigns a fresh empty buffer rather than emptying the current one.
   */
  def clear() = detailsTableView.items = ObservableBuffer[J]()

  def updateTableViewWithTask(task: T): Unit
  def updateTableViewWithLeaf(job: J): Unit = detailsTableView.items = ObservableBuffer(job)

  private def _getSelectedCellsContentAsTsv(): String = {
    val strBuilder = new StringBuilder()
    var oldRowIdx = -1
    // Sorting by row and then column makes cells read row by row: a tab separates cells in one
    // row, a newline starts each new row, and no newline follows the last cell. Selecting (0,2),
    // (1,0) and (0,1) gives "r0c1\tr0c2\nr1c0".
    val posList = detailsTableView.selectionModel().selectedCells.sortBy(pos => (pos.row, pos.column))
    val visibleColumns = detailsTableView.getColumns.filter(_.visible())
    posList.foreach {
      pos =>
        val rowIdx = pos.row
        val colIdx = pos.column
        val cellData = _getFormattedStringForCellData(visibleColumns(colIdx).getCellData(rowIdx))
        if (oldRowIdx == rowIdx) {
            strBuilder.append("\t")
        } else if (oldRowIdx != -1) {
            strBuilder.append("\n")
        }
        strBuilder.append(cellData)
        oldRowIdx = rowIdx
    }
    strBuilder.result()
  }

  private def _getTableContentAsTsv(): String = {
    val strBuilder = new StringBuilder()
    // selectAll replaces the user's selection so that every row shows up in selectedCells. Each
    // menu handler clears the selection afterwards.
    detailsTableView.selectionModel().selectAll()
    // Counts all columns, hidden ones included, unlike the selected-cell copy, which looks only at
    // visible columns.
    val colsCount = detailsTableView.columns.length
    val rowsIdx = detailsTableView.selectionModel().selectedCells.map(_.row).distinct.toSeq

    rowsIdx.foreach(
      rowIdx => {
        // Each row ends with a newline, unlike the selected-cell text.
        for (colIdx <- 0 until colsCount) {
          val column = detailsTableView.getColumns.get(colIdx)
          strBuilder.append(_getFormattedStringForCellData(column.getCellData(rowIdx)))
          strBuilder.append(if (colIdx == colsCount - 1) "\n" else "\t")
        }
      }
    )
    strBuilder.result()
  }

  private def _getTableColNamesAsTsv(): String = {
    _getColNamesAsTsv(detailsTableView.columns)
  }

  private def _getSelectedColsAsTsv(): String = {
    // distinct keeps one entry per column even when several rows are selected in it.
    val selectedColIdx = detailsTableView.selectionModel().selectedCells.map(_.column).distinct.toSeq
    // The selected cells' column indexes count visible columns only.
    val selectedColumns = detailsTableView.columns.filter(_.visible()).zipWithIndex.collect {
      case (col, index) if selectedColIdx.contains(index) => col
    }
    _getColNamesAsTsv(selectedColumns)
  }

  private def _getColNamesAsTsv[T](columns: Seq[TableColumn[T, _]]): String = {
    val strBuilder = new StringBuilder()
    val colNames = columns.map(_.text.value)
    // The last name ends with a newline, so the header line sits directly above the data in the
    // "with headers" copies.
    for (i <- 0 until colNames.length) {
        val colName = colNames(i)
        if (i < colNames.length - 1) {
          strBuilder ++= s"$colName\t"
        } else {
          strBuilder ++= s"$colName\n"
        }
    }

    strBuilder.result()
  }

  /**
   * Options are unwrapped, with None shown as empty text. Status wrappers show only their status,
   * and null becomes empty text.
   */
  private def _getFormattedStringForCellData(cellData: Any): String = cellData match {
    case c: Option[_] => c.getOrElse("").toString()
    case c: DetailedMsiSearchStatus => c.status.toString
    case c: DetailedWorkflowJobStatus => c.status.toString
    case null => ""
    case _ => cellData.toString
  }
}
