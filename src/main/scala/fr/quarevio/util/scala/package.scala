/*
 * Orders Joda DateTime values by epoch milliseconds, earliest first, wherever this is imported.
 */
package fr.quarevio.util

import org.joda.time.DateTime

package object scala {
  implicit val dateTimeOrdering: Ordering[DateTime] = Ordering.by((d: DateTime) => d.getMillis)
}
