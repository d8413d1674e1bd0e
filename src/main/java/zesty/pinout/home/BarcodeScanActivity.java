/*
 * Replaces the scanner library's default capture screen with the app's barcode_scan layout and
 * returns its scan view.
 */
package zesty.pinout.home;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.CompoundBarcodeView;

import zesty.pinout.R;

public class BarcodeScanActivity extends CaptureActivity {

    @Override
    protected CompoundBarcodeView initializeContent() {
        setContentView(R.layout.barcode_scan);
        return (CompoundBarcodeView)findViewById(R.id.barcode_scan_view);
    }
}
