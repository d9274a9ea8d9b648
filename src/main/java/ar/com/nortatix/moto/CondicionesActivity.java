/*
 * Shows the terms-and-conditions layout and adds an options menu for navigation. Up closes the
 * screen, and FAQ and terms each open their screen. Log out deletes the saved credentials file and
 * opens the login screen.
 */
package ar.com.nortatix.moto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class CondicionesActivity extends ActionBarActivity{
    ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        actionBar = getSupportActionBar();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_condiciones);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_condiciones, menu);
        return true;
    }

    /**
     * Handled items return true so the menu system stops there. Unknown ids fall through to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch(item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
            case R.id.action_FAQ:
                Intent i = new Intent(this, FAQActivity.class);
                startActivity(i);
                break;
            case R.id.action_TerminosYCondiciones:
                Intent j = new Intent(this, CondicionesActivity.class);
                startActivity(j);
                break;
            case R.id.action_LogOut:
                // userYPass holds the username and password that LoginActivity saves after a
                // successful login and reads back to fill its fields. Deleting it means the next
                // login screen starts empty.
                deleteFile("userYPass");
                //TODO - Detener el service
                Intent l = new Intent(this, LoginActivity.class);
                startActivity(l);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
