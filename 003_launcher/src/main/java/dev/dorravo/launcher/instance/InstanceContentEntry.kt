/*
 * Holds one content file of an instance, with optional Modrinth and Fabric metadata; label prefers
 * the Modrinth title, then the Fabric mod name, then the file name with its disabled suffix and
 * last extension removed, so a bare sodium.jar shows as sodium.
 */
package dev.dorravo.launcher.instance

data class InstanceContentEntry(
  val name: String,
  val category: ContentType2,
  val sizeBytes: Long,
  val relativePath: String,
  val filePath: String,
  val enabled: Boolean,
  val modrinth: ModrinthEntryMeta?,
  val fabricModId: String?,
  val fabricModName: String?,
  val dependencies: List<ModDependencyLink>,
  val updateAvailable: Boolean,
  val indexRelativePath: String?,
  val description: String?,
  val version: String?,
) {
  /**
   * Builds an entry for a file with no metadata: Modrinth and Fabric fields, index path,
   * description and version are null, dependencies are empty and no update is flagged.
   */
  constructor(
    name: String,
    category: ContentType2,
    sizeBytes: Long,
    relativePath: String,
    filePath: String,
    enabled: Boolean,
  ) : this(name, category, sizeBytes, relativePath, filePath, enabled, null, null, null, emptyList(), false, null, null, null)

  /** Ключ записи для операций над файлом — путь относительно сборки. */
  val contentId: String get() = relativePath

  /** Имя для показа: название проекта Modrinth, мода или файла. */
  val label: String
    get() = modrinth?.title ?: fabricModName ?: DisabledFiles.stripDisabledSuffix(name).substringBeforeLast('.')
}
