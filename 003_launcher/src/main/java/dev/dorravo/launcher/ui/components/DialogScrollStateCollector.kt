package dev.dorravo.launcher.ui.components

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Recibe (maximo, valor actual) del scroll y actualiza si se puede desplazar y si se llego al final. */
internal class DialogScrollStateCollector(
    private val canScrollState: MutableState<Boolean>,
    private val atBottomState: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (maxValue, currentValue) = value
        // With maxValue 0, it cannot scroll and counts as at the bottom (0 >= 0).
        canScrollState.value = maxValue > 0
        atBottomState.value = currentValue >= maxValue
    }
}
