/*
 * Shows a bitmap stretched across the view and saves it as a JPEG. With no bitmap assigned, onDraw
 * builds a 256×256 gray ramp and records the canvas size. Once ify exceeds the view height, it
 * draws the rows just above ify so the newest rows stay visible. Enregistre writes the bitmap to
 * DCIM under a numbered name and registers it with the media store.
 */
package com.pelrira.awfax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FaxView extends View {
	private static final String TAG="FaxView";
	public Bitmap mFaxBmp;		// bitmap fax
	public static int maxPointLgn=256;
	public static int maxLignIm=256;

	private static Paint mPaint=new Paint();
	Rect rScDim, rFxZ;
	int Contador,ify;

	public FaxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setDither(true);
		rScDim=new Rect(0,0,256,256);
		rFxZ=new Rect(rScDim);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (mFaxBmp == null){
			// The destination size is read only here; if a bitmap arrives before the first draw,
			// rScDim keeps its 256×256 start.
			rScDim.bottom=canvas.getHeight();
			rScDim.right=canvas.getWidth();
			Log.d(TAG,"creatBitmap");
			mFaxBmp=Bitmap.createBitmap(maxPointLgn,maxLignIm,Bitmap.Config.RGB_565);
			for (int iB=0;iB<maxLignIm;iB++){
				for (int iA=0;iA<maxPointLgn;iA++){
					mFaxBmp.setPixel(iA,iB,Color.rgb(iA,iA,iA));
				}
			}
		}
		rFxZ.right=mFaxBmp.getWidth();
		// The source height equals the view height, so only the width is scaled. For example, with
		// a view 1000 tall and ify 1200, rows 200..1200 are drawn.
		rFxZ.bottom=rScDim.bottom;
		rFxZ.top=0;
		if (ify>rScDim.bottom){
			rFxZ.top=ify-rScDim.bottom;
			rFxZ.bottom=ify;
		}
		canvas.drawBitmap(mFaxBmp, rFxZ, rScDim, mPaint);
	}
	public void Enregistre(){
		Log.d(TAG,"Enregistre");
		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
		File ficWet = new File(root, "Fax"+Contador+".jpg");
		OutputStream fOut = null;
	
		try {
			fOut = new FileOutputStream(ficWet);
		    mFaxBmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		}catch (Exception e) {
		    e.printStackTrace();
		}finally{
		    // Runs even when writing failed, so the next save never reuses the name.
		    Contador += 1;
		    if (fOut != null) {
		        try{ fOut.close();}
		        catch(IOException e){Log.e(TAG, "Erreur ecriture fichier");}
		    }
		}
		// Reads the file just written and adds it to the gallery.
		try {MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
				ficWet.getAbsolutePath(), ficWet.getName(), "Weather Fax");
		} catch (FileNotFoundException e) {Log.w(TAG, "Attention probleme mediastore");
			}
	}
}
