/*
 * Fills a member card screen from the logged-in user's patient JSON, parsed once in onCreate and
 * read field by field into TextViews. A field is written only when its key is present and not JSON
 * null, so absent fields keep the layout's own text. The name and member id also feed one of two
 * hidden dental card sections, chosen by the dental plan value.
 */
package com.ralbelor.activity

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralbelor.R
import com.ralbelor.app.UserInfo
import com.ralbelor.helper.TrackingHelper
import org.json.JSONObject

class MemberActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member)

        val user = UserInfo.getUserLoggedIn()
        val patientFields = user?.patientFields
        // With no user or an empty patient string nothing is parsed and every view keeps its
        // layout default.
        if (!patientFields.isNullOrEmpty()) {
            val patientJSON = JSONObject(patientFields)
            var memberName = ""
            // isNull is true for a missing key as well as a JSON null, so it guards both cases
            // before getString.
            if (!patientJSON.isNull("FIRST_NAME")) {
                memberName += patientJSON.getString("FIRST_NAME")
            }

            if (!patientJSON.isNull("LAST_NAME")) {
                memberName += " " + patientJSON.getString("LAST_NAME")
            }
            // Trimming covers a missing first name: LAST_NAME "Lee" alone builds " Lee", shown as
            // "Lee"; the untrimmed string is reused on the dental cards.
            findViewById<TextView>(R.id.tvName).text = memberName.trim()

            // mbr stays empty when id is absent, and the dental cards then show that empty value.
            var mbr = ""
            if (!patientJSON.isNull("id")) {
                mbr = patientJSON.getString("id")
                findViewById<TextView>(R.id.tvMemberID).text = mbr
            }

            if (!patientJSON.isNull("Orig_Eff_Dt")) {
                findViewById<TextView>(R.id.tvEffectiveDate).text =
                    patientJSON.getString("Orig_Eff_Dt")
            }

            // Doctor name, phone and address share one view: name and phone are separated by six
            // spaces, the address goes on a new line, and trim drops the leading gap when the name
            // is missing.
            var physicianName = ""
            if (!patientJSON.isNull("PCP")) {
                physicianName = patientJSON.getString("PCP")
            }

            if (!patientJSON.isNull("PCP_Phone")) {
                physicianName += "      " + patientJSON.getString("PCP_Phone")
            }

            if (!patientJSON.isNull("PCP_ADDRS")) {
                physicianName += "\n" + patientJSON.getString("PCP_ADDRS")
            }

            findViewById<TextView>(R.id.tvPhysicianName).text = physicianName.trim()

            if (!patientJSON.isNull("REGION_DESC")) {
                findViewById<TextView>(R.id.tvCMG).text =
                    patientJSON.getString("REGION_DESC")
            }

            var ptp = ""
            if (!patientJSON.isNull("PTP")) {
                ptp = patientJSON.getString("PTP")
            }

            if (!patientJSON.isNull("PTP_Phone")) {
                ptp += "      " + patientJSON.getString("PTP_Phone")
            }
            findViewById<TextView>(R.id.tvPTP).text = ptp.trim()

            if (!patientJSON.isNull("RxBIN")) {
                findViewById<TextView>(R.id.tvRxBIN).text = patientJSON.getString("RxBIN")
            }

            if (!patientJSON.isNull("RxPCN")) {
                findViewById<TextView>(R.id.tvRxPCN).text = patientJSON.getString("RxPCN")
            }

            if (!patientJSON.isNull("RxGRP")) {
                findViewById<TextView>(R.id.tvRxGRP).text = patientJSON.getString("RxGRP")
            }

            // The same id value fills both the member id and the pharmacy id view.
            if (!patientJSON.isNull("id")) {
                findViewById<TextView>(R.id.tvRxID).text = patientJSON.getString("id")
            }

            if (!patientJSON.isNull("Group_PBP")) {
                findViewById<TextView>(R.id.tvPlan).text = patientJSON.getString("Group_PBP")
            }

            if (!patientJSON.isNull("PBP")) {
                val pbp: String = patientJSON.getString("PBP")
                // Matching is case-insensitive on the last three characters, so a PBP of
                // "H1234-020" hides the whole PTP block.
                if (pbp.endsWith("020", true) || pbp.endsWith("032", true)) {
                    findViewById<LinearLayout>(R.id.vwPTP).visibility = View.GONE
                }
            }

            // optString returns an empty string for a missing key, which matches neither branch
            // and leaves both dental sections hidden.
            val dentalPlan = patientJSON.optString("DENTAL_PLAN")
            // Either of two spellings, compared ignoring case, selects the first dental card.
            if ("western dental".equals(dentalPlan, true) || "western".equals(dentalPlan, true)) {
                findViewById<View>(R.id.wdCard).visibility = View.VISIBLE
                findViewById<TextView>(R.id.wdMemberName).text = memberName
                findViewById<TextView>(R.id.wdMBR).text = getString(R.string.mbr_format, mbr)
                if (!patientJSON.isNull("ELIG_DATE")) {
                    findViewById<TextView>(R.id.wdEffDate).text =
                        patientJSON.getString("ELIG_DATE")
                }
                if (!patientJSON.isNull("DENTISTS")) {
                    findViewById<TextView>(R.id.wdDentists).text =
                        patientJSON.getString("DENTISTS")
                }
            } else if ("liberty".equals(dentalPlan, true)) {
                // The other plan value shows two card views at once and fills them with the same
                // name and id as the main card.
                findViewById<View>(R.id.libCard1).visibility = View.VISIBLE
                findViewById<View>(R.id.libCard2).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvLibMemberName).text = memberName
                findViewById<TextView>(R.id.tvLibMemberId).text = mbr
                if (!patientJSON.isNull("ELIG_DATE")) {
                    findViewById<TextView>(R.id.tvLibEffDate).text =
                        patientJSON.getString("ELIG_DATE")
                }
                // The plan label here is a fixed string, not read from the JSON.
                findViewById<TextView>(R.id.tvLibDentalPlan).text = "Brand New Day"
                if (!patientJSON.isNull("DENTISTS")) {
                    findViewById<TextView>(R.id.tvLibProvider).text =
                        patientJSON.getString("DENTISTS")
                }

                if (!patientJSON.isNull("DENTIST_PHONE")) {
                    findViewById<TextView>(R.id.tvLibPhone).text =
                        patientJSON.getString("DENTIST_PHONE")
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tracking runs on every resume, so returning to this screen counts as a new view.
        TrackingHelper.trackScreen("Member ID Card", MemberActivity::class.java)
    }

    override fun getActionBarLayout(): Int = R.layout.actionbar_questionnaire

    override fun initActionBar() {
        super.initActionBar()
        setActionBarTitle("Member Card")
    }
}
