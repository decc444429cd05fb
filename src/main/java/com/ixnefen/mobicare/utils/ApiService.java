/*
 * Declares a Retrofit endpoint interface whose methods, all but downloadFile, target the same
 * index.php path and choose the server operation by the name of one query parameter, carrying the
 * caller's string as its value. Retrofit builds the implementation from these annotations, and
 * each method returns a Call that sends nothing until it is executed or enqueued. Responses are
 * converted to ServerResponse by whatever converter the Retrofit instance registers. Apart from
 * deviceregistraion and downloadFile, every method is a POST that carries its payload in the URL
 * query rather than a request body. downloadFile fetches a fixed PDF path as a raw ResponseBody,
 * and the Streaming annotation keeps that body from being buffered in memory before it is
 * returned.
 */
package com.ixnefen.mobicare.utils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

/**
 * Method names and query keys often differ, so trace a request by the key in the Query annotation,
 * not by the method name; for example, gettransactions sends mypayments and loadcredit sends
 * requestloading.
 */
public interface ApiService {

    /**
     * Retrofit URL-encodes the argument and appends it as passcodecheck=value, and a null argument
     * drops the parameter from the URL altogether.
     */
    @POST("index.php")
    Call<ServerResponse> sendForgotPassRequest(@Query("passcodecheck") String passcodecheck);

    @POST("index.php")
    Call<ServerResponse> getProfile(@Query("getprofile") String getprofile);

    @POST("index.php")
    Call<ServerResponse> saveprofile(@Query("saveprofile") String saveprofile);

    @POST("index.php")
    Call<ServerResponse> signUpasPatient(@Query("signupaspatient") String signupaspatient);

    @POST("index.php")
    Call<ServerResponse> updatelogin(@Query("updatelogin") String updatelogin);

    @POST("index.php")
    Call<ServerResponse> signUpasDoctor(@Query("signupasdoctor") String signupasdoctor);

    @POST("index.php")
    Call<ServerResponse> getReactivate(@Query("reactivate") String reactivate);

    @POST("index.php")
    Call<ServerResponse> getActivationDate(@Query("activationdate") String activationdate);

    @POST("index.php")
    Call<ServerResponse> login(@Query("login") String login);

    @POST("index.php")
    Call<ServerResponse> getdoctorsList(@Query("doctors_list") String doctors_list);

    @POST("index.php")
    Call<ServerResponse> getDoctors_list_for_patient_search(@Query("doctors_list_for_patient_search") String doctors_list_for_patient_search);

    @POST("index.php")
    Call<ServerResponse> getInsurancelist(@Query("insurancelist") String insurancelist);

    @POST("index.php")
    Call<ServerResponse> getdoctorschedule(@Query("doctorschedule") String doctorschedule);

    /**
     * This is the only index.php call sent as GET, so the server's deviceregistraion handler
     * receives a GET request, while every neighbouring operation arrives as POST.
     */
    @GET("index.php")
    Call<ServerResponse> deviceregistraion(@Query("deviceregistraion") String deviceregistraion);

    @POST("index.php")
    Call<ServerResponse> requestBooking(@Query("requestbooking") String requestbooking);

    @POST("index.php")
    Call<ServerResponse> confirmappointment(@Query("confirmappointment") String confirmappointment);

    /**
     * The key is camel-case requestAppointment, and the server sees it exactly as written, with
     * its case intact.
     */
    @POST("index.php")
    Call<ServerResponse> requestAppoint(@Query("requestAppointment") String requestAppointment);

    /**
     * The method sends referpatient, not a key derived from its own name.
     */
    @POST("index.php")
    Call<ServerResponse> requestAppointforRefferral(@Query("referpatient") String referpatient);

    @POST("index.php")
    Call<ServerResponse> refundBookingFees(@Query("refundbookingfees") String refundbookingfees);

    @POST("index.php")
    Call<ServerResponse> patientcancellingappoint(@Query("patientcancellingappoint") String patientcancellingappoint);

    @POST("index.php")
    Call<ServerResponse> myDoctors(@Query("mydoctors") String mydoctors);

    @POST("index.php")
    Call<ServerResponse> getFacilityDoctors(@Query("facilitydoctors") String facilitydoctors);

    @POST("index.php")
    Call<ServerResponse> getdistricts(@Query("getdistricts") String getdistricts);

    @POST("index.php")
    Call<ServerResponse> getfacilitylist(@Query("facilitylist") String facilitylist);

    @POST("index.php")
    Call<ServerResponse> addmyfacility(@Query("addmyfacility") String addmyfacility);

    @POST("index.php")
    Call<ServerResponse> changeappointment(@Query("changeappointment") String changeappointment);

    @POST("index.php")
    Call<ServerResponse> disablemyfacility(@Query("disablemyfacility") String disablemyfacility);

    @POST("index.php")
    Call<ServerResponse> getmyfacility(@Query("myfacilitylist") String myfacilitylist);

    @POST("index.php")
    Call<ServerResponse> cancelappointment(@Query("cancelappointment") String cancelappointment);

    /**
     * This key and the next differ only by the Patient suffix, so they select two distinct server
     * operations.
     */
    @POST("index.php")
    Call<ServerResponse> changeappointmentRequest(@Query("changeappointmentRequest") String changeappointmentRequest);

    @POST("index.php")
    Call<ServerResponse> changeappointmentRequestPatient(@Query("changeappointmentRequestPatient") String changeappointmentRequestPatient);

    /**
     * changepassword sends the updatepassword key.
     */
    @POST("index.php")
    Call<ServerResponse> changepassword(@Query("updatepassword") String updatepassword);

    @POST("index.php")
    Call<ServerResponse> getDoctorCategories(@Query("health_specialist_categories") String health_specialist_categories);

    @POST("index.php")
    Call<ServerResponse> getMyAppointments(@Query("getmyappointments") String getmyappointments);

    @POST("index.php")
    Call<ServerResponse> getDoctorsAppointments(@Query("getdoctorsappointments") String getdoctorsappointments);

    @POST("index.php")
    Call<ServerResponse> completeappointment(@Query("completeappointment") String completeappointment);

    @POST("index.php")
    Call<ServerResponse> todaysAppoints(@Query("todaysappointment") String todaysappointment);

    /**
     * Rateappointment sends the ratedoctor key.
     */
    @POST("index.php")
    Call<ServerResponse> Rateappointment(@Query("ratedoctor") String ratedoctor);

    @POST("index.php")
    Call<ServerResponse> addmethod(@Query("addmethod") String addmethod);

    @POST("index.php")
    Call<ServerResponse> checkbalance(@Query("checkbalance") String checkbalance);

    @POST("index.php")
    Call<ServerResponse> checkaccount(@Query("checkaccount") String checkaccount);

    @POST("index.php")
    Call<ServerResponse> setaccount(@Query("setaccount") String setaccount);

    @POST("index.php")
    Call<ServerResponse> gettransactions(@Query("mypayments") String mypayments);

    /**
     * loadcredit sends requestloading, so the server operation name differs from the method name.
     */
    @POST("index.php")
    Call<ServerResponse> loadcredit(@Query("requestloading") String requestloading);


    @POST("index.php")
    Call<ServerResponse> approvecashpayment(@Query("approvecashpayment") String approvecashpayment);

    /**
     * sendMessage keeps the camel-case key sendMessage, and query keys are matched with their
     * case.
     */
    @POST("index.php")
    Call<ServerResponse> sendMessage(@Query("sendMessage") String sendMessage);

    // Downloading File

    @Streaming
    @GET("images/rules.pdf")
    Call<ResponseBody> downloadFile();

}
