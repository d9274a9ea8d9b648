/*
 * Shows the activity_faq layout and nothing else; it reads no data and has no actions.
 */
package ar.com.nortatix.moto;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class FAQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
    }
}
