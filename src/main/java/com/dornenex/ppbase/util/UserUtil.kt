package com.dornenex.ppbase.util

import com.dornenex.ppbase.vo.PPUserGender

/** Sex as the scales code it: 0 = female, 1 = male. */
object UserUtil {
    @JvmStatic
    fun getEnumSex(sex: PPUserGender?): Int = if (sex == PPUserGender.PPUserGenderFemale) 0 else 1

    @JvmStatic
    fun getEnumSexType(sex: Int): PPUserGender =
        if (sex == 0) PPUserGender.PPUserGenderFemale else PPUserGender.PPUserGenderMale
}
