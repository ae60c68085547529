/*
 * Static helpers and shared booking state for the app's screens. The time formatters turn
 * epoch-second strings or dates into text in the current patient's timezone, and they return the
 * input unchanged on any failure. The remaining helpers check connectivity, work out MIME types,
 * copy picked content into app storage, save and rotate bitmaps, and show dialogs on the main
 * thread. The public static appointment fields carry one booking between screens:
 * setAppointmentTypeIsVirtual starts a new booking, setEditAppointmentTypeIsVirtual starts an
 * edit, and clearAudioVideoList empties the attachment lists.
 */
package com.zalvalor.freestate.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.application.Global;
import com.zalvalor.freestate.models.FamilyMemberData;
import com.zalvalor.freestate.models.VideoSessionData;
import com.zalvalor.freestate.models.documents.FileData;
import com.zalvalor.freestate.singleton.dataSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class GlobalMethods {

    /**
     * Mutable booking state shared by every caller in the process; setAppointmentTypeIsVirtual
     * resets it to empty, but setEditAppointmentTypeIsVirtual keeps it.
     */
    public static String SELECTED_APPOINTMENT_SLOT = "";
    public static String SELECTED_APPOINTMENT_SLOT_END = "";
    public static String APPOINTMENT_RESERVATION_ID = "";

    public static String APPOINTMENT_SPECIALIST_PLAN_FEES = "sub-specialist-plan";
    public static boolean SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL = true;  //true = virtual, false = face to face
    public static boolean IS_APPOINTMENT_EDIT = false;  //true = edit, false = create new
    public static String APPOINTMENT_TOPIC = "";
    /**
     * These two lists are emptied in place by clearAudioVideoList, so any reference a caller holds
     * to them is emptied as well.
     */
    public static List<VideoSessionData> PATIENT_MEDICAL_RECORDING = new ArrayList<>();
    public static List<FileData> APPOINTMENT_FILE_List = new ArrayList<>();
    public static JSONObject EDIT_APPOINTMENT_DATA;
    public static boolean IS_APPOINTMENT_SPECIALIST = false;
    public static boolean APPOINTMENT_AFTER_PLAN = false;
    public static FamilyMemberData APPOINTMENT_FAMILY_MEMBER;

    public static String DATE_FORMAT_MMMM_DD_YYYY_AA = "MMMM dd, yyyy hh:mm aa";
    public static String DATE_FORMAT_MM_DD_YYYY_AA = "MM/dd/yyyy hh:mm aa";
    public static String DATE_FORMAT_MM_DD_YYYY = "MM/dd/yyyy";
    public static String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";
    public static final String DATE_FORMAT_YYYY_MM_DD_HH_AA = "yyyy-MM-dd HH:mm";
    public static String DATE_FORMAT_MMMM_DD_YYYY = "MMMM dd, yyyy";
    /**
     * Uses the 12-hour clock with an AM/PM marker and no zone; the ZZ variant below appends the
     * zone name.
     */
    public static String DATE_FORMAT_HH_MM_Z = "hh:mma";
    public static String DATE_FORMAT_HH_MM_ZZ = "hh:mma z";
    public static String DATE_FORMAT_E_MMMM_DD_YYYY_HH_MM = "E,MMMM dd,yyyy, hh:mma";
    public static String DATE_FORMAT_MMM_DD_YYYY = "MMM dd,yyyy";
    /**
     * kk counts hours from 1 to 24, so midnight prints as 24 rather than 00.
     */
    public static String DATE_FORMAT_KK_MM = "kk:mm";
    public static String DATE_FORMAT_MM_SS = "mm:ss";
    public static String DATE_FORMAT_MMM_DD_YYYY_AA = "MMM dd, yyyy hh:mma z";
    /**
     * Four digits with no separator, for example 0930 or 1745.
     */
    public static String DATE_FORMAT_HH_MM = "HHmm";

    public static String getTimeFormatFromTime(String createdAt, String dateFormat) {
        String Formated_created_at = createdAt;

        try {
            // The input is epoch seconds, so it is scaled to milliseconds; "1500" becomes
            // 1,500,000 ms. Non-numeric input throws here, and the catch returns the original
            // string.
            Long created_at = Long.parseLong(createdAt);
            SimpleDateFormat sdfNepal;
            // TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad patient
            // timezone shifts the output instead of failing.
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date dFormat = new Date(created_at * 1000);
            sdfNepal = new SimpleDateFormat( dateFormat,Locale.US);
            sdfNepal.setTimeZone(tz);
            Formated_created_at = sdfNepal.format(dFormat);
        } catch (Exception e) {
        }
        return  Formated_created_at;
    }
    /**
     * Same conversion as getTimeFormatFromTime: epoch seconds in, patient-timezone text out, and
     * the raw input back on any exception.
     */
    public static String getTimeFormatFromSlotTime(String slotTime, String dateFormat) {
        String Formated_created_at = slotTime;

        try {
            Long created_at = Long.parseLong(slotTime);
            SimpleDateFormat sdfNepal;
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date dFormat = new Date(created_at * 1000);
            sdfNepal = new SimpleDateFormat( dateFormat,Locale.US);
            sdfNepal.setTimeZone(tz);
            Formated_created_at = sdfNepal.format(dFormat);
        } catch (Exception e) {
        }
        return  Formated_created_at;
    }

    public static String getTimeFormatFromDate(Date slotTime, String dateFormat) {
        // The fallback is Date.toString(), or "null" for a null date, because the concatenation
        // runs before the try block.
        String Formated_created_at = "" + slotTime;
        try {
            SimpleDateFormat sdfNepal;
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date dFormat = new Date(slotTime.getTime());
            sdfNepal = new SimpleDateFormat(dateFormat, Locale.US);
            sdfNepal.setTimeZone(tz);
            Formated_created_at = sdfNepal.format(dFormat);
        } catch (Exception e) {
        }
        return  Formated_created_at;
    }
    /**
     * The input is parsed and formatted in the patient's timezone, so a date with no time (a date
     * of birth) keeps its day.
     */
    public static String getTimeFormatFromDateFormat(String givenDate,String inPutFormat, String outPutFormat) {
        String Formated_created_at = ""+givenDate;
        try {
            SimpleDateFormat sdfNepal;
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            SimpleDateFormat inFormat = new SimpleDateFormat(inPutFormat, Locale.US);
            inFormat.setTimeZone(tz);
            // If the input does not match inPutFormat, parse throws and the method returns
            // givenDate unchanged.
            Date dFormat = inFormat.parse(givenDate);
            sdfNepal = new SimpleDateFormat(outPutFormat, Locale.US);
            sdfNepal.setTimeZone(tz);
            Formated_created_at = sdfNepal.format(dFormat);
        } catch (Exception e) {
        }
        return  Formated_created_at;
    }

    public static void printLogError(String classname, String message){
        Log.e("==="+classname+"===", "======================="+message);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Returns "0" when no network or capability data is available, otherwise the speed number with
     * a suffix: "-M" for cellular and "-W" for Wi-Fi.
     */
    public static String checkNetworkSpeed(boolean isShowMessage) {
        String networkSpeedType = "0";
        ConnectivityManager connectivityManager = (ConnectivityManager) Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo  activeInfo = connectivityManager.getActiveNetworkInfo();
        try {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc == null) {
                networkSpeedType = "0";
            }
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                int upSpeedKbps = nc.getLinkUpstreamBandwidthKbps();
                // Dividing the upstream kbps figure by 1024 gives whole units: 40960 gives 40 and
                // the result "40-M", while 20480 gives 20, which is below 30 and shows the slow
                // toast.
                int upSpeedMbps = upSpeedKbps / 1024;
                Log.e("===upSpeed==","=========upSpeed============"+upSpeedMbps);
                if (isShowMessage && upSpeedMbps < 30) {
                    Toast.makeText(Global.getInstance(), Global.getInstance().getString(R.string.internet_slow), Toast.LENGTH_SHORT).show();
                }
                networkSpeedType = upSpeedMbps + "-M";
            } else if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                int upSpeedKbps = nc.getLinkUpstreamBandwidthKbps();
                int upSpeedMbps = upSpeedKbps / 8 / 1024;
                WifiManager wifiManager = (WifiManager) Global.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo sdf = wifiManager.getConnectionInfo();
                if (sdf != null) {
                    // On Wi-Fi the result comes from the adapter's link speed rather than the
                    // capability bandwidth, and a value under 50 triggers the slow toast.
                    Integer linkSpeed = sdf.getLinkSpeed();
                    Log.e("===linkSpeed==", "=========WIFI linkSpeed============" + linkSpeed);
                    if (isShowMessage && linkSpeed < 50) {
                        Toast.makeText(Global.getInstance(), Global.getInstance().getString(R.string.internet_slow), Toast.LENGTH_SHORT).show();
                    }
                    networkSpeedType = linkSpeed + "-W";
                }
            }
        } catch (Exception e) {
        }
        return networkSpeedType;
    }

    /**
     * Only the first character is changed, so "jOHN" becomes "JOHN"; null and empty input come
     * back as they are.
     */
    public static String capitalizeFirstLetter(String original) {
        if (original == null || original.length() == 0) {
            return original;
        }
        return original.substring(0, 1).toUpperCase() + original.substring(1);
    }
    /**
     * Starts a new booking: the slot chosen earlier is cleared, because it may not be valid for
     * the other visit type.
     */
    public static void setAppointmentTypeIsVirtual(boolean isVirtual) {
        SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL = isVirtual;
        SELECTED_APPOINTMENT_SLOT = "";
        IS_APPOINTMENT_EDIT = false;
    }
    /**
     * Starts an edit: the selected slot is kept, so the existing booking's slot stays chosen.
     */
    public static void setEditAppointmentTypeIsVirtual(boolean isVirtual) {
        SELECTED_APPOINTMENT_TYPE_IS_VIRTUAL = isVirtual;
        IS_APPOINTMENT_EDIT = true;
    }

    public static void showMessageDialog(String message) {

        // Posting to the main looper lets this be called from any thread, since dialogs must be
        // built on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog attaches to the chat activity when one is recorded and otherwise
                    // to the main activity, and any failure to build or style it is swallowed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(dataSingleton.getInstance().chatActivity != null ? dataSingleton.getInstance().chatActivity : dataSingleton.getInstance().main);
                    builder.setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {


                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    TextView messageText = (TextView) alert.findViewById(android.R.id.message);
                    if (messageText != null)
                        messageText.setGravity(Gravity.CENTER);
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Global.getInstance().getResources().getColor(R.color.black));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Global.getInstance().getResources().getColor(R.color.black));
                } catch (Exception ignored) {
                }
            }
        });

    }


    /*
     * This method is used to set HTML coded text
     */
    public static void setHTMLText(TextView tvTextView, String strValue) {


        tvTextView.setText(Html.fromHtml(strValue,Html.FROM_HTML_MODE_COMPACT));
    }

    public static String getType(final String url)
    {
        String type = "*/*";
        final int extIndex = url.lastIndexOf('.');
        if (extIndex == -1)
        {
            return type;
        }
        final String ext = url.substring(extIndex+1, url.length());
        if (ext.equalsIgnoreCase("mp3")) { return "audio/mpeg"; }
        if (ext.equalsIgnoreCase("aac")) { return "audio/aac"; }
        if (ext.equalsIgnoreCase("wav")) { return "audio/wav"; }
        if (ext.equalsIgnoreCase("ogg")) { return "audio/ogg"; }
        if (ext.equalsIgnoreCase("mid")) { return "audio/midi"; }
        if (ext.equalsIgnoreCase("midi")) { return "audio/midi"; }
        if (ext.equalsIgnoreCase("wma")) { return "audio/x-ms-wma"; }
        if (ext.equalsIgnoreCase("mp4")) { return "video/mp4"; }
        if (ext.equalsIgnoreCase("avi")) { return "video/x-msvideo"; }
        if (ext.equalsIgnoreCase("wmv")) { return "video/x-ms-wmv"; }
        if (ext.equalsIgnoreCase("png")) { return "image/png"; }
        if (ext.equalsIgnoreCase("jpg")) { return "image/jpeg"; }
        if (ext.equalsIgnoreCase("jpe")) { return "image/jpeg"; }
        if (ext.equalsIgnoreCase("jpeg")) { return "image/jpeg"; }
        if (ext.equalsIgnoreCase("gif")) { return "image/gif"; }
        if (ext.equalsIgnoreCase("xml")) { return "text/xml"; }
        if (ext.equalsIgnoreCase("txt")) { return "text/plain"; }
        if (ext.equalsIgnoreCase("cfg")) { return "text/plain"; }
        if (ext.equalsIgnoreCase("csv")) { return "text/plain"; }
        if (ext.equalsIgnoreCase("conf")) { return "text/plain"; }
        if (ext.equalsIgnoreCase("rc")) { return "text/plain"; }
        if (ext.equalsIgnoreCase("htm")) { return "text/html"; }
        if (ext.equalsIgnoreCase("html")) { return "text/html"; }
        if (ext.equalsIgnoreCase("pdf")) { return "application/pdf"; }
        if (ext.equalsIgnoreCase("apk")) { return "application/vnd.android.package-archive"; }
        return type;
    }

    /**
     * Copies the content behind the URI into filesDir/freestate and returns the target path. The
     * path is returned even if the copy threw, so the file there may be missing or partial.
     */
    public static String getGalleryNewPath(final Context context, final Uri uri) {
        File parentDir =  new File(context.getFilesDir() + "/freestate");
        if (!parentDir.exists()) {
            // mkdir creates one level only, which is enough here because getFilesDir already
            // exists.
            parentDir.mkdir();
        }
        File newFile = new File(parentDir.getAbsolutePath(), getLocalFileName(context, uri));
        try {
            OutputStream outputStream = new FileOutputStream(newFile);

            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            copy(inputStream, outputStream);
            outputStream.close();
            inputStream.close();
        } catch (Exception ignored) {
        }
        return newFile.getPath();
    }

    private static String getLocalFileName(final Context context, final Uri uri) {
        // Taking getName() of the display name keeps only its last path segment, so "a/b.jpg" is
        // stored as "b.jpg" inside the app folder.
        String name = new File(String.valueOf(getGalleryFileName(context, uri))).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            // The fallback name is "FILE_" plus a 14-digit timestamp and the extension from the
            // MIME type; the extension may be empty, which leaves a trailing dot.
            return "FILE_" + getTimestampString() + "." + getExtension(context, uri);
        }
        return name;
    }

    /**
     * Copies until read returns 0 or -1. Neither stream is closed here, so the caller must close
     * both.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
    }

    public static String getGalleryFileName(final Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // A null cursor, a missing DISPLAY_NAME column or an empty result all throw, and each
            // of these leads to the generated fallback name.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            int column = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            return cursor.getString(column);
        } catch (Exception e) {
            return "FILE_" + getTimestampString() + "." + getExtension(context, uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getExtension(final Context context, Uri uri) {
        // An unknown or null MIME type yields no extension, and the method returns an empty string
        // in that case.
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        return extension == null ? "" : extension;
    }

    public static String getTimestampString() {
        Calendar calendar = Calendar.getInstance();
        // The spaces are removed after formatting, which gives 14 digits such as yyyyMMddhhmmss.
        // Because hh is the 12-hour clock, a morning time and the matching evening time give the
        // same digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd hh mm ss", Locale.US);
        return sdf.format(calendar.getTime()).replace(" ", "");
    }

    /**
     * Empties the attachment lists shared between the appointment screens in place.
     */
    public static void clearAudioVideoList(){
        GlobalMethods.PATIENT_MEDICAL_RECORDING.clear();
        GlobalMethods.APPOINTMENT_FILE_List.clear();
    }
    public static void GlobalLogs(String logsPath , String message){
        Log.e(logsPath ,message);
    }

    /**
     * Opens the given URL in an external app.
     */
    public static void openWebLink( String url ,Context mContext) {
        if (url != null){
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the whole days from the timestamp to now, truncated toward zero. 36 hours ago gives
     * 129,600,000 / 86,400,000 = 1, a future time gives a negative number, and bad input gives 0.
     */
    public static int dateDifference(String createdAt) {
        int day = 0;
        try {
            Date startDate = new Date();
            Long created_at = Long.parseLong(createdAt);
            Date endDate = new Date(created_at * 1000);
            SimpleDateFormat dateFormat = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_YYYY_MM_DD, Locale.US);
            long difference = startDate.getTime() - endDate.getTime();
            long days = (difference / (1000*60*60*24));
            day=(int) days;
        } catch (Exception e) {
        }
        return  day;
    }

    public static void downloadFile(Context mContext, String url, String fileName, String notificationDescription) {
        // DownloadManager does the transfer in the background and shows a notification when it
        // finishes; the request is only queued when the service is available.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        GlobalMethods.getGalleryFileName(mContext,Uri.parse(url));
        request.setDescription(notificationDescription);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        if(manager!=null) {
            manager.enqueue(request);
        }
    }

    /**
     * Writes the bitmap to filesDir as attachment_HHmmss plus an extension. Two calls within the
     * same second write to the same file.
     */
    public static File uploadImage(Context mContext, Bitmap imageUrl) {
        String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        File imgFile = new  File(mContext.getFilesDir(),"attachment_"+timeStamp+".jpg");
        try {
            imgFile.createNewFile();
        }catch (IOException e){
        }
        Bitmap image = imageUrl;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 0 has no effect for PNG, which is lossless.
        image.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] b = bos.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imgFile);
        }catch (FileNotFoundException e){
        }

        try {
            fos.write(b);
            fos.flush();
            fos.close();
        } catch (IOException ignored) {

        }
        return imgFile;
    }

    /**
     * Compares calendar days only: the date is reduced to yyyy-MM-dd in the default timezone and
     * checked against today. Below API 26 this always returns false.
     */
    public static boolean isBeforeToday(Date date) {
        SimpleDateFormat newFormat = new SimpleDateFormat(GlobalMethods.DATE_FORMAT_YYYY_MM_DD, Locale.ENGLISH);
        String input = newFormat.format(date);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return LocalDate
                    .parse(input, DateTimeFormatter.ofPattern(GlobalMethods.DATE_FORMAT_YYYY_MM_DD, Locale.ENGLISH))
                    .isBefore(LocalDate.now());
        }
        return  false;
    }
    /**
     * True only when the epoch-second timestamp is strictly later than now. The comparison is
     * between instants, so the timezone setup does not change the result, and bad input returns
     * false.
     */
    public static boolean isFeatureDateTime(String createdAt) {

        try {
            Date today = new Date();
            Long created_at = Long.parseLong(createdAt);
            SimpleDateFormat sdfNepal;
            TimeZone tz = TimeZone.getTimeZone(dataSingleton.getInstance().currentPatient.getTimezone());
            Date dFormat = new Date(created_at * 1000);
            sdfNepal = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.US);
            if (tz != null) {
                sdfNepal.setTimeZone(tz);
            }

            if (dFormat.getTime() > today.getTime()) {
                return true;
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only the three rotation tags are handled. Mirrored or transposed orientations, a missing tag
     * or an unreadable file all return the bitmap unchanged.
     */
    public static Bitmap fixImageOrientation(Bitmap bitmap, String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED
            );

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                default:
                    return bitmap;
            }
        } catch (Exception e) {
            return bitmap;
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap is created; for 90 or 270 degrees its width and height are swapped relative
        // to the source.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap mirrorFlipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        // Scaling x by -1 mirrors the image left to right; createBitmap translates the result back
        // into view.
        matrix.postScale(-1f, 1f);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reports whether the active network declares internet capability, which is not the same as
     * checking that the internet can actually be reached.
     */
    public static boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Global.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        return false;
    }

}
