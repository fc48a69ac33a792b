package com.talranex.control;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rendaren.ipc.R;

/**
 * The QR-code scanner MainMenu opens to join a class: zxing's capture screen with the app's own
 * layout and a hint to scan the teacher's class code. The result goes back to MainMenu through
 * IntentIntegrator.
 */
public class CustomCaptureActivity extends CaptureActivity {

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_custom_capture);
        DecoratedBarcodeView barcodeView = findViewById(R.id.zxing_barcode_scanner);
        barcodeView.setStatusText(getString(R.string.str_scan_class_qrcode));
        return barcodeView;
    }
}
