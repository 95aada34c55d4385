/*
 * Declares Retrofit endpoints for listing patients and posting treatment dispensations, each
 * offered as an RxJava Single and as a Call for synchronous execution.
 */
package com.ralbelor.api.service

import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.he.Patient
import com.ralbelor.api.models.he.request.DispenseTreatmentRequest
import io.reactivex.rxjava3.core.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface HEService {

    /**
     * Every query defaults to null and null queries are dropped, so a bare call asks for the list
     * with no filters.
     */
    @GET("patients/he_list")
    fun getPatientList(
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null,
        @Query("last_updated_at") lastUpdatedAt: String? = null,
        @Query("patient_id") patientId: String? = null,
        @Query("keyword") keyword: String? = null,
        @Query("facility_id") facilityId: Int? = null
    ): Single<ApiResponse<List<Patient>>>

    /**
     * The request is serialized as the body by the client's converter, and the response data is a
     * list of integers.
     */
    @POST("patients/he_dispense_treatments")
    fun dispenseTreatments(@Body requestBody: DispenseTreatmentRequest) : Single<ApiResponse<List<Int>>>


    /**
     * Call form of getPatientList with no facilityId, and its first three queries have no
     * defaults.
     */
    @GET("patients/he_list")
    fun getPatientListSync(
        @Query("page") page: Int?,
        @Query("limit") limit: Int?,
        @Query("last_updated_at") lastUpdatedAt: String?,
        @Query("patient_id") patientId: String? = null,
        @Query("keyword") keyword: String? = null
    ): Call<ApiResponse<List<Patient>>>

    @POST("patients/he_dispense_treatments")
    fun dispenseTreatmentsSync(@Body requestBody: DispenseTreatmentRequest): Call<ApiResponse<List<Int>>>

}
