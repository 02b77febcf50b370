package com.pelrira.awfax;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

public class MainActivity extends Activity {
	Handler mHTimer;
	/**
	 * Once per second, pulls the service bitmap and current row into the view and reschedules
	 * itself; mAService is null until the binding completes, and the view waits for it.
	 */
	private Runnable mRTimer=new Runnable(){
		@Override
		public void run(){
			if (mAService != null){
				mfaxview.mFaxBmp=mAService.faxBmp;
				mfaxview.ify=mAService.iy;
				mfaxview.invalidate();
			}
			mHTimer.postDelayed(mRTimer, 1000);
		}
	};
	private final ServiceConnection mServiceConnection=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mAService=((AudioService.AudioServiceBinder)service).getBitmapService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	AudioService mAService;
	private FaxView mfaxview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main);
		Intent mintent = new Intent(getBaseContext(),AudioService.class);
		// Binding alone would tie the service to the activity; startService below also runs
		// onStartCommand, which begins recording.
		bindService(mintent,mServiceConnection,Context.BIND_AUTO_CREATE);
		mHTimer=new Handler();
		Intent iService=new Intent(getBaseContext(),AudioService.class);
		iService.putExtra("Rien", "Rien");
		startService(iService);
		// The first tick is one second later, by which time the binding has usually completed.
		mHTimer.postDelayed(mRTimer, 1000);
		mfaxview=findViewById(R.id.FaxViewImg);
	}

	@Override
	protected void onDestroy(){
		mHTimer.removeCallbacks(mRTimer);
		// Stops the decode loop, which then stops the recorder, before the service is released.
		if (mAService != null)mAService.isRecording=false;
		unbindService(mServiceConnection);
		stopService(new Intent(getBaseContext(),AudioService.class));
		super.onDestroy();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean CmdFait=true;
		switch(item.getItemId()){
			case R.id.Redemmare:
				// Restarts drawing at the top row; the column position is kept.
				if (mAService != null)mAService.iy=0;
				break;
			case R.id.DecGauche:
				// Moves the line start 40 pixels to realign a skewed image, wrapping within
				// 0..Xmax-1, in one write so the decode thread never sees a column out of range.
				if (mAService != null)mAService.ix=(mAService.ix-40+mAService.Xmax)%mAService.Xmax;
				break;
			case R.id.DecDroite:
				if (mAService != null)mAService.ix=(mAService.ix+40)%mAService.Xmax;
				break;
			case R.id.Enregistre:
				mfaxview.Enregistre();
				break;
			default:
				CmdFait=false;
				break;
		}
		return CmdFait;
	}


}
