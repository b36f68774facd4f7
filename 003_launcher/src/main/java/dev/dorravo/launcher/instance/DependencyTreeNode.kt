package dev.dorravo.launcher.instance

data class DependencyTreeNode(
    val id: String,
    val label: String,
    val relativePath: String? = null,
    val enabled: Boolean = false,
    val missing: Boolean = false,
    val description: String? = null,
    val iconUrl: String? = null,
    val version: String? = null,
) {
    /** Имена, под которыми узел читает окно дерева зависимостей. */
    val name: String get() = label
    val icon: String? get() = iconUrl
    /** Недостающая зависимость: файла в сборке нет. */
    val required: Boolean get() = missing
    /**
     * A node counts as installed only when its file is present and enabled; a missing node is
     * never installed, whatever enabled says.
     */
    val installed: Boolean get() = !missing && enabled
    /** Файл, к которому можно перейти в списке содержимого. */
    val jumpTarget: String? get() = relativePath

    /** Returns a copy with a different icon URL while preserving all other fields. */
    fun withIconUrl(newIconUrl: String?): DependencyTreeNode = copy(iconUrl = newIconUrl)
}
