/*
 * Lets the user search patients by keyword within one facility and returns the tapped patient to
 * the activity that started it. A submitted query is trimmed and, if not blank, sent to the
 * repository off the main thread. The results replace the RecyclerView's adapter, and a no-result
 * label shows when the list is null or empty. Tapping a row puts the patient under PATIENT in a
 * RESULT_OK result and finishes. The facility ID comes from the launching intent, and the
 * subscription is disposed in onDestroy.
 */
package com.ralbelor.v2.he.findpatient

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralbelor.R
import com.ralbelor.activity.BaseActivity
import com.ralbelor.v2.he.data.repository.PatientRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.Serializable

class SearchPatientActivity : BaseActivity() {

    private var disposable: Disposable? = null
    private val repository = PatientRepository()
    private var facilityId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_he_patient)
        setActionBarTitle(getString(R.string.existing_member))
        facilityId = intent.getIntExtra("ralbelor.FacilityId", -1)

        // Opens the search field at start, so the user can type without an extra tap.
        findViewById<SearchView>(R.id.searchView).onActionViewExpanded();
        findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object :
            SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                search(query)
                // Returning false keeps the SearchView's default submit handling after the search
                // starts.
                return false
            }

            // Typing alone never searches; only submitting does.
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })
        findViewById<RecyclerView>(R.id.rcvPatients).layoutManager = LinearLayoutManager(this)
    }

    override fun getActionBarLayout(): Int {
        return R.layout.actionbar
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    /**
     * A null query, or one that is empty after trimming such as "   ", returns before the progress
     * bar is shown.
     */
    private fun search(query: String?) {
        val keyword = query?.trim()
        if (keyword.isNullOrEmpty()) return

        findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.VISIBLE
        disposable = repository.searchPatients(keyword, facilityId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { patientResponse ->
                    findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.GONE

                    if (patientResponse.isOk) {
                        val patients = patientResponse.patients
                        // An ok response with no patients still sets an adapter over an empty
                        // list, which clears the rows of any earlier search.
                        findViewById<TextView>(R.id.tvNoResult).visibility =
                            if (patients.isNullOrEmpty()) View.VISIBLE else View.GONE

                        findViewById<RecyclerView>(R.id.rcvPatients).adapter =
                            PatientAdapter(if (patients == null) listOf() else patients) { patient ->
                                val intent = Intent()
                                // FindPatientActivity reads the patient back under this same key
                                // in onActivityResult.
                                intent.putExtra(PATIENT, patient as Serializable)
                                setResult(RESULT_OK, intent)
                                finish()
                            }
                    } else {
                        showError(patientResponse.errorMessage)
                    }
                },
                { t ->
                    findViewById<ProgressBar>(R.id.pgbLoading).visibility = View.GONE
                    showError(t.message)
                    t.printStackTrace()
                })
    }

    companion object {
        /**
         * Result key shared with FindPatientActivity for the selected patient.
         */
        const val PATIENT = "patient"
    }
}
