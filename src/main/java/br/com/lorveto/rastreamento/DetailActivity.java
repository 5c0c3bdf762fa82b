package br.com.lorveto.rastreamento;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts DetailFragment for the vehicle whose row id comes as the "position" extra. The fragment
 * sets its own toolbar.
 */
public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first create: after recreation the fragment manager restores DetailFragment
        // itself, and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DetailFragment.newInstance(getIntent().getExtras())).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
