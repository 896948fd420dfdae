/*
 * The two sexes a user can have; UserUtil codes female as 0.
 */
package com.dornenex.ppbase.vo

enum class PPUserGender {
    PPUserGenderFemale,
    PPUserGenderMale
}
