/*
 * Groups a referral code with the link and text used to share it.
 */
package com.zalrevan.app.data

data class CustomerReferralShare(
    val code: String,
    val shareUrl: String,
    val shareText: String
)
