/*
 * Checks every AppLocale against AppStrings by reflection. Each public no-argument getter must
 * return non-null and, for strings, non-blank text; two formatting functions are also spot-checked
 * for each locale.
 */
package ui

import dev.dorravo.launcher.ui.i18n.AppLocale
import dev.dorravo.launcher.ui.i18n.AppStrings
import dev.dorravo.launcher.ui.i18n.stringsFor
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

class AppStringsTest {
    @Test
    fun everyLocaleResolvesEveryString() {
        // Object's getClass also matches this filter; it is non-null and not a String, so it
        // passes. The count above 400 catches a filter that matches almost nothing.
        val getters = AppStrings::class.java.methods.filter { it.parameterCount == 0 && it.name.startsWith("get") }
        assertTrue(getters.size > 400, "AppStrings has ${getters.size} members")
        for (locale in AppLocale.entries) {
            val strings = stringsFor(locale)
            for (getter in getters) {
                val value = getter.invoke(strings) ?: fail("${locale.tag}: ${getter.name} is null")
                if (value is String) assertTrue(value.isNotBlank(), "${locale.tag}: ${getter.name} is blank")
            }
            assertTrue(strings.crashLogsSent(7).contains("7"))
            assertNotNull(strings.launcherUpdateRecommendedBody("3.8.0", "3.7.0"))
        }
        // Russian is the default locale and really is Russian.
        assertTrue(stringsFor(AppLocale.fromTag("ru")).navSettings != stringsFor(AppLocale.EN).navSettings)
    }
}
