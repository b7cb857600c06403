package fr.quarevio.util

object StringUtils {
  /** True for null or "" */
  def isEmpty(s: String): Boolean = s == null || s.isEmpty
}
