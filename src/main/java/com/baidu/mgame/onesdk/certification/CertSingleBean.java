/*
 * Holds certification state: an adult status, an elapsed time and a total time that defaults to
 * 3420, plus a flag isNotNetOrNotVer.
 */
package com.baidu.mgame.onesdk.certification;

public class CertSingleBean {
    private int adult;
    private int alreadyTime;
    private int totalTime;
    private boolean isNotNetOrNotVer;

    public CertSingleBean() {
        this.adult = 0;
        this.alreadyTime = 0;
        this.totalTime = 3420;
        this.isNotNetOrNotVer = false;
    }


    /**
     * Unlike the no-argument constructor, which leaves the flag false, this one takes the adult
     * status from the caller and sets isNotNetOrNotVer to true through its setter.
     */
    public CertSingleBean(int status) {
        this.alreadyTime = 0;
        this.totalTime = 3420;
        this.isNotNetOrNotVer = false;
        this.adult = status;
        this.setNotNetOrNotVer(true);
    }

    public int getAdult() {
        return adult;
    }

    public void setAdult(int adult) {
        this.adult = adult;
    }

    public int getAlreadyTime() {
        return alreadyTime;
    }

    public void setAlreadyTime(int alreadyTime) {
        this.alreadyTime = alreadyTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }

    public boolean isNotNetOrNotVer() {
        return isNotNetOrNotVer;
    }

    public void setNotNetOrNotVer(boolean notNetOrNotVer) {
        isNotNetOrNotVer = notNetOrNotVer;
    }
}
