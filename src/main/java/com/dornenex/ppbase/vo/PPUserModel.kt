/*
 * Holds one user's identity, profile and body figures. Builder fills the fields a scale needs, and
 * the history parser creates bare instances that carry only a member id.
 */
package com.dornenex.ppbase.vo

/** A scale user: identity, body data and recent weights (kg, times in ms). */
class PPUserModel {
    var userID: String? = null
    var memberID: String? = null
    var userName: String = ""
    var PIndex: Int = 0
    var age: Int = 0
    /**
     * Defaults to male, which UserUtil.getEnumSex codes as 1.
     */
    var sex: PPUserGender = PPUserGender.PPUserGenderMale
    var userHeight: Int = 0
    var isAthleteMode: Boolean = false
    var weightKg: Double = 0.0
    var targetWeight: Double = 0.0
    var ideaWeight: Double = 0.0
    var userWeightArray: DoubleArray? = null
    var userWeightTimeArray: LongArray? = null
    var bmi: Double = 0.0
    var bodyfat: Double = 0.0
    var heartRate: Int = 0
    var muscleRate: Double = 0.0
    var muscle: Double = 0.0
    var bone: Double = 0.0
    var boneRate: Double = 0.0
    var waterRate: Double = 0.0

    class Builder {
        /**
         * Each setter writes into this one instance and build returns it, so two build calls give
         * the same object, and setter calls made after build still change it.
         */
        private val model = PPUserModel()

        fun setUserID(userID: String?) = apply { model.userID = userID }
        fun setMemberId(memberID: String?) = apply { model.memberID = memberID }
        fun setAge(age: Int) = apply { model.age = age }
        fun setSex(sex: PPUserGender) = apply { model.sex = sex }
        fun setHeight(height: Int) = apply { model.userHeight = height }
        fun setAthleteMode(athleteMode: Boolean) = apply { model.isAthleteMode = athleteMode }
        fun setWeightKg(weightKg: Double) = apply { model.weightKg = weightKg }
        fun build() = model
    }
}
