// Stand-in for the kd.bos host platform: looks up the application a form belongs to.
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNumber) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
