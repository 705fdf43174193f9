/*
 * Validates phone numbers with libphonenumber, formats them as E.164 and builds Portuguese country
 * labels for the picker.
 */
package com.zalrevan.app.ui.login

import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

/** libphonenumber-based validation, E.164 formatting and region labels. */
internal object InternationalPhone {
    private val util by lazy { PhoneNumberUtil.getInstance() }

    fun normalize(raw: String, region: String): String? = try {
        val number = util.parse(raw.trim(), region)
        // A number with an extension is rejected even when the rest of it is valid.
        if (!number.hasExtension() && util.isValidNumber(number)) {
            util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
        } else null
    } catch (_: Exception) {
        null
    }

    /**
     * Sorting by label puts the picker in alphabetical order of the Portuguese country names.
     */
    fun regions(): List<String> = util.supportedRegions
        .sortedBy { label(it) }

    /**
     * For example, "US" gives the Portuguese country name followed by "(+1)".
     */
    fun label(region: String): String = "${Locale("", region).getDisplayCountry(Locale("pt", "BR"))} (+${util.getCountryCodeForRegion(region)})"
}
