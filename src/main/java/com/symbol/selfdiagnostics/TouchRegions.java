/*
 * Keeps twenty rectangles and twenty matching flags, all created in the constructor with empty
 * bounds and false flags. allFlagsSet is true only once every flag has been set.
 */
package com.symbol.selfdiagnostics;

import android.graphics.Rect;

public class TouchRegions {

    private Rect[] regions;
    private boolean[] flags;

    public Rect getRegion(int index){
        // Returns the stored Rect itself, so a caller's changes alter the region. Indexes outside
        // 0 to 19 throw.
        return regions[index];
    }

    public void setRegion(int index, int left, int top, int right, int bottom){
        this.regions[index].set(left, top, right, bottom);
    }

    public void setFlag(int index, boolean value){
        flags[index]=value;
    }

    public boolean allFlagsSet(){
        boolean result=false;
        // Returns false at the first unset flag, so true requires all 20 to be set.
        for(int i=0;i < 20; i++){
            if(!this.isFlag(i)){
                return false;
            }else{
                result=true;
            }
        }
        return result;
    }

    TouchRegions(){
        regions = new Rect[20];
        flags = new boolean[20];
        for(int i=0;i < 20; i++){
            regions[i]=new Rect();
            flags[i]=false;
        }
    }

    public boolean isFlag(int index){
        return flags[index];
    }
}
