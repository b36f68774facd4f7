/*
 * Provides empty marker objects that the font and drawable accessor properties extend.
 */
package dev.dorravo.resources

internal object ResourceTypes {
  object FontType
  object DrawableType
}
