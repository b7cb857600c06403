/*
 * Lets a config window stand in wherever its operation is expected, by converting it to its
 * newOperation.
 */
package fr.quarevio.msangel.gui.component.task

import fr.quarevio.msangel.om.workflow.operation.IWorkflowOperation

package object workflow {
  
  implicit def window2operation[T <: IWorkflowOperation](window: IOperationConfigWindow[T]): T = {
    window.newOperation
  }
  
}
