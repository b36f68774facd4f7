package dev.dorravo.launcher.instance

/** Имена, под которыми экраны сборки зовут классы содержимого. */
typealias ContentSummary = InstanceContentSummary
typealias ContentEntry = InstanceContentEntry

/** Узел дерева зависимостей под именем, которым его зовёт окно дерева. */
typealias DependencyNode = DependencyTreeNode
