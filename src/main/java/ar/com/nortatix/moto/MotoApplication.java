package ar.com.nortatix.moto;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

// Crash reports are sent as JSON to the Tracepot collector
@ReportsCrashes(formUri = "https://collector.tracepot.com/YOUR_TRACEPOT_APP_ID",
        httpMethod = HttpSender.Method.POST,
        mode = ReportingInteractionMode.TOAST,
        reportType = HttpSender.Type.JSON,
        resToastText = R.string.toast_crash)

public class MotoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The following line triggers the initialization of ACRA
        ACRA.init(this);

    }
}
