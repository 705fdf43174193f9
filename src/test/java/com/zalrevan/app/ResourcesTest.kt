/*
 * Checks the resources against the first commit's generated code: every R.java id names its own
 * resource (public.xml pins them), every layout inflates through its
 * binding class (a missing view or a view of another type throws in bind), and the splash screen's
 * manifest theme is Theme.ZALREVAN.Splash, which resolves the Material attributes it inherits.
 */
package com.zalrevan.app

import android.app.Application
import android.content.ComponentName
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun everyRJavaIdNamesItsOwnResource() {
        // 965 entries; a style field Theme_ZALREVAN_Splash names the resource Theme.ZALREVAN.Splash.
        val wrong = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.filter { it.type == Int::class.javaPrimitiveType }.mapNotNull { field ->
                val id = field.getInt(null)
                val name = "${type.simpleName}/${field.name}"
                val actual = runCatching {
                    app.resources.getResourceTypeName(id) + "/" + app.resources.getResourceEntryName(id).replace('.', '_')
                }.getOrNull()
                name.takeIf { actual != it }
            }
        }
        assertEquals(emptyList<String>(), wrong)
    }

    @Test
    fun everyLayoutInflatesThroughItsBinding() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_ZALREVAN))
        for (binding in BINDINGS) {
            Class.forName("com.zalrevan.app.databinding.$binding")
                .getMethod("inflate", LayoutInflater::class.java)
                .invoke(null, inflater)
        }
    }

    @Test
    fun splashActivityThemeResolvesToTheSplashTheme() {
        val info = app.packageManager.getActivityInfo(
            ComponentName(app, "com.zalrevan.app.ui.splash.SplashActivity"), 0
        )
        assertEquals(R.style.Theme_ZALREVAN_Splash, info.theme)
        val theme = app.resources.newTheme().apply { applyStyle(info.theme, true) }
        val value = TypedValue()
        // colorPrimary comes from the parent Theme.ZALREVAN, windowFullscreen from the splash theme.
        assertTrue(theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true))
        assertEquals(app.getColor(R.color.cinema_purple), value.data)
        assertTrue(theme.resolveAttribute(android.R.attr.windowFullscreen, value, true))
        assertEquals(TypedValue.TYPE_INT_BOOLEAN, value.type)
        assertTrue(value.data != 0)
    }

    private companion object {
        val BINDINGS = listOf(
            "ActivityDetailBinding", "ActivityLoginBinding", "ActivityMainBinding", "ActivityPaymentBinding",
            "ActivityPlansBinding", "ActivityPlayerBinding", "ActivityProfileBinding", "ActivityRegisterBinding",
            "ActivitySearchBinding", "ActivitySplashBinding", "ActivityStreamingHubBinding",
            "FragmentContentHubBinding", "FragmentHomeBinding", "ItemCategoryBinding", "ItemContentBinding",
            "ItemContentGridBinding", "ItemDrawerCategoryBinding", "ItemDrawerGroupBinding", "ItemDrawerHubBinding",
            "ItemEpisodeBinding", "ItemHubCategoryBinding", "ItemHubHeaderBinding", "ItemStreamingHubBinding",
        )
    }
}
