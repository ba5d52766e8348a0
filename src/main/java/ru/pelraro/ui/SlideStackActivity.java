package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.my.mail.R;

/**
 * The launcher: the mail screen with its toolbar.
 */
public class SlideStackActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_stack_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}
}
