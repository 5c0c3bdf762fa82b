/*
 * Adds the filter fragment to the content view only on first creation, since after recreation the
 * fragment manager brings it back, and finishes when the toolbar's up arrow is pressed.
 */
package br.com.lorveto.rastreamento;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts FilterFragment, which sets its own toolbar.
 */
public class FilterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FilterFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
