/*
 * Shows a dialog listing the patients who submitted the given questionnaire, fetched from the API
 * on creation. The list starts with the adapter's loading row. A successful response replaces it
 * with a new adapter that leaves out the current user's own entry. On error, a toast is shown and
 * an empty list leaves only the add-new row. Picking a row forwards the patient, or null for
 * add-new, to the listener and closes the dialog.
 */
package com.ralbelor.v2.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.api.RestClient
import com.ralbelor.api.service.ApiService
import com.ralbelor.app.UserInfo
import com.ralbelor.net.model.Patient
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

class PatientListDialog(
    context: Context,
    private val questionnaireId: Int,
    private val onItemListener: ((Patient?) -> Unit)?
) : Dialog(context) {

    /**
     * Assigned in onCreate before loadData runs, which depends on it.
     */
    private lateinit var apiService: ApiService

    /**
     * Holds the pending request so onStop can cancel it.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_patient_list)
        findViewById<RecyclerView>(R.id.rcvItems).layoutManager = LinearLayoutManager(context)
        val drawableDivider = DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(context, R.drawable.divider_list)!!)
        }
        findViewById<RecyclerView>(R.id.rcvItems).addItemDecoration(drawableDivider)
        // Null items make the adapter show only its loading row until data arrives.
        findViewById<RecyclerView>(R.id.rcvItems).adapter = PatientAdapter(null, null)
        findViewById<ImageView>(R.id.btnClose).setOnClickListener {
            dismiss()
        }
        apiService = RestClient.getInstance().createService(ApiService::class.java)
        loadData()
    }

    override fun onStop() {
        super.onStop()
        // Disposing drops any pending result, so no callback updates the list after the dialog
        // stops.
        disposable?.dispose()
    }

    private fun loadData() {
        val token = UserInfo.getAccessToken()
        // The call runs on the IO scheduler, and its result is delivered on the main thread, where
        // the views are updated.
        disposable = apiService.getSubmittedPatients(
            "YOUR_CLIENT_KEY",
            token,
            questionnaireId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ patientApiResponse ->
                if (patientApiResponse.isOk) {
                    // A successful response without data is treated as an empty list.
                    val patientList = (patientApiResponse.data ?: ArrayList())
                    showData(patientList)
                } else {
                    showError(patientApiResponse.errorMessage)
                }
            }, { throwable ->
                showError(throwable.localizedMessage)
                throwable.printStackTrace()
            })
    }

    private fun showData(patientList: List<Patient>) {
        var patients = ArrayList(patientList)
        if (patients.isNotEmpty()) {
            // Only the first patient whose id equals the current username is removed.
            val currentUserInfo = patients.firstOrNull { it.id == UserInfo.getUsername() }
            if (currentUserInfo != null) {
                patients.remove(currentUserInfo)
            }
        }
        findViewById<RecyclerView>(R.id.rcvItems).adapter = PatientAdapter(patients, {
            onItemListener?.invoke(it)
            dismiss()
        })
    }

    private fun showError(msg: String?) {
        Toast.makeText(context, msg ?: context.getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
        // The empty list replaces the loading row, so the add-new row is still offered.
        showData(ArrayList())
    }
}
