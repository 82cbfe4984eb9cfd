/*
 * Decides whether the app counts as licensed, and gives the edition's display name, package name
 * and contact address from string resources. isFreeVersion delegates to isUnlicensed, which
 * compares a key built from a stored preference with the contents of a file in the app's private
 * files directory. A missing piece, a mismatch or any thrown exception makes the result unlicensed
 * (true).
 */
package com.quadetra.screenshotnew.util;

import android.content.Context;

import com.quadetra.screenshotnew.R;
import com.quadetra.screenshotnew.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class LicenseUtils {


    /**
     * Any edition other than "paid" gets the free name, and a null edition throws
     * NullPointerException; getPackageNameForEdition follows the same rule.
     */
    public static String getAppNameForEdition(Context context,String edition) {
        if (edition.equals("paid")) {
            return context.getResources().getString(R.string.screenshot_easy_pro);
        } else if (edition.equals("free")) {
            return context.getResources().getString(R.string.screenshot_easy);
        } else {
            return context.getResources().getString(R.string.screenshot_easy);
        }
    }

    public static String getPackageNameForEdition(Context context,String edition) {
        if (edition.equals("paid")) {
            return context.getResources().getString(R.string.package_name_paid);
        } else if (edition.equals("free")) {
            return context.getResources().getString(R.string.package_name);
        } else {
            return context.getResources().getString(R.string.package_name);
        }
    }


    public static String getContactEmail(Context context) {
        return context.getResources().getString(R.string.contact_email_android);
    }


    public static boolean isFreeVersion(Context context) {
        return isUnlicensed(context);
    }

    public static boolean isUnlicensed(Context context) {
        try {
            String licenseFilePath = context.getFilesDir()+"/libss4";
            if(licenseFilePath==null || licenseFilePath.equals("")){
                return true;//no license found, thus unlicensed
            }
            File licenseFile = new File(licenseFilePath);

            if(!licenseFile.exists()){
                return true;//no license file found, thus unlicensed
            }

            String storedUniqueId = new Preferences(context).getString("unique_id_gen","").trim();
            // An id longer than 17 characters keeps the substrings below within range.
            if(storedUniqueId==null || storedUniqueId.equals("") || storedUniqueId.length()<=17){
                return true;//no storedUniqueId found, thus unlicensed
            }
            storedUniqueId = storedUniqueId.trim();


            // For the id "abcdefghijklmnopqr", this yields "fghi" + "mnopq" + "ds" + "b" =
            // "fghimnopqdsb".
            String imei_newString = storedUniqueId.substring(5,9) + storedUniqueId.substring(12,17)+"ds"+storedUniqueId.substring(1,2);




            BufferedReader br = new BufferedReader(new FileReader(licenseFile));
            String line;

            String cachedLicense = "";

            // Lines are trimmed and joined with no separator, so line breaks in the file do not
            // affect the match.
            while ((line = br.readLine()) != null) {
                cachedLicense += line.trim();
            }

            try{br.close(); }catch (Exception e){}catch (Error e){}

            cachedLicense = cachedLicense.trim();

            // Drops the first 3 and last 2 characters; "XYZfghimnopqdsbAB" becomes "fghimnopqdsb"
            // and matches the example key.
            if(cachedLicense!=null && !cachedLicense.equals("") && cachedLicense.length()>10){
                cachedLicense = cachedLicense.substring(3,cachedLicense.length()-2).trim();

                if(cachedLicense.equals(imei_newString.trim())){
                    return false;//valid license
                }
                else{
                    return true;//invalid license
                }

            }


        }catch (Exception e){



        }catch (Error e){



        }

        // Reached when the file content is 10 characters or fewer, or when a read failure was
        // caught above.
        return true;
    }

}
