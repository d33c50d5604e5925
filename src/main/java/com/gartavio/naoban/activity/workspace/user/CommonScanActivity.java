/*
 * Decodes one camera frame and hands the decoded text on. onCreate reads ScanMode (both bits by
 * default) and the frame path. scan then, on a new thread, takes the frame, restricts ZXing to the
 * chosen formats and decodes. The outcome returns to the main thread: decoded text opens
 * AcceptLoginActivity as the code extra, while any exception shows a toast. Both paths close this
 * screen.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.zxing.ScanListener;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import device.Camera;

/**
 * 扫一扫：识别二维码后打开登录授权界面。ScanMode 0x100 识别二维码，0x200 识别条形码（768 两者都识别）
 */
public class CommonScanActivity extends BaseActivity implements ScanListener {

    private static final int SCAN_QR_CODE = 0x100;
    private static final int SCAN_BAR_CODE = 0x200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_scan);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("扫一扫");
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        scan(getIntent().getIntExtra("ScanMode", SCAN_QR_CODE | SCAN_BAR_CODE), getIntent().getStringExtra("frame"));
    }

    /**
     * 在工作线程中取一帧图像并识别，结果回到主线程
     */
    private void scan(final int scanMode, final String framePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the main thread. Anything it throws is caught below and handled
                    // like a failed decode.
                    Camera.Frame frame = Camera.takeFrame(framePath);
                    List<BarcodeFormat> formats = new ArrayList<>();
                    // Each bit adds its formats independently. ScanMode 512 gives 512 & 256 = 0,
                    // so only CODE_128 and EAN_13 are tried, while 768 tries all three.
                    if ((scanMode & SCAN_QR_CODE) != 0) {
                        formats.add(BarcodeFormat.QR_CODE);
                    }
                    if ((scanMode & SCAN_BAR_CODE) != 0) {
                        formats.add(BarcodeFormat.CODE_128);
                        formats.add(BarcodeFormat.EAN_13);
                    }
                    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
                    // RGBLuminanceSource takes width, height and one packed RGB int per pixel, and
                    // HybridBinarizer turns that into black and white for the reader. decode
                    // throws when no code of the allowed formats is found.
                    final Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(frame.width, frame.height, frame.pixels))), hints);
                    // Result handling starts a screen and finishes this one, so it is posted to
                    // the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanResult(result, null);
                        }
                    });
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanError(e);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void scanResult(Result result, Bundle bundle) {
        Intent intent = new Intent(this, AcceptLoginActivity.class);
        intent.putExtra("code", result.getText());
        startActivity(intent);
        // Finishing keeps back navigation from returning to the scanner.
        finish();
    }

    @Override
    public void scanError(Exception e) {
        // The same message is shown for every failure, whether the frame could not be taken or no
        // code was found.
        Toast.show("未识别到二维码");
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_in_normalTitle_of_leftBtn) {
            finish();
        }
    }
}
