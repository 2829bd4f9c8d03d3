/*
 * Builds the URLs for the web service requests, each a script path under the server address.
 */
package net.dralevo.aioha.aiohome;

public class Utils {
    /**
     * Concatenated when Utils is first initialized, from Splash_Activity.server_ip; a later change
     * to server_ip does not alter any of these constants.
     */
    public static final String BASE_IP = "http://"+ Splash_Activity.server_ip +"/";

    public static final String  Setpassword_URL = BASE_IP+"appliedhome_cloud/setpassword.php";
    public static final String LOGIN_URL = BASE_IP+"appliedhome_cloud/login.php";
    public static final String Check_USR = BASE_IP+"appliedhome_cloud/checkuser.php";
    public static final String Get_Data = BASE_IP+"appliedhome_cloud/getdata.php";
    public static final String Turn_OFF = BASE_IP+"appliedhome_cloud/turnoffall.php";
    public static final String Night_MODE = BASE_IP+"appliedhome_cloud/Nightmode.php";
    public static final String Get_STATUS = BASE_IP+"appliedhome_cloud/getstatus.php";
    public static final String Get_STATUS_Action = BASE_IP+"appliedhome_cloud/getstatus_action.php";
    public static final String Get_Temp = BASE_IP+"appliedhome_cloud/gettemp.php";
    public static final String Set_Temp = BASE_IP+"appliedhome_cloud/settemp.php";
    public static final String Doaction = BASE_IP+"appliedhome_cloud/setIO.php";

}
