// Stand-in for the kd.bos host platform: looks up the application a form belongs to.
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.MetaFiles;

public class BizAppServiceHelp {

    // The project's forms all belong to its one app, the org app "15" (the id its parameters are saved under).
    private static final String ORG_APP_ID = "15";

    // The app of the form; null for a form the project does not have.
    public static String getAppIdByFormNum(String formNumber) {
        return MetaFiles.read(formNumber) == null ? null : ORG_APP_ID;
    }
}
