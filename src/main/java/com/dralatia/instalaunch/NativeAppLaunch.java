/*
 * Opens a Facebook page or an Instagram profile from the activity Unity currently holds. Each
 * method first tries the network's own app and falls back to a browser view of the web address.
 * Both methods read UnityPlayer.currentActivity at call time and keep no state between calls.
 */
package com.dralatia.instalaunch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class NativeAppLaunch {
	public NativeAppLaunch() {

    }
	
    public void LaunchFB(String fbpage){
    	Activity activity = UnityPlayer.currentActivity;
        try {
            // get the Facebook app if possible
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" +fbpage)));
        } catch (Exception e) {
            // no Facebook app found, open the website
        	activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" +fbpage)));
        }
    }

    public void LaunchInsta(String myinsta_link) {
    	Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // test if instagram is installed or not
            if (activity.getPackageManager().getPackageInfo("com.instagram.android", 0) != null) {
                if (myinsta_link.endsWith("/")) {
                    myinsta_link = myinsta_link.substring(0, myinsta_link.length() - 1);
                }
                final String urlName = myinsta_link.substring(myinsta_link.lastIndexOf("/") + 1);
                // launch instagram on user profile screen
                intent.setData(Uri.parse("http://instagram.com/_u/" + urlName));
                // Pinning the package makes the intent open in the Instagram app rather than
                // offering a chooser.
                intent.setPackage("com.instagram.android");
                activity.startActivity(intent);
                return;
            }
        } catch (Exception e) {
        }
        // launch instagram link on browser
        intent.setData(Uri.parse(myinsta_link));
        // The browser uses the link as given, or trimmed of its trailing slash if the app branch
        // got that far before failing.
        activity.startActivity(intent);
    }
  
}
