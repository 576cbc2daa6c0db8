package etaxi.com.taxilibrary;

/**
 * Plain stand-in for the account sign-in, which is not part of this project: the family member is
 * taken as signed in.
 */
public class DeviceInfo {

    public static boolean isLogin = true;
}
