package com.symbol.selfdiagnostics;

public class TestResult2 {
    /**
     * kind is fixed by the constructor used and never changes afterwards.
     */
    public int kind; //1=group result, 2=label/value entry, 3=item result
    public String value, name, label, message;
    public int status;
    public boolean correctiveActionTaken, finished;

    /**
     * Item result. finished stays false until TestItem.getResult sets it.
     */
    public TestResult2(String parentName, String message, int status){
        this.name=parentName;
        this.message=message;
        this.status=status;
        this.kind=3;
    }

    public TestResult2(String label, String value){
        this.label=label;
        this.value=value;
        this.kind=2;
        // Label/value entries always start untested (101).
        this.status=101;
    }

    public TestResult2(String name, boolean finished, String message, int status){
        this.name=name;
        this.finished=finished;
        this.message=message;
        this.status=status;
        this.kind=1;
    }
}
