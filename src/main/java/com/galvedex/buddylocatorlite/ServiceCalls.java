/*
 * Wraps the app's calls to a remote REST data service, plus date, country, AES and
 * runtime-permission helpers. Every data method builds a GET URL from serverAddress (fixed by the
 * constructor), a service path, query parameters and the shared schema, then passes it to
 * callEndpoint. callEndpoint reads the whole body and retries through callEndpointBackup when the
 * body is neither JSON nor contains "success". Every boolean wrapper except LoginService reports
 * true only for a "success" reply, and query wrappers return the raw body or "{}". All network
 * methods except sendMailNotifications and callEndpointThread block the caller for up to the
 * 45-second read timeout.
 */
package com.galvedex.buddylocatorlite;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Base64;

import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCalls {

    /**
     * serverAddress_US and serverAddress_world hold the same text, so callEndpointBackup rewrites
     * URLs built from either one onto serverAddress_AP.
     */
    public String serverAddress_US = "http://services.api-host.example";
    public String serverAddress_AP = "http://backup.api-host.example";
    public String serverAddress_world = "http://services.api-host.example";
    /**
     * Appended as the schema parameter of every data-service URL built below.
     */
    public String schema = "buddylocationschema";
    /**
     * Used only as a prefix for console output.
     */
    public String appname = "buddylocate";

    public String returnStatus = "{}";

    private String serverAddress;

    /**
     * With no country given, requests go to serverAddress_world.
     */
    public ServiceCalls(){
        serverAddress = serverAddress_world;
    }
    /**
     * Only "US" (any case) selects serverAddress_US; "IN" and every other code select
     * serverAddress_AP. A null country throws here, because equalsIgnoreCase is called on it.
     */
    public ServiceCalls(String country){
        if(country.equalsIgnoreCase("US")){
            serverAddress = serverAddress_US;
        }else if(country.equalsIgnoreCase("IN")){
            serverAddress = serverAddress_AP;
        } else {
            serverAddress = serverAddress_AP;
        }
    }
    /**
     * Fire-and-forget: the request runs on its own thread through callEndpointThread, so the
     * caller never learns whether it worked. Each argument is URI-encoded, so spaces and '&' in
     * the body cannot split the query.
     */
    public void sendMailNotifications(String to,String subject,String body) {
        try {
            String endpoint_url = "http://api-host.example/rest/SendEmailService?to=" + Uri.encode(to) + "&subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body);
            callEndpointThread(endpoint_url);

        } catch (Exception e) {

        }
    }

    /**
     * Produces the same "dd-MM-yyyy HH:mm:ss" layout that the getDifferenceFromDates* methods
     * parse, taken in GMT.
     */
    public static String getCurrentTimeAndorid(){
        Time now = new Time("GMT");
        now.setToNow();
        String nowdate = now.format("%d-%m-%Y %H:%M:%S");
        return nowdate;
    }
    /**
     * Same output as the GMT version, but in the given time-zone id.
     */
    public static String getCurrentTimeAndorid(String timezone){
        Time now = new Time(timezone);
        now.setToNow();
        String nowdate = now.format("%d-%m-%Y %H:%M:%S");
        return nowdate;
    }
    /**
     * Returns whole days, truncated toward zero, or -1 when either string does not parse. For
     * example, a gap of 47 hours gives 1.
     */
    public static long getDifferenceFromDatesInDays(String dateStart,String dateStop){
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        long returnStr = -1;
        try {
            Date d1 = null;
            Date d2 = null;

            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000);

            // Only days feeds the result. The seconds, minutes and hours computed above do not.
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            returnStr = days;

        }catch (Exception e){

        }
        return returnStr;
    }
    /**
     * Returns total minutes with seconds dropped, or -1 on a parse failure.
     */
    public static long getDifferenceFromDatesInMinutes(String dateStart,String dateStop){
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        long returnStr = -1;
        try {
            Date d1 = null;
            Date d2 = null;

            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            long days = TimeUnit.MILLISECONDS.toDays(diff);

            // Rebuilds total minutes from the split parts. For a gap of 1 day 2 h 5 min 30 s:
            // 1×1440 + 2×60 + 5 = 1565. This works because hours are taken modulo 24 and minutes
            // modulo 60.
            returnStr = (days * 24 * 60) + (diffHours * 60) + diffMinutes;

        }catch (Exception e){

        }
        return returnStr;
    }
    /**
     * -1 marks a parse failure, so it cannot be told apart from a real gap of -1 ms.
     */
    public static long getDifferenceFromDatesInSeconds(String dateStart,String dateStop){
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        long returnStr = -1;
        try {
            Date d1 = null;
            Date d2 = null;

            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000);

            long days = TimeUnit.MILLISECONDS.toDays(diff);

            // the difference is returned in milliseconds
            returnStr = diff;

        }catch (Exception e){

        }
        return returnStr;
    }

    /**
     * Builds a readable "ago" text from a positive gap. It returns "" when the gap is zero or when
     * either string fails to parse.
     */
    public static String getDifferenceFromDates(String dateStart,String dateStop){
        //HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            Date d1 = null;
            Date d2 = null;

            d1 = format.parse(dateStart);
            d2 = format.parse(dateStop);

            //in milliseconds
            long diff = d2.getTime() - d1.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;

            long days = TimeUnit.MILLISECONDS.toDays(diff);
            String returnStr = "";

            // For a gap of 26 h 30 min 15 s: days=1, hours=2, minutes=30. That gives "(1 Day) 2
            // Hours 30 Minutes " before the suffix.
            if(days != 0){
                returnStr = returnStr + "(" + days + " Day) ";
            }

            if(diffHours != 0){
                returnStr = returnStr + diffHours + " Hours ";
            }

            if(diffMinutes != 0){
                returnStr = returnStr + diffMinutes + " Minutes ";
            }

            // Seconds appear only when the minute part is zero. A 45 s gap gives "45 Seconds ",
            // while 1 min 45 s shows just the minute.
            if(diffMinutes == 0 && diffSeconds != 0){
                returnStr = returnStr + diffSeconds + " Seconds ";
            }

            // Each part already ends in a space, so the suffix leaves a double space, as in "45
            // Seconds  Before".
            if(returnStr.length() > 0){
                returnStr = returnStr + " Before";
            }
            return returnStr;

        }catch (Exception e){

        }
        return "";
    }

    /**
     * Returns a lower-case two-letter ISO code, or "" when neither source gives one or the
     * telephony lookup throws.
     */
    public static String getUserCountry(Context context) {
        String Country = "";
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String simCountry = tm.getSimCountryIso();
            // The SIM country wins whenever it is exactly two characters long.
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                Country = simCountry.toLowerCase(Locale.US);
            }
            else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // network country is not used on CDMA phones
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        }catch (Exception e){

        }
        return Country;
    }
    /**
     * Sends through the selected server and returns its body, or "{}" when callEndpoint fails.
     */
    public String sendGCMByServer(String gcm,String message) {
        String returnStr = "";
        try {
            String endpoint_url = serverAddress + "/rest/GCMSendDataService?gcm=" + Uri.encode(gcm) + "&message=" + Uri.encode(message) + "&schema=" + schema;
            returnStr = callEndpoint(endpoint_url);
        } catch (Exception e) {

        }
        return returnStr;
    }

    /**
     * The response is read and then dropped, and every exception is swallowed. The caller sees
     * neither the result nor any failure.
     */
    public void callEndpointThread(final String endpointURL)
    {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    URL url = new URL(endpointURL);
                    URLConnection connection = url.openConnection();
                    connection.setDoInput(true);
                    connection.setReadTimeout(45000);
                    // The "\A" delimiter matches only at the start of input, so next() returns the
                    // whole body. An empty body makes next() throw, which the catch absorbs.
                    Scanner s = new Scanner(connection.getInputStream()).useDelimiter("\\A");
                    String output_json = s.next().toString().trim();
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    /**
     * Makes one retry on serverAddress_AP. When serverAddress is already the AP address, replace
     * finds nothing and the same URL is requested again.
     */
    public String callEndpointBackup(String endpointURL) {
        String returnBacupStatus = "{}";
        try {
            // replace swaps every occurrence of the world address, not just the prefix.
            String endpointURLBackup = endpointURL.replace(serverAddress_world,serverAddress_AP);
            URL url = new URL(endpointURLBackup);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setReadTimeout(45000);
            Scanner s = new Scanner(connection.getInputStream()).useDelimiter("\\A");
            returnBacupStatus = s.next().toString().trim();
            System.out.println(appname + ":returnBacupStatus inside thread " + returnBacupStatus);
            // A body that is neither JSON nor contains "success" is turned into "{}". Callers
            // therefore see only JSON, a success text, or "{}".
            if (!isJSONValid(returnBacupStatus) && !returnBacupStatus.contains("success")) {
                returnBacupStatus = "{}";
            }
        } catch (Exception e) {
            returnBacupStatus = "{}";
        }
        return returnBacupStatus;
    }

    /**
     * Returns the trimmed body, the backup result, or "{}".
     */
    public String callEndpoint(String endpointURL)
    {
        String returnStatus = "{}";
        try
        {
            URL url = new URL(endpointURL);
            URLConnection connection = url.openConnection();
            connection.setDoInput(true);
            connection.setReadTimeout(45000);
            Scanner s = new Scanner(connection.getInputStream()).useDelimiter("\\A");
            returnStatus = s.next().toString().trim();
            // neither JSON nor a success message: retry on the backup server
            if(!isJSONValid(returnStatus) && !returnStatus.contains("success")){
                returnStatus = callEndpointBackup(endpointURL);
            }
        }
        catch (Exception e)
        {
            // Connection errors, timeouts and empty bodies all end here with "{}", without trying
            // the backup server.
            returnStatus = "{}";
        }
        return returnStatus;
    }

    //////////////////Login Service///////////////////////////
    public boolean LoginService(String userid,String password){
        boolean success = false;
        try{
            // search lists values in the same order as parameter: userid first, then pwd.
            String endpoint_url = serverAddress + "/rest/QueryDataService?search="+userid+","+Uri.encode(password)+"&parameter=userid,pwd&table=user_login&schema=" + schema;
            // Any reply other than "{}" counts as a match. Since every failure path in
            // callEndpoint yields "{}", network errors read as a failed login.
            if (!callEndpoint(endpoint_url).equalsIgnoreCase("{}")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean RegisterUserService(String userid,String password){
        boolean success = false;
        try{
            String endpoint_url = serverAddress + "/rest/InsertDataService?search="+userid+","+Uri.encode(password)+"&parameter=userid,pwd&table=user_login&schema=" + schema;
            // Requires the body to equal "success" after trimming, ignoring case. A JSON reply
            // therefore counts as failure.
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }
    public boolean InsertUserFrdRequestService(String userid,String friendid,String tablename){
        boolean success = false;
        try{
            // tablename chooses which table receives the uid and fuid pair.
            String endpoint_url = serverAddress + "/rest/InsertDataService?search="+userid+","+friendid+"&parameter=uid,fuid&table="+tablename+"&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean InsertDataForUserService(String username,String name,String email,String country,String regid){
        boolean success = false;
        try{
            // Values follow the parameter list (username, name, email, regid, country). Note that
            // this differs from the order of the method's arguments.
            String endpoint_url = serverAddress + "/rest/InsertDataService?search="+username+","+Uri.encode(name)+","+Uri.encode(email) +","+regid+","+country+"&parameter=username,name,email,regid,country&table=user_info&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean DeleteDataForUserService(String username,String param,String tablename){
        boolean success = false;
        try{
            // param names the column compared with username to select the rows to delete.
            String endpoint_url = serverAddress + "/rest/DeleteDataService?parameter="+param +"&search="+username+"&table="+tablename+"&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean UpdateTempDataForUserService(String username,String newUsername){
        boolean success = false;
        try{
            // Replaces the username column of user_info rows whose username equals the old value.
            String endpoint_url = serverAddress + "/rest/UpdateDataService?update="+newUsername+"&updateparameter=username&parameter=username&search="+username+"&table=user_info&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean UpdatePasswordDataForUserService(String username,String newPassword){
        boolean success = false;
        try{
            // Matches user_login on the userid column, while the user_info updates match on
            // username.
            String endpoint_url = serverAddress + "/rest/UpdateDataService?update="+Uri.encode(newPassword)+"&updateparameter=pwd&parameter=userid&search="+username+"&table=user_login&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public boolean UpdateDataForAnyUsername(String username,String paramName,String newvalue){
        boolean success = false;
        try{
            // paramName is the user_info column to overwrite for that username.
            String endpoint_url = serverAddress + "/rest/UpdateDataService?update="+Uri.encode(newvalue)+"&updateparameter="+paramName+"&parameter=username&search="+username+"&table=user_info&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    public String getUserFrdDataService(String[] returnParams,String param,String tablename,String Innereturn, String Innerparameter, String Innersearch,String Innertable){
        String searchParams = "";
        // Joins the names with commas, so {"name","email"} becomes "name,email". An empty array
        // gives "".
        for(int i_param = 0;i_param < returnParams.length;i_param++){
            if(i_param == 0){
                searchParams = searchParams + returnParams[i_param];
            } else {
                searchParams = searchParams + "," + returnParams[i_param];
            }
        }
        String result = "{}";
        try{
            String endpoint_url = serverAddress + "/rest/JoinDataService?return="+searchParams+"&parameter="+param+"&table="+tablename+"&Innereturn="+Innereturn+ "&Innerparameter="+Innerparameter+"&Innersearch="+Innersearch+"&Innertable="+Innertable+"&schema=" + schema;
            result = callEndpoint(endpoint_url);
        }catch(Exception e){

        }
        return result;
    }

    /**
     * Same join request as getUserFrdDataService, sent to GCMDataService with the extra gcm and
     * prefname parameters.
     */
    public String getUserFrdDataServiceWithGCM(String gcm,String prefname,String[] returnParams,String param,String tablename,String Innereturn, String Innerparameter, String Innersearch,String Innertable){
        String searchParams = "";
        for(int i_param = 0;i_param < returnParams.length;i_param++){
            if(i_param == 0){
                searchParams = searchParams + returnParams[i_param];
            } else {
                searchParams = searchParams + "," + returnParams[i_param];
            }
        }
        String result = "{}";
        try{
            String endpoint_url = serverAddress + "/rest/GCMDataService?gcm="+gcm+"&prefname="+prefname+"&return="+searchParams+"&parameter="+param+"&table="+tablename+"&Innereturn="+Innereturn+ "&Innerparameter="+Innerparameter+"&Innersearch="+Innersearch+"&Innertable="+Innertable+"&schema=" + schema;
            result = callEndpoint(endpoint_url);
        }catch(Exception e){

        }
        return result;
    }

    /**
     * Builds the same QueryDataServiceMultiple request as getAnalyticsService.
     */
    public String getFBFrdService(String param,String value,String tablename){
        String result = "{}";
        try {
            String endpoint_url = serverAddress + "/rest/QueryDataServiceMultiple?search="+value+"&parameter=" + param + "&table=" + tablename + "&schema=" + schema;
            result = callEndpoint(endpoint_url);
        }catch(Exception e){

        }
        return result;
    }
    public String getAnalyticsService(String param,String value,String tablename){
        String result = "{}";
        try {
            String endpoint_url = serverAddress + "/rest/QueryDataServiceMultiple?search=" + value +"&parameter=" + param + "&table=" + tablename + "&schema=" + schema;
            result = callEndpoint(endpoint_url);
        }catch(Exception e){

        }
        return result;
    }

    public String getUSerDataService(String[] param,String[] value,String tablename){
        String result = "{}";
        String searchParams = "";
        String searchValues = "";
        // param and value are paired by index, and value needs at least param.length entries. The
        // loop runs outside the try, so a shorter array throws to the caller.
        for(int i_param = 0;i_param < param.length;i_param++){
            if(i_param == 0){
                searchParams = searchParams + param[i_param];
                searchValues = searchValues + value[i_param];
            } else {
                searchParams = searchParams + "," + param[i_param];
                searchValues = searchValues + "," + value[i_param];
            }
        }

        try {
            String endpoint_url = serverAddress + "/rest/QueryDataService?search="+searchValues+"&parameter=" + searchParams + "&table=" + tablename + "&schema=" + schema;
            result = callEndpoint(endpoint_url);
        }catch(Exception e){

        }
        return result;
    }

    public boolean UpdateRegIdService(String username,String regid) {
        boolean success = false;
        try{
            // Stores regid in user_info for the matching username.
            String endpoint_url = serverAddress + "/rest/UpdateDataService?update=" + regid + "&updateparameter=regid&parameter=username&search=" + username + "&table=user_info&schema=" + schema;
            if (callEndpoint(endpoint_url).equalsIgnoreCase("success")) {
                success = true;
            }
        }catch(Exception e){

        }
        return success;
    }

    /**
     * The key bytes, taken in the platform charset, must be 16, 24 or 32 long for AES. Otherwise
     * init throws, a stack trace is printed and null is returned.
     */
    public String encrypt(String raw,String value) {
        String encrypted = null;
        try {
            SecureRandom rnd = new SecureRandom();
            // A fresh 16-byte IV for each call means equal inputs give different outputs.
            byte[] iv_byte = rnd.generateSeed(16);
            IvParameterSpec iv = new IvParameterSpec(iv_byte);
            SecretKeySpec skeySpec = new SecretKeySpec(raw.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
            // the IV goes in front of the cipher text, for decrypt
            byte[] cipher_byte = cipher.doFinal(value.getBytes());
            // Layout is IV (16 bytes) then cipher text. A 5-byte value pads to one 16-byte block,
            // so there are 32 bytes before Base64.
            byte[] iv_and_cipher = Arrays.copyOf(iv_byte, 16 + cipher_byte.length);
            System.arraycopy(cipher_byte, 0, iv_and_cipher, 16, cipher_byte.length);
            // Base64.DEFAULT wraps long output and adds a trailing newline. decrypt decodes with
            // the same flag.
            encrypted = Base64.encodeToString(iv_and_cipher,Base64.DEFAULT);
        }
        catch (Exception ex) {ex.printStackTrace();}
        return encrypted;
    }

    /**
     * Reverses encrypt. It returns null for a wrong key, bad Base64, input shorter than 16 bytes
     * or failed padding, because every exception is swallowed.
     */
    public String decrypt(String key, String encrypted) {
        String decrypted = null;
        try {
            byte[] iv_and_cipher = Base64.decode(encrypted,Base64.DEFAULT);
            // The first 16 decoded bytes are the IV that encrypt prepended.
            IvParameterSpec iv = new IvParameterSpec(iv_and_cipher, 0, 16);
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            // Everything after the IV is cipher text. A wrong key usually fails the padding check
            // here.
            byte[] original = cipher.doFinal(iv_and_cipher, 16, iv_and_cipher.length - 16);
            decrypted = new String(original);
        }catch (Exception ex){

        }
        return decrypted;
    }
    /**
     * Accepts text that parses as a JSON object or array. A plain word such as "success" returns
     * false.
     */
    public boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            // a JSON array is accepted as well
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    //////////////Permission////////////////////////////////////
    public static void givePermission(final Activity activity,String permissionId1,final int permissionNo){
        // Asks only when the permission is missing. permissionNo is the request code handed back
        // to the activity's permission-result callback, and the request is started from a new
        // thread.
        if(!selfPermissionGranted(activity.getApplicationContext(),permissionId1)) {
            final String[] permissionarray = new String[]{permissionId1};
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        ActivityCompat.requestPermissions(activity, permissionarray,
                                permissionNo);
                    } catch (Exception e) {
                    }
                }
            };
            thread.start();
        }
    }
    /**
     * Returns true below API 23 without checking. On newer devices it returns true only when the
     * permission is granted.
     */
    public static boolean selfPermissionGranted(Context context,String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        try {
            int currentAPIVersion = Build.VERSION.SDK_INT;
            if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
                int iResult = ContextCompat.checkSelfPermission(context,permission);
                if(iResult == PackageManager.PERMISSION_GRANTED){
                    result = true;
                } else {
                    result = false;
                }
            }
        }catch (Exception e){

        }

        return result;
    }
}
