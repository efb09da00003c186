/*
 * Starts ServiceMediaScanner when its single image button is pressed. If that service is already
 * running, it shows a long toast instead.
 */
package com.quametia.trickstermod.tool;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quametia.trickstermod.R;
import com.quametia.trickstermod.TricksterUtils;
import com.quametia.trickstermod.service.ServiceMediaScanner;

public class MediaScannerTrigger extends BaseSettingsView implements View.OnClickListener
{
	private ImageButton scanButton;

	public MediaScannerTrigger(Context context)
	{
		this(context, null);
	}

	public MediaScannerTrigger(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MediaScannerTrigger(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		initView();
	}

	@Override
	protected void initView()
	{
		final LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.tool_media_scanner_trigger, this, true);

		// This button is the only click source, so onClick does not check which view was tapped.
		scanButton = (ImageButton) findViewById(R.id.btnFireMediaScanner);

		scanButton.setOnClickListener(this);

		setOrientation(VERTICAL);
		setPadding(0, 10, 0, 10);
	}

	@Override
	public void onClick(View v)
	{
		// Checking whether the service is running keeps a second scan from being started while one
		// is still in progress.
		if (TricksterUtils.isServiceRunning(getContext(), ServiceMediaScanner.class)) {
			app.showToastResId(R.string.media_scanner_already_running, Toast.LENGTH_LONG);
		} else {
			// The intent is built from app, the same object the service is then started from.
			final Intent intent = new Intent(app, ServiceMediaScanner.class);
			app.startService(intent);
		}
	}
}
