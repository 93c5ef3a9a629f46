package xyz.jaltadex.client

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user does, through the Compose semantics tree. */
class Ui {
    init {
        // Robolectric drops queued messages between tests: let Compose's dispatcher ask again.
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(main, false)
        }
    }

    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun root(view: View): ViewRootForTest? =
        view as? ViewRootForTest ?: (view as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { root(getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return root(controller.get().window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true)
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } +
        config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    fun texts() = nodes().map { it.text() }

    private fun <T : Function<Boolean>> node(text: String, action: SemanticsPropertyKey<AccessibilityAction<T>>) =
        nodes().first { action in it.config && text in it.text() }.config[action].action!!

    fun type(label: String, value: String) = node(label, SemanticsActions.SetText)(AnnotatedString(value))

    fun click(text: String) = node(text, SemanticsActions.OnClick)()

    fun await(text: String) {
        repeat(300) {
            if (texts().any { text in it }) return
            Thread.sleep(50)
        }
        fail("no \"$text\" in ${texts()}")
    }
}
