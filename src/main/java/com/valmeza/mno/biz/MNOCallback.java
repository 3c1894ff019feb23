/*
 * Receives the MNOResult that an MNO operation reports.
 */
package com.valmeza.mno.biz;

import com.valmeza.mno.bean.MNOResult;

public interface MNOCallback {

    void onResult(MNOResult result);
}
