/*
 * Holds one JSON reply from the server, which Gson fills in through the converter set on the
 * Retrofit client. Plain fields bind by their own names, and the annotated lists bind by their
 * @SerializedName keys. A reply carries only the keys its endpoint sends, and any missing key
 * leaves its field null, so callers must null-check both the strings and the lists. The string
 * fields have only getters and are set by reflection; four of the lists also have setters.
 */
package com.ixnefen.mobicare.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import okio.BufferedSource;

public class ServerResponse {
    private String user;
    private String userid;
    private String login;
    private String register;
    private String result;
    private String code;
    private String email;
    private String fullname;
    private String firebaseid;
    private String phone1;
    private String phone2;
    /**
     * Filled from the JSON key "usertype" and read through getUserType, whose name differs in
     * case.
     */
    private String usertype;
    private String balance;


    @SerializedName("locations")
    @Expose
    private ArrayList<pojocontitem_main> locations;


    @SerializedName("facilitylist")
    @Expose
    private ArrayList<pojocontitem_main> facilitylist;

    @SerializedName("boxinglist")
    @Expose
    private ArrayList<pojocontitem_main> boxinglist;


    @SerializedName("brandinglist")
    @Expose
    private ArrayList<pojocontitem_main> brandinglist;


    @SerializedName("bottlinglist")
    @Expose
    private ArrayList<pojocontitem_main> bottlinglist;

    @SerializedName("testinglist")
    @Expose
    private ArrayList<pojocontitem_main> testinglist;

    @SerializedName("datalist")
    @Expose
    private ArrayList<pojocontitem_main> datalist;

    /**
     * Uses a different element type from the other lists, so entries under "datalist1" are parsed
     * with that type's fields.
     */
    @SerializedName("datalist1")
    @Expose
    private ArrayList<pojoitem_main> datalist1;

    private BufferedSource bufferedSource;
    private ResponseBody responseBody;


    public String getUser() {
        return user;
    }


    public String getUserid() {
        return userid;
    }

    public String getLogin() {
        return login;
    }

    public String getRegister() {
        return register;
    }


    public String getUserType() {
        return usertype;
    }

    public String getResult() {
        return result;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }

    public String getCode() {
        return code;
    }

    public String getFirebaseid() {
        return firebaseid;
    }

    public String getPhone1() {
        return phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public String getBalance() {
        return balance;
    }


    public ArrayList<pojocontitem_main> getLocations() {
        return locations;
    }

    public void setLocations(ArrayList<pojocontitem_main> locations) {
        this.locations = locations;
    }

    public ArrayList<pojocontitem_main> getFacilitylist() {
        return facilitylist;
    }

    public void setFacilitylist(ArrayList<pojocontitem_main> facilitylist) {
        this.facilitylist = facilitylist;
    }

    public ArrayList<pojocontitem_main> getDatalist() {
        return datalist;
    }

    public void setDatalist(ArrayList<pojocontitem_main> datalist) {
        this.datalist = datalist;
    }

    public ArrayList<pojoitem_main> getDatalist1() {
        return datalist1;
    }

    public void setDatalist1(ArrayList<pojoitem_main> datalist1) {
        this.datalist1 = datalist1;
    }
}
