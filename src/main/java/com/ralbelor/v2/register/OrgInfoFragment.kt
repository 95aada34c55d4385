/*
 * Greets the user with the name and logo of the organization held by RegisterActivity, and asks
 * the activity to move on when Next is tapped.
 */
package com.ralbelor.v2.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralbelor.R
import com.ralbelor.activity.RegisterActivity
import com.ralbelor.fragment.BaseFragment
import com.ralbelor.helper.TrackingHelper
import com.ralbelor.util.ImageUtil
import kotlinx.android.synthetic.main.fragment_org_info.*

class OrgInfoFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_org_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? RegisterActivity)?.org?.run {
            tvThankful.text = getString(R.string.org_welcome_msg, name)
            ImageUtil.loadImage(imgLogo, logo)
        }

        // The flow advances only through the activity, which decides what comes next.
        btnNext.setOnClickListener {
            (activity as? RegisterActivity)?.orgInfoDone()
        }
    }

    override fun onResume() {
        super.onResume()
        TrackingHelper.trackScreen("Accepted Code", OrgInfoFragment::class.java)
    }
}
