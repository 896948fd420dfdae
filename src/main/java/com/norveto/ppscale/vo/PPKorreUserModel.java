package com.norveto.ppscale.vo;

/** A kitchen-scale user: account id and member id. */
public class PPKorreUserModel {
    public String userID;
    public String memberID;
    /** Body data the scale keeps with the user (KorreHelper's user record). */
    public int age;
    public com.dornenex.ppbase.vo.PPUserGender sex;
    /**
     * On the user frame each goes as two bytes, low byte first, with weights in hundredths: 60.5
     * kg goes as A217 (6050).
     */
    public int userHeight;
    public double weightKg;
    public double targetWeight;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getMemberID() {
        return memberID;
    }

    public void setMemberID(String memberID) {
        this.memberID = memberID;
    }
}
