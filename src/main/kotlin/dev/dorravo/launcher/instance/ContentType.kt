package dev.dorravo.launcher.instance

/** Вид содержимого сборки; порядок задаёт порядок разделов в списке. */
enum class ContentType {
    MODS,
    SHADERS,
    RESOURCEPACKS,
    DATAPACKS,
    OTHER,
}

/** Тот же вид содержимого под именами, которыми его зовут сканер и экраны. */
typealias ContentType2 = ContentType
typealias ContentCategory = ContentType
