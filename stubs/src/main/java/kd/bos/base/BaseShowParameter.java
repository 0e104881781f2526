// Stand-in for the kd.bos host platform: the show parameter of a base-data edit form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
