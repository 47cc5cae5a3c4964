package phone

import android.content.Context
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber

/** Phone numbers through libphonenumber: parsing, the region of a number, validity. */
class PhoneNumberHelper private constructor(private val util: PhoneNumberUtil) {
    /** [number] as written; without a "+" country code it is read as a number of [region]. */
    fun parseNumber(number: String, region: String?): PhoneNumber = util.parse(number, region)

    fun regionCodeOf(number: PhoneNumber): String? = util.getRegionCodeForNumber(number)

    fun isValid(number: String): Boolean =
        try {
            util.isValidNumber(util.parse(number, null))
        } catch (e: NumberParseException) {
            false
        }

    companion object {
        fun create(@Suppress("UNUSED_PARAMETER") context: Context) = PhoneNumberHelper(PhoneNumberUtil.getInstance())
    }
}
