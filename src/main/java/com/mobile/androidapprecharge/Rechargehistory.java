package com.mobile.androidapprecharge;

/** The recharge history screen of the larger app; here only its name is used, as a log tag. */
public class Rechargehistory {
}
