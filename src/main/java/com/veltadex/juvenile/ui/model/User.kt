/*
 * Builds a User with non-null fields from a UserProfile, turning the gender string into an enum
 * whose entries carry a string resource label; missing numbers become 0.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.R
import com.veltadex.juvenile.model.UserProfile

data class User(
    val id: String,
    val nickname: String,
    val gender: Gender,
    val avatar: String,
    val followCount: Int,
    var collectCount: Int,
    val likeCount: Int,
    val point: Int
) {

    enum class Gender(val labelRes: Int) {
        Unknown(R.string.gender_unknown),
        Male(R.string.gender_male),
        Female(R.string.gender_female);

        companion object {
            /**
             * Capitalizes the first letter before matching, so "male" maps to Male, while "FEMALE"
             * stays unmatched; null, or any value for which valueOf throws, yields Unknown.
             */
            fun fromValue(value: String?): Gender {
                if (value == null) {
                    return Unknown
                }
                return try {
                    Gender.valueOf(value.capitalize())
                } catch (e: Exception) {
                    Unknown
                }
            }
        }
    }

    companion object {

        /**
         * supportCount feeds likeCount, and score feeds point.
         */
        fun fromUser(user: UserProfile): User {
            return User(
                user.uid ?: "",
                user.nickname ?: "",
                Gender.fromValue(user.gender),
                user.avatar?.large ?: "",
                user.followCount ?: 0,
                user.collectCount ?: 0,
                user.supportCount ?: 0,
                user.score ?: 0
            )
        }
    }

}
