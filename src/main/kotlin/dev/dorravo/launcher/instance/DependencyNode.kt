package dev.dorravo.launcher.instance

/** Узел дерева зависимостей под именем, которым его зовёт окно дерева. */
typealias DependencyNode = DependencyTreeNode
