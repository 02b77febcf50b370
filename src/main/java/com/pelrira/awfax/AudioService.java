/*
 * Records mono 16-bit audio at 44100 Hz and decodes it into a grayscale image, drawn one pixel at
 * a time into the shared faxBmp. onStartCommand builds the recorder, starts the decode thread,
 * then starts recording. The thread loops while isRecording is true and releases the recorder when
 * it exits. For each sample it compares energy near 2300 Hz and 1500 Hz, and each group of 16
 * samples becomes one pixel. Clients reach the service through the binder and read faxBmp and iy;
 * the activity can also overwrite the ix, iy cursor that the thread advances.
 */
package com.pelrira.awfax;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class AudioService extends Service {

	private static final String TAG="AudioService";

	private AudioServiceBinder mBinder;
	final int iARate=44100;
	final int Xmax=1378;
	final int Ymax=1500;
	final int OrdreBUF=28;  // Ordre du filtre "Goertzel" pour extraction 1500Hz et 2300Hz
	private int audioBuf;
	private AudioRecord mArecorder=null;
	public Bitmap faxBmp;
	public int ix,iy;
	volatile boolean isRecording;
	DecodeTh mDecode;

	public AudioService(){
		super();
		Log.d(TAG, "Constructeur");

		// iy wraps only after passing Ymax, so row Ymax itself is written; the extra row keeps it
		// inside the bitmap.
		faxBmp=Bitmap.createBitmap(Xmax+1,Ymax+1, Bitmap.Config.RGB_565);
		ix=0;iy=0;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "OnCreate");
		super.onCreate();
		mBinder = new AudioServiceBinder();
	}

	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		Log.d(TAG, "OnstartCommand");
        super.onStartCommand(intent,flags,startId);
		// Eight times the platform minimum; the decode thread reuses this same number as its read
		// length.
		audioBuf = AudioRecord.getMinBufferSize(iARate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 8;
		mArecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, iARate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBuf);
		isRecording=true;
		mDecode=new DecodeTh();
		mDecode.start();
		mArecorder.startRecording();
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// The decode thread sees the cleared flag after its current read, then stops and releases
		// the recorder itself.
		isRecording=false;
		stopSelf();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	public class AudioServiceBinder extends Binder{
		public AudioService getBitmapService(){
			return AudioService.this;
		} 
	}
	
	class DecodeTh extends Thread{
		int iRead;
		int[] sam2 = new int [OrdreBUF+1];  // Signal d'entrée
		double dScor,dPix;
		private int FREQL = 1500;		// Frequence la plus basse
		private int FREQH = FREQL+800;  // Frequence la plus haute
		/**
		 * Goertzel coefficient 2·cos(2πf/fs): for 2300 Hz it is about 1.894, and for 1500 Hz about
		 * 1.954.
		 */
		private double coeffHigh = 2.0 * Math.cos(2.0 * Math.PI * FREQH / iARate);
		private double coeffLow  = 2.0 * Math.cos(2.0 * Math.PI * FREQL / iARate);

		
		double goertzelHigh1=0.0;
		double goertzelHigh2;
		double goertzelHigh=0.0;
		double goertzelLow1=0.0;
		double goertzelLow2;
		double goertzelLow=0.0;
		int iPixCnt=0;
		int iPixMoy=0;
		double dPixMoy=0.0F;

		private DecodeTh(){
			ix=0;iy=0;
		}
		public void run(){
			Log.d(TAG,"Depart thread decodage");

			while (isRecording){
				short[] sData =new short[audioBuf];
				iRead = mArecorder.read(sData,0,audioBuf);

				for (int ina=0;ina<iRead;ina++){
					// Sliding window: shift left, append the newest sample, so sam2 holds the last
					// 29 samples oldest first, with zeros at the start.
					System.arraycopy(sam2, 1, sam2, 0, OrdreBUF);
					sam2[OrdreBUF]= sData[ina];
					// Analyse frequence
					goertzelHigh2=goertzelHigh1=goertzelHigh=0;
					goertzelLow2=goertzelLow1=goertzelLow=0;
					for (int ind=0;ind<= OrdreBUF;ind++){
						// filtre de Goertzel, echantillon pondere par une fenetre de Hann
						dScor=sam2[ind] * (1.0 - Math.cos(ind * 2.0 * Math.PI / OrdreBUF));
						goertzelHigh2 = goertzelHigh1;
						goertzelHigh1 = goertzelHigh;
						goertzelHigh = (coeffHigh * goertzelHigh1 - goertzelHigh2) + dScor;
						goertzelLow2 = goertzelLow1;
						goertzelLow1 = goertzelLow;
						goertzelLow = (coeffLow * goertzelLow1 - goertzelLow2) + dScor;
					}	
					// Squared magnitude from the last two states: s² + s1² − coeff·s·s1.
					goertzelHigh=goertzelHigh*goertzelHigh+goertzelHigh1*goertzelHigh1-goertzelHigh*goertzelHigh1*coeffHigh;
					goertzelLow=goertzelLow*goertzelLow+goertzelLow1*goertzelLow1-goertzelLow*goertzelLow1*coeffLow;
					// Positive when 2300 Hz outweighs 1500 Hz; dividing by 1000 does not change
					// the sign.
					dPix=(Math.abs(goertzelHigh)-Math.abs(goertzelLow))/1000.0;
					
					// The check runs before the current sample is counted, so each pixel covers
					// exactly 16 samples. A 1378-pixel row then takes about 0.5 s.
					if (iPixCnt >= 16){
						iPixCnt=0;
						// The 0..16 count becomes 0..256, clamped to 255, then eased through a
						// cosine curve: 0→1, 128→129, 255→255.
						iPixMoy*=16;
						if (iPixMoy > 255)iPixMoy=255;
						iPixMoy=255-(int)(127.0*(1.0+Math.cos(Math.PI*iPixMoy/255.0F)));	
						faxBmp.setPixel(ix,iy,Color.rgb(iPixMoy,iPixMoy,iPixMoy));
						iPixMoy=0;
						ix+=1;
						if (ix>=Xmax){
							ix=0;
							iy+=1;
							if(iy>Ymax){
								iy=0;
							}
						}
					}
					if (dPix>0)iPixMoy+=1;
					iPixCnt+=1;
				}
			}
			mArecorder.stop();
			mArecorder.release();
			Log.d(TAG,"Fin thread decodage");
		}
	}
}
