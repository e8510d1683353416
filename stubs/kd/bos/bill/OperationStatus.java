/*
 * Stand-in for the platform's OperationStatus: the status a page is opened in.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW
}
