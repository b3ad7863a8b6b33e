/*
 * Holds app-wide constants: the two preference file names, server endpoint addresses built by
 * appending script names to a base address and three subfolders of it, Google Drive link prefixes,
 * and relative save folders. It also provides helpers for random alphanumeric strings, timestamps
 * in whole seconds and exam folder paths.
 */
package com.ralroro.thepariksitcentral;

import android.app.Activity;

import java.io.File;
import java.security.SecureRandom;

public class Utils {
    public static final String PREFS_NAME="RalroroCentral";

    /**
     * This works even though url is declared below: both are compile-time constants, so the
     * concatenation is folded at compile time instead of reading a field that has not yet been
     * initialized.
     */
    public static final String webViewUrl = Utils.url+"androidApp/homepage/index.php";
    public static final String defaultZipSize = "8000000";
    public static final String url = "https://www.examcentre.example/exam/";
    public static final String root = url+"androidApp/exams/";
    public static final String root2 = url+"androidApp/studyMaterial/";
    public static final String root3 = url+"androidApp/additionalStuff/";
    /**
     * A Drive file id appended to this prefix gives a direct-download link, and appended to the
     * next one gives a viewer link.
     */
    public static final String prefixForGoogleDriveLinkDownload = "https://drive.google.com/uc?export=download&id=";
    public static final String prefixForGoogleDriveLinkView = "https://drive.google.com/open?id=";
    //Server Paths
    public static String password = "YOUR_PASSWORD";
    public static String username = "YOUR_USERNAME";

    /**
     * Second preference file, kept separate from PREFS_NAME; updatePreferences in LoginActivity
     * clears each file independently.
     */
    public  static final String PREFS_EXAM_MANAGEMENT = "RalroroExamManagement";

    /**
     * Exam endpoints hang off root, study material ones off root2, and account, site and chat ones
     * off root3.
     */
    public static final String verifyCredentialURL = root+"0.credentialVerification.php";
    public static final String sync_exams = root+"01.echoAllExam.php";
    public static final String submitExam = root+"03.submitExam.php";
    public static final String submitExam2 = root+"03.submitExamVersion2.php";
    public static final String download_zip = root+"01.downloadZip.php";
    public static final String downloadAnalysisPdf = root+"15.pdfDownloadSolutionGenerator.php";
    public static final String allAnalysis = root+"11.echoAllAnalysis.php";
    public static final String getFolderContent = root2+"12.getFolderContent.php";
    public static final String downloadpdfVideo = root2+"13.downloadVideoNTheory.php";
    public static final String feedbackSubmit = root3+"401.feedback.php";
    public static final String officialTimeTableWebsite = root3+"403.timeTable.php";
    public static final String officialWebsite = root3+"400.officialSite.php";
    public static final String firebaseToken = root3+"405.updateToken.php";
    public static final String logouturl = root3+"406.LogoutDeleteToken.php";
    public static final String checkUpdates = root3+"404.checkForUpdates.php";
    public static final String chatlisturl = root3+"801.supplyChatNode.php";
    public static final String getProfilePic = root3+"804.getProfilePic.php";
    public static final String updateProfile = root3+"802.updateProfile.php";
    public static final String updateProfilePic = root3+"803.updateProfilePic.php";

    //under Study
    public static final String studySubject=url+"androidApp/study/11.returnSubjects.php";

    //FileSave Locations
    public static final String pdfSave="RALRORO-CENTRAL/ANALYSIS/";
    /**
     * Save folders are relative paths ending in a slash, so a file name can be appended directly.
     */
    public static final String studyMaterialSave="RALRORO-CENTRAL/Study Materials/";
    public static final String tempSave="RALRORO-CENTRAL/temp/";
    /**
     * Each character is drawn uniformly from the 62 letters and digits using SecureRandom; a size
     * of 8 gives 8 characters, 0 gives an empty string, and a negative size throws when the
     * StringBuilder is created.
     */
    public static String randomString(int sizeOfRandomString)
    {
        String ALLOWED_CHARACTERS ="0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random=new SecureRandom();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    public static String getCurrentTimestamp(){
        // Integer division drops the milliseconds, so 1700000000999 ms becomes "1700000000".
        Long stamp = System.currentTimeMillis()/1000;
        return stamp.toString();
    }

    public static final String sendWatchHour =  url+"androidApp/study/13.trackStudy.php";
    public static final String smSubjects=  root2+"11.returnSubjects.php";
    public static final String fetchstudySubject=  url+"androidApp/study/12.getFileLinks.php";


    public static File getDirectoryForExams(Activity activity, String folderName) {
        // Exam folder inside the app's internal files directory.
        File file = new File(activity.getFilesDir(), "RALRORO-CENTRAL"+ File.separator+"ZIPS"+ File.separator + folderName);
        // Only the path is built; the folders are not created here, so a caller must create them
        // before writing.
        return file;
    }
}
