/*
 * Shows the activity_test_fq layout and adds a new FourSqaureSearchFragment, untagged, into its
 * fragmentContainer each time onCreate runs.
 */
package com.ralrivio.food;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralrivio.food.fragment.FourSqaureSearchFragment;

public class TestFQActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_fq);

        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, new FourSqaureSearchFragment(), null).commit();
    }
}
