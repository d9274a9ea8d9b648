/*
 * Shows a dialog-style screen whose single button opens AceptacionActivity and then closes this
 * screen, so Back from the acceptance screen does not return here.
 */
package ar.com.nortatix.moto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DialogActivity extends Activity {
    Button btnVer;
    TextView txtPrincipal;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        btnVer = (Button) findViewById(R.id.buttonVer);
        btnVer.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                switch(v.getId())
                {
                    case R.id.buttonVer:
                        Intent i = new Intent(DialogActivity.this, AceptacionActivity.class);
                        // 123 matches the id LocationService uses both for its pedido notification
                        // and for the extra it attaches to that notification.
                        i.putExtra("notificationID", 123);
                        startActivity(i);
                        finish();
                        break;
                }
            }
        });


    }

}
