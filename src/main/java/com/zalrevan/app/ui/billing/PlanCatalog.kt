/*
 * Sorts customer plans into billing-screen slots and keeps, for each slot, the single plan that
 * fills it. slot rejects invalid, trial and test plans, picks mobile or TV from platform, type or
 * name text, and takes the period from the duration, or from the name when no duration is set. It
 * then checks the connection count. resolve feeds every plan through slot and drops any slot that
 * more than one plan claims.
 */
package com.zalrevan.app.ui.billing

import com.zalrevan.app.data.CustomerPlan
import java.text.Normalizer

/**
 * Maps customer plans to the slots the billing screen offers: TV or mobile,
 * number of connections and billing period.
 */
object PlanCatalog {
    enum class Period(val label: String) { MONTH("Mensal"), HALF_YEAR("Semestral"), YEAR("Anual") }

    data class Slot(val mobile: Boolean, val connections: Int, val period: Period)

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex strips,
     * so "Móvel" becomes "movel" and keyword checks need no accented forms.
     */
    fun normalized(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

    /** True when the text names a mobile device and mentions neither TV nor computer. */
    private fun slotOnlyMobile(n: String): Boolean =
        !n.contains("tv") && !n.contains("computador") &&
            listOf("mobile", "celular", "movel", "smartphone").any(n::contains)

    /** Exposed slot rule: TV at 1/2/4 connections, Mobile (app_only) at exactly 1. */
    fun slot(plan: CustomerPlan): Slot? {
        if (plan.id <= 0 || !plan.price.isFinite() || plan.price <= 0) return null
        val n = normalized(plan.name)
        val cls = normalized(plan.platform ?: plan.type.orEmpty())
        if (cls.contains("trial") || n.contains("teste")) return null
        // Either the platform or the name may mark the plan as mobile-only.
        val appOnly = slotOnlyMobile(cls) || slotOnlyMobile(n)
        /**
         * durationDays wins when positive; otherwise hours are truncated to whole days, e.g. 720
         * hours gives 30 (MONTH), and 0 gives 0, falling back to the name.
         */
        val days = plan.durationDays.takeIf { it > 0 } ?: (plan.durationHours / 24)
        val period = when (days) {
            in 28..31 -> Period.MONTH
            in 180..186 -> Period.HALF_YEAR
            in 360..366 -> Period.YEAR
            // A known but unmatched duration yields no slot; only a missing one falls back to the name.
            else -> {
                if (days > 0) return null
                when {
                    n.contains("semestr") -> Period.HALF_YEAR
                    n.contains("anual") -> Period.YEAR
                    n.contains("mensal") -> Period.MONTH
                    else -> return null
                }
            }
        }
        /**
         * Mobile slots allow exactly one connection; TV slots allow only 1, 2 or 4, so a
         * 3-connection TV plan gets no slot.
         */
        if (appOnly && plan.maxConnections != 1) return null
        if (!appOnly && plan.maxConnections !in listOf(1, 2, 4)) return null
        return Slot(appOnly, plan.maxConnections, period)
    }

    /**
     * distinctBy keeps the first plan per id; a slot claimed by two or more different plans is
     * dropped entirely rather than choosing between them.
     */
    fun resolve(plans: List<CustomerPlan>): Map<Slot, CustomerPlan> =
        plans.distinctBy { it.id }
            .mapNotNull { plan -> slot(plan)?.let { it to plan } }
            .groupBy({ it.first }, { it.second })
            .mapNotNull { (slot, candidates) ->
                candidates.singleOrNull()?.let { slot to it }
            }
            .toMap()

    /**
     * Builds on resolve, so ambiguous slots are already gone, then keeps only slots whose mobile
     * flag is false.
     */
    fun resolveTvAndMobile(plans: List<CustomerPlan>): Map<Slot, CustomerPlan> =
        resolve(plans).filterKeys { !it.mobile }
}
