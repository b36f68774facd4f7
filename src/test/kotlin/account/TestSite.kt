package account

import dev.dorravo.launcher.LauncherPaths
import dev.dorravo.launcher.config.LauncherConfig
import dev.dorravo.launcher.config.StorageConfig
import java.nio.file.Files
import java.nio.file.Path

/** The site stand-in (stubs/routes_account.py) and a private data dir for each test class. */
object TestSite {
    /** The config's default websiteUrl, served by the stand-in. */
    val url: String = LauncherConfig().websiteUrl

    fun freshDataDir(): Path {
        val dir = Files.createTempDirectory("account-test")
        // user.home is redirected too, so anything written under home lands in the temp dir. The
        // setting is JVM-wide and stays for the tests that follow.
        System.setProperty("user.home", dir.toString())
        LauncherPaths.setStorageConfig(StorageConfig(launcherDataDir = dir.resolve("data").toString()))
        return dir
    }

    /**
     * "T" plus up to nine digits of nanoTime. For example, 12345678901234 gives "T678901234".
     */
    fun newName(): String = "T" + (System.nanoTime() % 1_000_000_000L).toString()

    /** 8-bit RGBA PNG of the given size (one colour). */
    fun png(width: Int, height: Int): ByteArray {
        val image = java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        // The literal is a Long with its high bit set beyond Int, so toInt() is needed to pass it
        // as an ARGB Int.
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, 0xFF336699.toInt())
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }
}
