/*
 * Lists the SMS strategies; DEFAULT is the only constant.
 */
package com.valmeza.sms.constants;

public enum Strategy {
    DEFAULT
}
