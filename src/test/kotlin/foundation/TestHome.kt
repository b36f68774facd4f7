package dev.dorravo.launcher.foundation

import java.nio.file.Files
import java.nio.file.Path

/** Каждый тестовый класс работает в своём временном домашнем каталоге, а не в настоящем. */
object TestHome {
    /**
     * Lazy, so user.home is changed only on the first read; later reads reuse the same folder.
     */
    val dir: Path by lazy {
        Files.createTempDirectory("hf-test-home").also { System.setProperty("user.home", it.toString()) }
    }
}
