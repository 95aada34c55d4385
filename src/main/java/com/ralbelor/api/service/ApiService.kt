/*
 * Declares the Retrofit endpoints for accounts, verification codes, patient and case sync,
 * notifications, user lists and prior case data, each returning an RxJava Single of ApiResponse.
 * Methods marked @FormUrlEncoded send their @Field parameters as a form body. Those with a bare
 * @POST or @GET take a full @Url on each call instead of a path relative to the client's base URL.
 * Some calls take x-api-key or x-access-token as header parameters, and Retrofit leaves out any
 * field, query or header whose value is null.
 */
package com.ralbelor.api.service

import com.ralbelor.api.models.AccountDetail
import com.ralbelor.api.models.ApiResponse
import com.ralbelor.api.models.CaseListDto
import com.ralbelor.api.models.Organization
import com.ralbelor.api.models.PatientListDto
import com.ralbelor.api.models.User
import com.ralbelor.net.model.Patient
import com.google.gson.JsonObject
import io.reactivex.rxjava3.core.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {

    /**
     * Posted to a caller-supplied URL; a null code is left out of the form.
     */
    @FormUrlEncoded
    @POST
    fun checkInviteCode(
        @Url url: String,
        @Field("invite_code") code: String?
    ): Single<ApiResponse<Organization>>

    /**
     * Callers may pass null for any nullable field to omit it from the form, while key and
     * formatVersion are non-null and always sent.
     */
    @FormUrlEncoded
    @POST
    fun register(
        @Url url: String,
        @Field("invite_code") inviteCode: String?,
        @Field("phone") phone: String?,
        @Field("username") username: String?,
        @Field("email") email: String?,
        @Field("password") password: String?,
        @Field("given_name") givenName: String?,
        @Field("surname") surname: String?,
        @Field("org_identifier") orgIdentifier: String?,
        @Field("google_id") googleId: String?,
        @Field("gcm_registration_id") fcmToken: String?,
        @Field("key") key: String,
        @Field("format_version") formatVersion: String
    ): Single<ApiResponse<Any>>

    /**
     * Shares its path with confirmVerificationCodeEmail; the two differ only in sending
     * phone_number or email as the identity.
     */
    @FormUrlEncoded
    @POST("confirm_verification_code")
    fun confirmVerificationCode(
        @Field("phone_number") phoneNumber: String,
        @Field("method") method: String,
        @Field("verification_code") code: String
    ): Single<ApiResponse<Any>>

    /**
     * Email form of the same confirm_verification_code request.
     */
    @FormUrlEncoded
    @POST("confirm_verification_code")
    fun confirmVerificationCodeEmail(
        @Field("email") email: String,
        @Field("method") method: String,
        @Field("verification_code") code: String
    ): Single<ApiResponse<Any>>

    /**
     * Shares its path with sendVerificationCodeEmail and identifies the recipient by phone_number.
     */
    @FormUrlEncoded
    @POST("send_verification_code")
    fun sendVerificationCode(
        @Field("phone_number") phoneNumber: String,
        @Field("method") method: String
    ): Single<ApiResponse<Any>>

    /**
     * Email form of the same send_verification_code request.
     */
    @FormUrlEncoded
    @POST("send_verification_code")
    fun sendVerificationCodeEmail(
        @Field("email") email: String,
        @Field("method") method: String
    ): Single<ApiResponse<Any>>

    /**
     * All four fields are non-null, so every request sends old, new and confirmation passwords
     * together.
     */
    @FormUrlEncoded
    @POST("update_password")
    fun updatePassword(
        @Field("username") username: String,
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String,
        @Field("confirm_password") confirmPassword: String
    ): Single<ApiResponse<Any>>

    /**
     * Takes no parameters, so nothing in this call names the account.
     */
    @POST("account_details")
    fun getAccountDetails(): Single<ApiResponse<AccountDetail>>

    /**
     * Like getAccountDetails, carries no parameters and no body fields.
     */
    @POST("users/delete")
    fun deleteAccount(): Single<ApiResponse<Any>>

    /**
     * Every field is non-null and sent on each call, so callers must supply current values even
     * for unchanged ones.
     */
    @FormUrlEncoded
    @POST("account_update")
    fun updateAccount(
        @Field("username") username: String,
        @Field("surname") surname: String,
        @Field("given_name") givenName: String,
        @Field("phone") phone: String,
        @Field("title") title: String,
        @Field("email") email: String
    ): Single<ApiResponse<AccountDetail>>

    /**
     * A form POST rather than a GET; lastUpdatedAt defaults to null and is then omitted, which
     * PatientRepository uses for a full load.
     */
    @FormUrlEncoded
    @POST("patients")
    fun getPatients(
        @Field("org_identifier") orgIdentifier: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int,
        @Field("last_updated_at") lastUpdatedAt: String? = null
    ): Single<ApiResponse<PatientListDto>>

    /**
     * Same paging fields as getPatients, against the cases path.
     */
    @FormUrlEncoded
    @POST("cases")
    fun getCases(
        @Field("org_identifier") orgIdentifier: String,
        @Field("page") page: Int,
        @Field("limit") limit: Int,
        @Field("last_updated_at") lastUpdatedAt: String? = null
    ): Single<ApiResponse<CaseListDto>>

    /**
     * GET to a full URL with both headers, either of which is dropped when null.
     */
    @GET
    fun getUnreadMessagesCount(
        @Url url: String,
        @Header("x-api-key") apiKey: String?,
        @Header("x-access-token") token: String?
    ): Single<ApiResponse<Int>>

    @FormUrlEncoded
    @POST("subscribeNotification")
    fun subscribeNotification(
        @Field("imei") imei: String,
        @Field("notification_token") token: String,
        @Field("agent") agent: String,
        @Field("application") application: String,
        @Field("tzoffset") tzoffset: String,
        @Field("language") language: String,
        @Field("username") username: String
    ): Single<ApiResponse<Any>>

    /**
     * Shares the cases path with getCases, but sends case_id with an access token and returns
     * untyped JsonObject data.
     */
    @FormUrlEncoded
    @POST("cases")
    fun getCase(@Header("x-access-token") token: String, @Field("case_id") case_id: Long): Single<ApiResponse<JsonObject>>

    /**
     * Returns the net-model Patient type; a null questionnaireId is omitted from the form.
     */
    @FormUrlEncoded
    @POST("submitted_patients")
    fun getSubmittedPatients(@Header("x-api-key") apiKey: String, @Header("x-access-token") token: String, @Field("questionnaire_id") questionnaireId: Int?): Single<ApiResponse<List<Patient>>>

    /**
     * Every header and field here is non-null, so each request sends all of them to the given URL.
     */
    @FormUrlEncoded
    @POST
    fun getUserList(
        @Url url: String,
        @Header("x-api-key") apiKey: String,
        @Header("x-access-token") token: String,
        @Field("org") org: String,
        @Field("option") option: String,
        @Field("roles") roles: String,
        @Field("facility_id") facility_id: String,
    ): Single<ApiResponse<List<User>?>>

    /**
     * Parameters go in the URL query string; a null questionnaireId or facility_id is left out.
     */
    @GET
    fun getPriorCaseData(
        @Url url: String,
        @Header("x-api-key") apiKey: String,
        @Header("x-access-token") token: String,
        @Query("patient_identifier") patientId: String,
        @Query("questionnaire_id") questionnaireId: Int?,
        @Query("facility_id") facility_id: Int?,
    ): Single<ApiResponse<JsonObject>>
}
