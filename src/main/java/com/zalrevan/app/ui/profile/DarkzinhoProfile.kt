/*
 * Puts Darkzinho, the app's mascot, on the profile screen: the mascot art (plans_darkzinho, 40 dp
 * square) is drawn before the account name, and the name becomes a D-pad action that opens the
 * Darkzinho dialog on its referral challenge screen (screen 5, challenge allowed), where the user
 * sees and shares the invites that earn free days.
 */
package com.zalrevan.app.ui.profile

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalrevan.app.R
import com.zalrevan.app.ui.trial.DarkzinhoDialog
import com.zalrevan.app.ui.trial.TrialMilestones
import com.zalrevan.app.util.TvActionFocus

object DarkzinhoProfile {
    private const val MASCOT_DP = 40
    private const val GAP_DP = 12

    fun attach(activity: AppCompatActivity, anchor: TextView) {
        val density = activity.resources.displayMetrics.density
        ContextCompat.getDrawable(activity, R.drawable.plans_darkzinho)?.let { mascot ->
            val size = (MASCOT_DP * density).toInt()
            mascot.setBounds(0, 0, size, size)
            anchor.setCompoundDrawablesRelative(mascot, null, null, null)
            anchor.compoundDrawablePadding = (GAP_DP * density).toInt()
        }
        anchor.isClickable = true
        TvActionFocus.install(anchor)
        anchor.setOnClickListener {
            DarkzinhoDialog(activity, TrialMilestones.screen("challenge"), challengeAllowed = true).show()
        }
    }
}
