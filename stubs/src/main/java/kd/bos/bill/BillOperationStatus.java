// Stand-in for the kd.bos host platform: the status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT
}
