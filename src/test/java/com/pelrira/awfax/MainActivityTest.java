/*
 * Robolectric tests that run MainActivity against a real AudioService whose microphone is a
 * scripted source. Setup hands the test's own service instance to the bind call, starts the
 * activity, then delivers the recorded start intent by hand so decoding begins. Micro synthesizes
 * a test pattern and blocks the test thread until the decoder has read all of it, so later
 * assertions see finished lines. The main looper is advanced a second at a time to let the view
 * refresh. The tests then check the drawn view, menu actions, shutdown and JPEG saving.
 */
package com.pelrira.awfax;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;

/** Demarre MainActivity et AudioService comme Android, le micro joue une mire. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * 22048 samples per line, so each half-line tone lasts 11024 samples.
	 */
	static final int LIGNE=1378*16;	// echantillons par ligne
	final Micro micro=new Micro();
	Application app;
	ActivityController<MainActivity> activite;
	MainActivity main;
	AudioService audio;
	FaxView vue;
	Intent demarrage;

	/** Le micro: joue le signal donne, puis ne rend plus rien. */
	static class Micro implements ShadowAudioRecord.AudioRecordSource {
		short[] signal=new short[0];
		int pos;
		boolean vide;

		@Override
		public synchronized int readInShortArray(short[] data, int off, int n, boolean bloque){
			int lu=Math.min(n,signal.length-pos);
			System.arraycopy(signal,pos,data,off,lu);
			pos+=lu;
			vide= lu==0;
			notifyAll();
			if (vide) try {wait(1);} catch (InterruptedException e) {}
			return lu;
		}
		/** Joue une mire: chaque ligne 1500 Hz a gauche, 2300 Hz a droite; attend son decodage. */
		synchronized void joue(int lignes) throws InterruptedException{
			// Two lines give 2*22048+1 = 44097 samples.
			signal=new short[lignes*LIGNE+1];
			double phase=0;
			for (int i=0;i<signal.length;i++){
				// Phase is accumulated rather than recomputed from i, so the tone change at
				// mid-line stays continuous. Samples with i%LIGNE below 11024 get 1500 Hz, the
				// rest 2300 Hz, at a 44100 Hz rate.
				phase+=2*Math.PI*(i%LIGNE < LIGNE/2 ? 1500 : 2300)/44100;
				signal[i]=(short)(10000*Math.sin(phase));
			}
			// The loop re-waits after wakeups from reads that still returned data, returning only
			// once a read came back empty.
			pos=0;vide=false;
			while (!vide)wait();
		}
	}

	@Before
	public void demarre(){
		ShadowAudioRecord.setSource(micro);
		app=RuntimeEnvironment.getApplication();
		audio=Robolectric.buildService(AudioService.class).create().get();
		// Binding yields this same service, so activity, view and test share its fields.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app,AudioService.class),audio.onBind(null));
		activite=Robolectric.buildActivity(MainActivity.class).setup();
		main=activite.get();
		vue=main.findViewById(R.id.FaxViewImg);
		// The shadow only records the start request, so onStartCommand must be called explicitly
		// to start recording.
		demarrage=shadowOf(app).getNextStartedService();
		audio.onStartCommand(demarrage,0,1);
	}

	@After
	public void fin(){
		audio.isRecording=false;
	}

	Bitmap dessine(){
		// Native graphics mode makes the drawn pixels real, so colours can be checked.
		Bitmap b=Bitmap.createBitmap(vue.getWidth(),vue.getHeight(),Bitmap.Config.ARGB_8888);
		vue.draw(new Canvas(b));
		return b;
	}

	static void assertMire(Bitmap b, int y){
		// x is a pattern column out of 1379, scaled to the bitmap width. Columns 100 to 550 must
		// be dark and 800 to 1250 light, keeping clear of the tone switch near column 689.
		for (int x=100;x<600;x+=50)assertTrue("noir "+x, Color.red(b.getPixel(x*b.getWidth()/1379,y))<40);
		for (int x=800;x<1300;x+=50)assertTrue("blanc "+x, Color.red(b.getPixel(x*b.getWidth()/1379,y))>215);
	}

	void tic(){
		// Runs main-looper tasks falling due within one second, such as the periodic display
		// refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void lancementMontreLaRampeGrise(){
		assertEquals(AudioService.class.getName(),demarrage.getComponent().getClassName());
		Bitmap b=dessine();
		// Before any signal the view shows a ramp, dark at the left edge and light at the right.
		assertTrue(Color.red(b.getPixel(2,10))<20);
		assertTrue(Color.red(b.getPixel(b.getWidth()-3,10))>235);
	}

	@Test
	public void receptionDecodeLesTons() throws Exception{
		micro.joue(2);
		// After two whole lines the row counter is 2 and the column is back at 0.
		assertEquals(2,audio.iy);
		assertEquals(0,audio.ix);
		assertMire(audio.faxBmp,0);
		assertMire(audio.faxBmp,1);
	}

	@Test
	public void apresYmaxRevientEnHaut() throws Exception{
		// The one line decoded lands on row Ymax, after which iy wraps to 0.
		audio.iy=audio.Ymax;
		micro.joue(1);
		assertEquals(0,audio.iy);
		assertMire(audio.faxBmp,audio.Ymax);
	}

	@Test
	public void affichageChaqueSeconde() throws Exception{
		dessine();
		micro.joue(2);
		tic();
		// The view holds the service's bitmap itself, not a copy.
		assertSame(audio.faxBmp,vue.mFaxBmp);
		assertEquals(2,vue.ify);
		assertMire(dessine(),1);
	}

	@Test
	public void quitterArreteLEnregistrement() throws Exception{
		activite.destroy();
		// Destroying the activity must end the decoder thread within 5 s and stop the service,
		// after which refreshes no longer pick up iy.
		audio.mDecode.join(5000);
		assertFalse(audio.mDecode.isAlive());
		assertEquals(AudioService.class.getName(),shadowOf(app).getNextStoppedService().getComponent().getClassName());
		audio.iy=7;
		tic();
		assertEquals(0,vue.ify);
	}

	@Test
	public void sansLiaisonLaVueAttend(){
		// With binding refused, menu handling and service stop must still work.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app,AudioService.class));
		ActivityController<MainActivity> sans=Robolectric.buildActivity(MainActivity.class).setup();
		tic();
		assertTrue(sans.get().onOptionsItemSelected(new RoboMenuItem(R.id.DecGauche)));
		sans.destroy();
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void menuAQuatreChoix(){
		Menu m=new RoboMenu(main);
		assertTrue(main.onCreateOptionsMenu(m));
		assertEquals(4,m.size());
		for (int i=0;i<4;i++)assertFalse(m.getItem(i).getTitle().toString().isEmpty());
	}

	@Test
	public void redemarreEnHaut() throws Exception{
		dessine();
		micro.joue(1);
		// Row counter pushed past the view height before restarting.
		audio.iy=vue.getHeight()+50;
		tic();
		dessine();
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.Redemmare)));
		assertEquals(0,audio.iy);
		tic();
		assertMire(dessine(),0);
	}

	@Test
	public void decaleLeDebutDeLigne(){
		audio.ix=10;
		// A left shift of 40 wraps modulo 1378: 10-40+1378 = 1348; right from 1350 gives 1390-1378
		// = 12.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.DecGauche));
		assertEquals(1348,audio.ix);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.DecDroite));
		assertEquals(10,audio.ix);
		audio.ix=1350;
		main.onOptionsItemSelected(new RoboMenuItem(R.id.DecDroite));
		assertEquals(12,audio.ix);
		// Unknown item ids are not handled.
		assertFalse(main.onOptionsItemSelected(new RoboMenuItem(1)));
	}

	@Test
	public void enregistreEnJpeg() throws Exception{
		File dcim=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		micro.joue(1);
		tic();
		assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.Enregistre)));
		// The two saves write Fax0.jpg and Fax1.jpg, each 1379 by 1501 pixels.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.Enregistre));
		assertTrue(new File(dcim,"Fax0.jpg").isFile());
		Bitmap b=BitmapFactory.decodeStream(new FileInputStream(new File(dcim,"Fax1.jpg")));
		assertEquals(1379,b.getWidth());
		assertEquals(1501,b.getHeight());
		assertMire(b,0);
		// Fichier impossible a ecrire: pas d'arret, le suivant est Fax3.jpg
		new File(dcim,"Fax2.jpg").mkdir();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.Enregistre));
		main.onOptionsItemSelected(new RoboMenuItem(R.id.Enregistre));
		assertTrue(new File(dcim,"Fax3.jpg").isFile());
	}
}
