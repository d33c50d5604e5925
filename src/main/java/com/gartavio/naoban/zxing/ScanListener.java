/*
 * Callback pair for a scan: the decoded zxing Result with a Bundle, or the exception that ended
 * it.
 */
package com.gartavio.naoban.zxing;

import android.os.Bundle;

import com.google.zxing.Result;

/**
 * 扫描反馈接口
 */
public interface ScanListener {

    void scanResult(Result result, Bundle bundle);

    void scanError(Exception e);
}
