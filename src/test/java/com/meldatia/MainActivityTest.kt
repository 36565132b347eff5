/*
 * Drives MainActivity against the test backend and compares the text of every TextView in
 * view-tree order, Buttons included, since Button extends TextView.
 */
package com.meldatia

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val backend = TestBackend()

    private fun texts(view: View?): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun startsShowsTheUpdateAndPluginsAndInstallsOne() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<View>(android.R.id.content)
        val shown = { texts(screen).map { it.text.toString() } }
        // Rows appear only after the startup job finishes, so the test waits for five texts: the
        // status line plus two rows of label and button.
        waitUntil { shown().size == 5 }
        assertEquals(listOf("发现新版本 1.0.2", "你好 1.0.0 未安装", "安装", "时钟 2.1.0 未安装", "安装"), shown())

        // Index 2 is the first plugin's install button.
        texts(screen)[2].performClick()
        waitUntil { shown().size == 7 }
        assertEquals(listOf("你好 安装完成", "你好 1.0.0 已安装 1.0.0", "更新", "打开", "卸载", "时钟 2.1.0 未安装", "安装"), shown())
    }
}
