/*
 * Plain holder of one saved card's details as public strings, with no checks or behaviour.
 */
package com.garvira.pay.model;

/**
 * 用户已保存的银行卡.
 */
public class BankCard {
    public String cardNo;
    public String bankName;
    public String cardType;
    public String bankCode;
    public String flagSign;
    public String noAgree;
    public String icon;
    public String bindMobile;
    public String cardLength;
}
