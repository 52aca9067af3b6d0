/*
 * Holds one line of a diagnostic report in one of three shapes, picked by the constructor called:
 * a group result, a label/value pair or an item result. Each constructor records its shape in
 * kind.
 */
package com.symbol.selfdiagnostics;

public class ReportEntry {
    /**
     * kind is fixed by the constructor used and never changes afterwards.
     */
    public int kind; //1=group result, 2=label/value entry, 3=item result
    public String value, name, label, message;
    public int status;
    /**
     * No constructor sets correctiveActionTaken, so it starts false. Only the group-result
     * constructor sets finished.
     */
    public boolean correctiveActionTaken, finished;

    /**
     * Item result. finished stays false until TestItem.getResult sets it.
     */
    public ReportEntry(String parentName, String message, int status){
        this.name=parentName;
        this.message=message;
        this.status=status;
        this.kind=3;
    }

    public ReportEntry(String label, String value){
        this.label=label;
        this.value=value;
        this.kind=2;
        // Label/value entries always start untested (101).
        this.status=101;
    }

    public ReportEntry(String name, boolean finished, String message, int status){
        this.name=name;
        this.finished=finished;
        this.message=message;
        this.status=status;
        this.kind=1;
    }
}
