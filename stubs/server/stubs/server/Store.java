/*
 * Stand-in for the app's PHP server (stubs/server): the in-memory records (accounts, facility
 * schedules, appointments, payments) and the work behind each index.php key. Each answer is a map
 * that Server writes as the JSON that the app's ServerResponse reads; list rows are maps of
 * item1..itemN strings.
 */
package stubs.server;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Store {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm a", Locale.ENGLISH);
    static final String FREELANCE = "f";
    static final String[] DAY_CODES = {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    static final class Account {
        String id, type, fullname = "", gender = "", email = "", password = "", firebaseUid = "";
        String phone1 = "", phone2 = "", countryCode = "";
        // patient
        String ageBracket = "", districtId = "";
        // doctor
        String catId = "", subCatId = "", regNo = "", bio = "", accountType = "0", affiliate = "";
        LocalDate activationDate;
        long balance;
        String resetCode = "";
    }

    static final class Schedule {
        String id, doctorId, facilityId, days, starts, ends, limits, fee = "0", status = "0";
    }

    static final class Appointment {
        String id, patientId, doctorId, facilityId, date, time;
        String status = "0", kind = "0", payState = "0", seeFacilityId = "";
        String changeRequest = "0", requestedTime = "", doctorReason = "", patientReason = "";
        String doctorRating = "", notes = "", comment = "", reviewDate = "";
        String rated = "0", patientRating = "", patientComment = "", ratedDate = "";
        String fee = "0", referredFrom = "", referredBy = "";
        long credited;
    }

    static final class Payment {
        String apptId, patientId, doctorId, facilityId, mode, phone, stamp;
        long amount;
    }

    private final RefData ref;
    private final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Schedule> schedules = new LinkedHashMap<>();
    final Map<String, Appointment> appointments = new LinkedHashMap<>();
    final List<Payment> payments = new ArrayList<>();
    private int nextAccount = 1, nextSchedule = 1, nextAppointment = 1;

    Store(RefData ref) {
        this.ref = ref;
    }

    // ---------------------------------------------------------------- dispatch

    Map<String, Object> handle(String key, String[] f) {
        switch (key) {
            case "signupaspatient": return signUpPatient(f);
            case "signupasdoctor": return signUpDoctor(f);
            case "login": return login(f);
            case "passcodecheck": return forgotPassword(f);
            case "updatepassword": return updatePassword(f);
            case "getprofile": return getProfile(f);
            case "saveprofile": return saveProfile(f);
            case "activationdate": return activationDate(f);
            case "reactivate": return reactivate(f);
            case "checkaccount": return checkAccount(f);
            case "setaccount": return setAccount(f);
            case "checkbalance": return checkBalance(f);
            case "mypayments": return myPayments(f);
            case "getdistricts": return districts();
            case "health_specialist_categories": return categories(f);
            case "insurancelist": return insurers();
            case "facilitylist": return facilityList(f);
            case "myfacilitylist": return myFacilityList(f);
            case "addmyfacility": return addMyFacility(f);
            case "disablemyfacility": return disableMyFacility(f);
            case "facilitydoctors": return facilityDoctors(f);
            case "doctors_list": return doctorsList(f);
            case "doctors_list_for_patient_search": return doctorsForSearch();
            case "mydoctors": return myDoctors(f);
            case "doctorschedule": return doctorSchedule(f);
            case "requestAppointment": return requestAppointment(f, false);
            case "referpatient": return requestAppointment(f, true);
            case "getmyappointments": return appointmentList(f, true, false);
            case "getdoctorsappointments": return appointmentList(f, false, false);
            case "todaysappointment": return appointmentList(f, false, true);
            case "confirmappointment": return confirmAppointment(f);
            case "cancelappointment": return cancelAppointment(f, true);
            case "patientcancellingappoint": return cancelAppointment(f, false);
            case "changeappointment": return changeTime(f);
            case "changeappointmentRequestPatient": return requestChangeTime(f);
            case "changeappointmentRequest": return answerChangeTime(f);
            case "completeappointment": return completeAppointment(f);
            case "ratedoctor": return rateDoctor(f);
            case "requestloading": return mobileMoneyPayment(f);
            case "requestbooking": return requestBooking(f);
            case "approvecashpayment": return approveCashPayment(f);
            case "refundbookingfees": return refundBookingFees(f);
            case "addmethod": return addMethod(f);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    private Map<String, Object> signUpPatient(String[] f) {
        String phone = intl(at(f, 6), at(f, 4));
        if (phoneTaken(phone, null)) {
            return answer("register", "success", "login", "1");
        }
        Account a = newAccount("0", at(f, 0), at(f, 1), at(f, 7), at(f, 5), at(f, 8), at(f, 6), phone, "");
        a.ageBracket = at(f, 2);
        a.districtId = at(f, 3);
        return answer("register", "success", "login", "0", "userid", a.id, "user", a.id);
    }

    private Map<String, Object> signUpDoctor(String[] f) {
        String phone1 = intl(at(f, 8), at(f, 2));
        if (phoneTaken(phone1, null)) {
            return answer("register", "success", "login", "1");
        }
        Account a = newAccount("1", at(f, 0), at(f, 1), at(f, 4), at(f, 7), at(f, 10), at(f, 8), phone1, intl(at(f, 9), at(f, 3)));
        a.catId = at(f, 5);
        a.regNo = at(f, 6);
        a.bio = at(f, 11);
        a.subCatId = at(f, 12);
        a.activationDate = LocalDate.now();
        return answer("register", "success", "login", "0", "userid", a.id, "user", a.id);
    }

    private Account newAccount(String type, String name, String gender, String email, String password,
                               String uid, String cc, String phone1, String phone2) {
        Account a = new Account();
        a.id = String.valueOf(nextAccount++);
        a.type = type;
        a.fullname = name;
        a.gender = gender;
        a.email = email;
        a.password = password;
        a.firebaseUid = uid;
        a.countryCode = cc;
        a.phone1 = phone1;
        a.phone2 = phone2;
        accounts.put(a.id, a);
        return a;
    }

    /** Phone fields are given as "+CC" and a number; leading zeros of the number are dropped. */
    static String intl(String cc, String number) {
        String n = number.trim().replaceAll("\\s", "").replaceFirst("^0+", "");
        if (n.isEmpty()) {
            return "";
        }
        if (n.startsWith("+")) {
            return n;
        }
        return cc.trim() + n;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private boolean phoneTaken(String phone, Account except) {
        String d = digits(phone);
        for (Account a : accounts.values()) {
            if (a != except && !d.isEmpty() && (d.equals(digits(a.phone1)) || d.equals(digits(a.phone2)))) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> login(String[] f) {
        String d = digits(at(f, 0));
        for (Account a : accounts.values()) {
            if (!d.isEmpty() && d.equals(digits(a.phone1)) && a.password.equals(at(f, 1))) {
                return answer("login", "success", "result", "success", "userid", a.id, "user", a.id,
                        "usertype", a.type, "firebaseid", a.firebaseUid, "email", a.email,
                        "fullname", a.fullname, "phone1", a.phone1, "phone2", a.phone2);
            }
        }
        return answer("login", "failed", "result", "failed");
    }

    /**
     * "email" mails a new reset code; "email?::?code" checks the code typed in the app and, when it is
     * the mailed one, answers with the password that the app needs to move the Firebase account along.
     */
    private Map<String, Object> forgotPassword(String[] f) {
        for (Account a : accounts.values()) {
            if (!a.email.isEmpty() && a.email.equalsIgnoreCase(at(f, 0).trim())) {
                if (f.length > 1) {
                    return !a.resetCode.isEmpty() && a.resetCode.equals(at(f, 1))
                            ? answer("result", "success", "user", a.password) : answer("result", "failed");
                }
                a.resetCode = String.format("%04d", random.nextInt(10000));
                // the real server emails the code; here the mail goes to the output
                System.out.println("[server mail] to " + a.email + ": your password reset code is " + a.resetCode);
                return answer("result", "success", "email", a.email, "userid", a.id);
            }
        }
        return answer("result", "failed");
    }

    private Map<String, Object> updatePassword(String[] f) {
        Account a = accounts.get(at(f, 0));
        if (a == null || at(f, 1).isEmpty()) {
            return answer("login", "failed", "result", "failed");
        }
        a.password = at(f, 1);
        a.resetCode = "";
        return answer("login", "success", "result", "success");
    }

    private Map<String, Object> getProfile(String[] f) {
        Account a = accounts.get(at(f, 0));
        if (a == null) {
            return answer("result", "failed");
        }
        return answer("result", "success", "fullname", a.fullname, "code", a.bio, "phone1", a.phone1,
                "phone2", a.phone2, "email", a.email, "usertype", a.type, "userid", a.id);
    }

    private Map<String, Object> saveProfile(String[] f) {
        Account a = accounts.get(at(f, 0));
        if (a == null) {
            return answer("result", "failed", "register", "failed");
        }
        String phone1 = intl(a.countryCode, at(f, 3));
        String phone2 = intl(a.countryCode, at(f, 4));
        if (phone1.isEmpty() || phoneTaken(phone1, a) || (!phone2.isEmpty() && phoneTaken(phone2, a))) {
            return answer("result", "failed", "register", "failed");
        }
        if (!at(f, 1).trim().isEmpty()) {
            a.fullname = at(f, 1).trim();
        }
        a.bio = at(f, 2);
        a.phone1 = phone1;
        a.phone2 = phone2;
        return answer("result", "success", "register", "success");
    }

    private Account doctor(String id) {
        Account a = accounts.get(id);
        return a != null && !"0".equals(a.type) ? a : null;
    }

    private Map<String, Object> activationDate(String[] f) {
        Account a = doctor(at(f, 0));
        if (a == null) {
            return answer("result", "failed");
        }
        return answer("result", "success", "code", a.activationDate.format(ISO));
    }

    private Map<String, Object> reactivate(String[] f) {
        Account a = doctor(at(f, 0));
        if (a == null) {
            return answer("result", "failed", "register", "failed");
        }
        a.activationDate = LocalDate.now();
        return answer("result", "success", "register", "success", "code", a.activationDate.format(ISO));
    }

    /** "0" type not set, "1" facility, "2" freelancer, "3" both; "5" activation 180+ days old. */
    private Map<String, Object> checkAccount(String[] f) {
        Account a = doctor(at(f, 0));
        if (a == null) {
            return answer("register", "failed", "result", "failed");
        }
        String state = a.accountType;
        if (!a.activationDate.plusDays(180).isAfter(LocalDate.now())) {
            state = "5";
        }
        String freelance = scheduleOf(a.id, FREELANCE) != null ? "1" : "0";
        return answer("register", "success", "result", state, "code", freelance);
    }

    private Map<String, Object> setAccount(String[] f) {
        Account a = doctor(at(f, 0));
        String option = at(f, 1);
        if (a == null || !Arrays.asList("1", "2", "3").contains(option)) {
            return answer("register", "failed", "result", "failed");
        }
        a.accountType = option;
        a.affiliate = at(f, 2);
        return answer("register", "success", "result", "success");
    }

    private Map<String, Object> checkBalance(String[] f) {
        Account a = accounts.get(at(f, 0));
        if (a == null) {
            return answer("result", "failed");
        }
        return answer("result", "success", "balance", String.valueOf(a.balance));
    }

    private Map<String, Object> myPayments(String[] f) {
        String id = at(f, 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = payments.size() - 1; i >= 0; i--) {
            Payment p = payments.get(i);
            if (id.equals(p.doctorId) || id.equals(p.patientId)) {
                Account patient = accounts.get(p.patientId);
                rows.add(row(patient == null ? "" : patient.fullname, facilityName(p.facilityId, p.doctorId),
                        p.stamp, String.valueOf(p.amount), p.mode));
            }
        }
        return list("datalist", rows);
    }

    // ---------------------------------------------------------------- reference lists

    private Map<String, Object> districts() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] d : ref.rows("districts")) {
            rows.add(row(d[0], d[1], col(d, 2)));
        }
        return list("datalist", rows);
    }

    /** "2" lists every category; "type?::?facility" with type "1" counts doctors at that facility. */
    private Map<String, Object> categories(String[] f) {
        String facility = "1".equals(at(f, 0)) ? at(f, 1) : null;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] c : ref.rows("categories")) {
            List<Map<String, Object>> specialists = new ArrayList<>();
            for (String[] s : ref.rows("specialists")) {
                if (s[1].equals(c[0])) {
                    specialists.add(row(s[0], s[2], col(s, 3), s[1]));
                }
            }
            int count = 0;
            for (Account d : doctors()) {
                if (d.catId.equals(c[0]) && (facility == null ? !activeSchedules(d.id).isEmpty()
                        : isActive(scheduleOf(d.id, facility)))) {
                    count++;
                }
            }
            Map<String, Object> r = row(c[0], c[1], col(c, 2));
            r.put("item4", specialists);
            r.put("item5", String.valueOf(count));
            rows.add(r);
        }
        return list("datalist1", rows);
    }

    private Map<String, Object> insurers() {
        Map<String, String[]> facilities = ref.byId("facilities");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] i : ref.rows("insurers")) {
            StringBuilder ids = new StringBuilder(), names = new StringBuilder();
            for (String id : col(i, 3).split(",")) {
                String[] fac = facilities.get(id.trim());
                if (fac != null) {
                    ids.append(',').append(fac[0]);
                    names.append(',').append(fac[1]);
                }
            }
            rows.add(row(i[1], col(i, 2), i[0], ids.toString(), names.toString()));
        }
        return list("datalist", rows);
    }

    /** Facilities a doctor can add a schedule at: those the doctor has no schedule at yet. */
    private Map<String, Object> facilityList(String[] f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] fac : ref.rows("facilities")) {
            if (scheduleOf(at(f, 0), fac[0]) == null) {
                rows.add(row(fac[0], fac[1], address(fac), districtName(fac[2]) + " " + fac[4]));
            }
        }
        return list("facilitylist", rows);
    }

    private String districtName(String id) {
        String[] d = ref.byId("districts").get(id);
        return d == null ? "" : d[1];
    }

    private String address(String[] fac) {
        return fac[3] + ", " + districtName(fac[2]);
    }

    // ---------------------------------------------------------------- schedules

    private Map<String, Object> myFacilityList(String[] f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Schedule s : schedules.values()) {
            if (s.doctorId.equals(at(f, 0)) && !"2".equals(s.status)) {
                String[] account = momoAccount(s.facilityId, s.doctorId);
                rows.add(row(s.id, facilityName(s.facilityId, s.doctorId), s.days, s.starts, s.ends, s.limits,
                        s.facilityId, s.status, account[0], account[1], s.fee));
            }
        }
        return list("facilitylist", rows);
    }

    /**
     * Add: userid, facility, days, starts, ends, limits, "", fee. Freelancer: the same with "f" for
     * the facility. Edit: as add with the schedule id in place of "". Lists are comma-led.
     */
    private Map<String, Object> addMyFacility(String[] f) {
        Account d = doctor(at(f, 0));
        String facility = at(f, 1);
        boolean known = FREELANCE.equals(facility) || ref.byId("facilities").containsKey(facility);
        if (d == null || !known || at(f, 2).replace(",", "").trim().isEmpty()) {
            return answer("register", "failed", "result", "failed");
        }
        Schedule s = schedules.get(at(f, 6));
        if (s != null && !s.doctorId.equals(d.id)) {
            return answer("register", "failed", "result", "failed");
        }
        if (s == null) {
            s = scheduleOf(d.id, facility);
        }
        if (s == null) {
            s = new Schedule();
            s.id = String.valueOf(nextSchedule++);
            s.doctorId = d.id;
            schedules.put(s.id, s);
        }
        s.facilityId = facility;
        s.days = at(f, 2);
        s.starts = at(f, 3);
        s.ends = at(f, 4);
        s.limits = at(f, 5);
        String fee = at(f, 7).replaceAll("[^0-9]", "");
        s.fee = fee.isEmpty() ? "0" : String.valueOf(Long.parseLong(fee));
        return answer("register", "success", "result", "success", "userid", s.id);
    }

    /** Schedule id and new status: "0" active, "1" disabled, "2" deactivated (gone from lists). */
    private Map<String, Object> disableMyFacility(String[] f) {
        Schedule s = schedules.get(at(f, 0));
        if (s == null || !Arrays.asList("0", "1", "2").contains(at(f, 1))) {
            return answer("register", "failed", "result", "failed");
        }
        s.status = at(f, 1);
        return answer("register", "success", "result", "success");
    }

    /** The doctor's schedule at a facility ("f" for freelance), unless deactivated. */
    private Schedule scheduleOf(String doctorId, String facilityId) {
        for (Schedule s : schedules.values()) {
            if (s.doctorId.equals(doctorId) && s.facilityId.equals(facilityId) && !"2".equals(s.status)) {
                return s;
            }
        }
        return null;
    }

    private static boolean isActive(Schedule s) {
        return s != null && "0".equals(s.status);
    }

    private List<Schedule> activeSchedules(String doctorId) {
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : schedules.values()) {
            if (s.doctorId.equals(doctorId) && isActive(s)) {
                list.add(s);
            }
        }
        return list;
    }

    private static List<String> items(String csv) {
        return Arrays.asList((csv == null ? "" : csv).split(",", -1));
    }

    /** Index of a day code in the schedule's day list, or -1. */
    private static int dayIndex(Schedule s, String code) {
        return items(s.days).indexOf(code);
    }

    private static String itemAt(String csv, int i) {
        List<String> l = items(csv);
        return i >= 0 && i < l.size() ? l.get(i).trim() : "";
    }

    /** Bookings still open on a date, or -1 when the schedule sets no limit for that day. */
    private int slotsLeft(Schedule s, LocalDate date) {
        String limit = itemAt(s.limits, dayIndex(s, dayCode(date)));
        if (!limit.matches("[0-9]+")) {
            return -1;
        }
        int taken = 0;
        String d = date.format(DATE);
        for (Appointment a : appointments.values()) {
            if (a.doctorId.equals(s.doctorId) && a.facilityId.equals(s.facilityId) && a.date.equals(d)
                    && ("0".equals(a.status) || "1".equals(a.status))) {
                taken++;
            }
        }
        return Math.max(0, Integer.parseInt(limit) - taken);
    }

    static String dayCode(LocalDate date) {
        return DAY_CODES[date.getDayOfWeek().getValue() - 1];
    }

    /** Rows: day code, "start - end", bookings left on the next such day, -, -, start, end. */
    private Map<String, Object> doctorSchedule(String[] f) {
        List<Map<String, Object>> rows = new ArrayList<>();
        Schedule s = scheduleOf(at(f, 0), at(f, 1));
        if (isActive(s)) {
            List<String> days = items(s.days);
            for (int i = 0; i < days.size(); i++) {
                String code = days.get(i).trim();
                int dow = Arrays.asList(DAY_CODES).indexOf(code);
                if (dow < 0) {
                    continue;
                }
                LocalDate next = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dow + 1)));
                int left = slotsLeft(s, next);
                String start = itemAt(s.starts, i), end = itemAt(s.ends, i);
                Map<String, Object> r = row(code, start + " - " + end, left < 0 ? "No limit" : String.valueOf(left));
                r.put("item6", start);
                r.put("item7", end);
                rows.add(r);
            }
        }
        return list("datalist", rows);
    }

    // ---------------------------------------------------------------- doctors for patients

    private List<Account> doctors() {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!"0".equals(a.type)) {
                list.add(a);
            }
        }
        return list;
    }

    /** type "1": typeID is a category id; "2": a specialist id; null: either. */
    private static boolean inCategory(Account d, String type, String typeId) {
        if ("1".equals(type)) {
            return d.catId.equals(typeId);
        }
        if ("2".equals(type)) {
            return d.subCatId.equals(typeId);
        }
        return type == null && (d.catId.equals(typeId) || d.subCatId.equals(typeId));
    }

    private String speciality(Account d) {
        String[] c = ref.byId("categories").get(d.catId);
        String[] s = ref.byId("specialists").get(d.subCatId);
        String name = c == null ? "" : c[1];
        return s == null ? name : name + " - " + s[2];
    }

    private String rating(String doctorId) {
        double sum = 0;
        int n = 0;
        for (Appointment a : appointments.values()) {
            if (a.doctorId.equals(doctorId) && "1".equals(a.rated)) {
                try {
                    sum += Double.parseDouble(a.patientRating);
                    n++;
                } catch (NumberFormatException ignored) {
                    // an unreadable rating is left out of the average
                }
            }
        }
        return n == 0 ? "0" : String.format(Locale.ROOT, "%.1f", sum / n);
    }

    private String facilityName(String facilityId, String doctorId) {
        if (FREELANCE.equals(facilityId)) {
            return "Freelance";
        }
        String[] fac = ref.byId("facilities").get(facilityId);
        return fac == null ? "" : fac[1];
    }

    /** Mobile-money account name and number; a freelancer's own name and phone. */
    private String[] momoAccount(String facilityId, String doctorId) {
        String[] fac = ref.byId("facilities").get(facilityId);
        if (fac != null) {
            return new String[]{col(fac, 7), col(fac, 8)};
        }
        Account d = accounts.get(doctorId);
        return d == null ? new String[]{"", ""} : new String[]{d.fullname, digits(d.phone1)};
    }

    /** Facility rows: name, level, address, id, lat, lng, district, subcounty, level, authority, ... */
    private Map<String, Object> facilityRow(String facilityId, String doctorId) {
        String[] fac = ref.byId("facilities").get(facilityId);
        if (fac == null) {
            String[] momo = momoAccount(facilityId, doctorId);
            return row("Freelance", "Freelance", "", FREELANCE, "0", "0", "", "", "", "", "", momo[0], momo[1]);
        }
        return row(fac[1], fac[4], address(fac), fac[0], col(fac, 9), col(fac, 10), districtName(fac[2]),
                fac[3], fac[4], fac[5], fac[6], col(fac, 7), col(fac, 8));
    }

    /** type?::?typeID: facilities where a doctor of that category or specialist is scheduled. */
    private Map<String, Object> facilityDoctors(String[] f) {
        Set<String> ids = new LinkedHashSet<>();
        for (Account d : doctors()) {
            if (inCategory(d, at(f, 0), at(f, 1))) {
                for (Schedule s : activeSchedules(d.id)) {
                    if (!FREELANCE.equals(s.facilityId)) {
                        ids.add(s.facilityId);
                    }
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String[] fac : ref.rows("facilities")) {
            if (ids.contains(fac[0])) {
                rows.add(facilityRow(fac[0], null));
            }
        }
        return list("datalist", rows);
    }

    /** facility?::?typeID?::?userid?::?type, or "f"?::?typeID?::?userid for freelancers. */
    private Map<String, Object> doctorsList(String[] f) {
        String facility = at(f, 0);
        String type = FREELANCE.equals(facility) ? null : at(f, 3);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account d : doctors()) {
            Schedule s = scheduleOf(d.id, facility);
            if (isActive(s) && inCategory(d, type, at(f, 1))) {
                // item9 (a chat password) is left out: calling a doctor needs only the id
                rows.add(row(d.fullname, facilityName(facility, d.id), rating(d.id), d.id, facility,
                        d.firebaseUid, d.id, d.phone1, null, d.fullname, d.bio, s.fee, speciality(d)));
            }
        }
        return list("datalist", rows);
    }

    private Map<String, Object> doctorsForSearch() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Account d : doctors()) {
            List<Map<String, Object>> facilities = new ArrayList<>();
            for (Schedule s : activeSchedules(d.id)) {
                Map<String, Object> fac = facilityRow(s.facilityId, d.id);
                // facility name, -, -, id, lat, lng, district, subcounty, level, authority,
                // ownership, account name, number, doctor id, doctor name, fee
                Map<String, Object> r = row(fac.get("item1").toString(), "", "", s.facilityId,
                        fac.get("item5").toString(), fac.get("item6").toString(), fac.get("item7").toString(),
                        fac.get("item8").toString(), fac.get("item9").toString(), fac.get("item10").toString(),
                        fac.get("item11").toString(), fac.get("item12").toString(), fac.get("item13").toString(),
                        d.id, d.fullname, s.fee);
                facilities.add(r);
            }
            Map<String, Object> r = row(d.id, d.id, rating(d.id));
            r.put("item4", facilities);
            r.put("item5", d.phone1);
            r.put("item6", d.firebaseUid);
            r.put("item7", d.id);
            r.put("item8", d.phone1);
            r.put("item10", d.fullname);
            r.put("item11", d.bio);
            r.put("item12", speciality(d));
            rows.add(r);
        }
        return list("datalist1", rows);
    }

    /** The doctors the patient has booked, each with the facilities (and fees) they can be booked at. */
    private Map<String, Object> myDoctors(String[] f) {
        Set<String> ids = new LinkedHashSet<>();
        List<Appointment> mine = new ArrayList<>(appointments.values());
        for (int i = mine.size() - 1; i >= 0; i--) {
            if (mine.get(i).patientId.equals(at(f, 0))) {
                ids.add(mine.get(i).doctorId);
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String id : ids) {
            Account d = accounts.get(id);
            StringBuilder names = new StringBuilder(), facilities = new StringBuilder(), fees = new StringBuilder();
            for (Schedule s : activeSchedules(id)) {
                names.append(',').append(facilityName(s.facilityId, id));
                facilities.append(',').append(s.facilityId);
                fees.append(',').append(s.fee);
            }
            // item10 (a chat password) is left out: calling a doctor needs only the id
            Map<String, Object> r = row(d.fullname, names.toString(), rating(id), id, speciality(d),
                    facilities.toString(), d.firebaseUid, id, d.phone1, null, d.fullname, fees.toString());
            rows.add(r);
        }
        return list("datalist", rows);
    }

    // ---------------------------------------------------------------- appointments

    /**
     * Direct: patient, date (dd/MM/yyyy), doctor, facility, time (hh:mm a). Referral: the same with
     * the referring doctor's id first and the referred appointment's id last; its patient is booked.
     */
    private Map<String, Object> requestAppointment(String[] f, boolean referral) {
        String patientId = at(f, 0);
        String referredBy = "";
        if (referral) {
            Appointment from = appointments.get(at(f, 5));
            if (from == null || !from.doctorId.equals(at(f, 0))) {
                return answer("register", "failed", "result", "failed");
            }
            referredBy = from.doctorId;
            patientId = from.patientId;
        }
        Account patient = accounts.get(patientId);
        Schedule s = scheduleOf(at(f, 2), at(f, 3));
        LocalDate date = parseDate(at(f, 1));
        if (patient == null || !isActive(s) || date == null || date.isBefore(LocalDate.now())
                || dayIndex(s, dayCode(date)) < 0 || slotsLeft(s, date) == 0 || at(f, 4).isEmpty()) {
            return answer("register", "failed", "result", "failed");
        }
        Appointment a = new Appointment();
        a.id = String.valueOf(nextAppointment++);
        a.patientId = patientId;
        a.doctorId = s.doctorId;
        a.facilityId = s.facilityId;
        a.date = date.format(DATE);
        a.time = at(f, 4);
        a.fee = s.fee;
        if (referral) {
            a.kind = "1";
            a.referredBy = referredBy;
            a.referredFrom = at(f, 5);
        }
        appointments.put(a.id, a);
        return answer("register", "success", "result", "success", "userid", a.id);
    }

    private static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text.trim(), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** status?::?userid, the patient's (patientSide) or the doctor's; today: only today's date. */
    private Map<String, Object> appointmentList(String[] f, boolean patientSide, boolean today) {
        String status = at(f, 0), user = at(f, 1);
        String todayText = LocalDate.now().format(DATE);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Appointment> all = new ArrayList<>(appointments.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            Appointment a = all.get(i);
            if (!a.status.equals(status) || !(patientSide ? a.patientId : a.doctorId).equals(user)) {
                continue;
            }
            if (today && !a.date.equals(todayText)) {
                continue;
            }
            rows.add(patientSide ? patientRow(a) : doctorRow(a));
        }
        return list("datalist", rows);
    }

    private String placeId(Appointment a) {
        return a.seeFacilityId.isEmpty() ? a.facilityId : a.seeFacilityId;
    }

    private Map<String, Object> patientRow(Appointment a) {
        Account d = accounts.get(a.doctorId);
        String place = facilityName(placeId(a), a.doctorId);
        String[] momo = momoAccount(placeId(a), a.doctorId);
        String reason = !a.doctorReason.isEmpty() ? a.doctorReason : a.patientReason;
        Map<String, Object> r = row(d.fullname, a.date + " " + a.time + " at " + place, a.status, a.date, a.id,
                "2".equals(a.status) ? reason : null, d.firebaseUid, d.id, d.phone1, place, d.fullname,
                a.rated, a.id, d.id, a.patientRating.isEmpty() ? "0" : a.patientRating, a.kind, a.payState,
                ref.setting("bookingfee", "0"), a.fee, momo[0] + " " + momo[1],
                a.notes, a.reviewDate.isEmpty() ? null : a.reviewDate, a.time);
        return r;
    }

    private Map<String, Object> doctorRow(Appointment a) {
        Account p = accounts.get(a.patientId);
        String place = facilityName(placeId(a), a.doctorId);
        boolean past = "2".equals(a.status) || "3".equals(a.status);
        String score = past ? a.status : (a.doctorRating.isEmpty() ? "0" : a.doctorRating);
        return row(p.fullname, a.date + " " + a.time + " at " + place, score, a.date, a.id, placeId(a),
                p.firebaseUid, p.id, p.phone1, place, p.fullname, p.phone1, a.id, a.time, a.referredBy,
                a.kind, a.payState, a.changeRequest, a.requestedTime, a.notes, a.doctorReason, a.patientReason,
                facilityName(a.facilityId, a.doctorId));
    }

    private Appointment open(String id) {
        Appointment a = appointments.get(id);
        return a != null && ("0".equals(a.status) || "1".equals(a.status)) ? a : null;
    }

    /** id?::?kind?::?facility where the doctor will see the patient (or only the id). */
    private Map<String, Object> confirmAppointment(String[] f) {
        Appointment a = appointments.get(at(f, 0));
        if (a == null || !"0".equals(a.status)) {
            return answer("register", "failed", "result", "failed");
        }
        String place = at(f, 2);
        if (!place.isEmpty() && !"null".equals(place)) {
            Schedule s = scheduleOf(a.doctorId, place);
            if (s == null) {
                return answer("register", "failed", "result", "failed");
            }
            a.seeFacilityId = place;
            a.fee = s.fee;
        }
        if (!at(f, 1).isEmpty()) {
            a.kind = at(f, 1);
        }
        a.status = "1";
        return answer("register", "success", "result", "success");
    }

    private Map<String, Object> cancelAppointment(String[] f, boolean byDoctor) {
        Appointment a = open(at(f, 0));
        if (a == null) {
            return answer("register", "failed", "result", "failed");
        }
        a.status = "2";
        if (byDoctor) {
            a.doctorReason = at(f, 1);
        } else {
            a.patientReason = at(f, 1);
        }
        a.changeRequest = "0";
        return answer("register", "success", "result", "success");
    }

    private Map<String, Object> changeTime(String[] f) {
        Appointment a = open(at(f, 0));
        if (a == null || at(f, 1).isEmpty()) {
            return answer("register", "failed", "result", "failed");
        }
        a.time = at(f, 1);
        a.changeRequest = "0";
        return answer("register", "success", "result", "success");
    }

    private Map<String, Object> requestChangeTime(String[] f) {
        Appointment a = open(at(f, 0));
        if (a == null || at(f, 1).isEmpty()) {
            return answer("register", "failed", "result", "failed");
        }
        a.changeRequest = "1";
        a.requestedTime = at(f, 1);
        return answer("register", "success", "result", "success");
    }

    /** id?::?0?::?0 declines the patient's request; id?::?1?::?time sets the new time. */
    private Map<String, Object> answerChangeTime(String[] f) {
        Appointment a = open(at(f, 0));
        if (a == null || !"1".equals(a.changeRequest)) {
            return answer("register", "failed", "result", "failed");
        }
        if ("1".equals(at(f, 1))) {
            a.time = at(f, 2).isEmpty() ? a.requestedTime : at(f, 2);
        }
        a.changeRequest = "0";
        return answer("register", "success", "result", "success");
    }

    /** id?::?rating?::?facility?::?notes[?::?comment?::?review date dd/MM/yyyy or "null"]. */
    private Map<String, Object> completeAppointment(String[] f) {
        Appointment a = appointments.get(at(f, 0));
        if (a == null || !"1".equals(a.status)) {
            return answer("register", "failed", "result", "failed");
        }
        a.status = "3";
        a.doctorRating = at(f, 1);
        a.notes = at(f, 3);
        a.comment = at(f, 4);
        a.reviewDate = parseDate(at(f, 5)) == null ? "" : at(f, 5).trim();
        a.changeRequest = "0";
        return answer("register", "success", "result", "success");
    }

    /** appointment?::?doctor?::?rating?::?comment, once, after completion. */
    private Map<String, Object> rateDoctor(String[] f) {
        Appointment a = appointments.get(at(f, 0));
        if (a == null || !"3".equals(a.status) || !"0".equals(a.rated) || !a.doctorId.equals(at(f, 1))) {
            return answer("register", "failed", "result", "failed");
        }
        a.rated = "1";
        a.patientRating = at(f, 2);
        a.patientComment = at(f, 3);
        a.ratedDate = LocalDate.now().format(DATE);
        return answer("register", "success", "result", "success");
    }

    // ---------------------------------------------------------------- payments

    /** userid?::?phone?::?amount?::?appointment?::?choice: a mobile-money payment, settled at once. */
    private Map<String, Object> mobileMoneyPayment(String[] f) {
        Appointment a = open(at(f, 3));
        String amount = at(f, 2).trim();
        if (a == null || !a.patientId.equals(at(f, 0)) || "1".equals(a.payState) || !amount.matches("[0-9]+")
                || digits(at(f, 1)).isEmpty()) {
            return answer("result", "failed", "register", "failed");
        }
        long paid = Long.parseLong(amount);
        Payment p = pay(a, paid, "Mobile Money", at(f, 1));
        long credit = Math.max(0, paid - Long.parseLong(ref.setting("bookingfee", "0")));
        a.credited += credit;
        accounts.get(a.doctorId).balance += credit;
        a.payState = "1";
        return answer("result", "success", "register", "success", "code", p.stamp);
    }

    /** userid?::?appointment: pay another way; the doctor approves it with the patient's receipt. */
    private Map<String, Object> requestBooking(String[] f) {
        Appointment a = open(at(f, 1));
        if (a == null || !a.patientId.equals(at(f, 0)) || "1".equals(a.payState)) {
            return answer("result", "failed", "register", "failed");
        }
        a.payState = "2";
        return answer("result", "success", "register", "success");
    }

    private Map<String, Object> approveCashPayment(String[] f) {
        Appointment a = open(at(f, 0));
        if (a == null || !"2".equals(a.payState)) {
            return answer("result", "failed", "register", "failed");
        }
        pay(a, Long.parseLong(ref.setting("bookingfee", "0")), "Cash", "");
        a.payState = "1";
        return answer("result", "success", "register", "success");
    }

    private Map<String, Object> refundBookingFees(String[] f) {
        Appointment a = appointments.get(at(f, 0));
        long paid = 0;
        for (Payment p : payments) {
            if (a != null && p.apptId.equals(a.id)) {
                paid += p.amount;
            }
        }
        if (a == null || paid <= 0) {
            return answer("result", "failed", "register", "failed");
        }
        pay(a, -paid, "Refund", "");
        accounts.get(a.doctorId).balance -= a.credited;
        a.credited = 0;
        a.payState = "0";
        return answer("result", "success", "register", "success");
    }

    private Payment pay(Appointment a, long amount, String mode, String phone) {
        Payment p = new Payment();
        p.apptId = a.id;
        p.patientId = a.patientId;
        p.doctorId = a.doctorId;
        p.facilityId = placeId(a);
        p.amount = amount;
        p.mode = mode;
        p.phone = phone;
        p.stamp = LocalDateTime.now().format(STAMP);
        payments.add(p);
        return p;
    }

    /** A facility's mobile-money account is already held in the reference data. */
    private Map<String, Object> addMethod(String[] f) {
        boolean known = ref.byId("facilities").containsKey(at(f, 0));
        return answer("result", known ? "success" : "failed");
    }

    // ---------------------------------------------------------------- helpers

    static String at(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static String col(String[] row, int i) {
        return i < row.length ? row[i] : "";
    }

    /** A list row: the values in order become item1, item2, ...; nulls are left out. */
    static Map<String, Object> row(String... values) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                r.put("item" + (i + 1), values[i]);
            }
        }
        return r;
    }

    static Map<String, Object> answer(String... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> list(String name, List<Map<String, Object>> rows) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result", "success");
        m.put(name, rows);
        return m;
    }
}
