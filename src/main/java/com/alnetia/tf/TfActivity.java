/*
 * Hosts a native game view in a full-screen activity and forwards each lifecycle event to the
 * native library (JNILib) and to a fixed list of TfComponent plugins, each given a TfInfo built
 * from the static activity and layout. Static fields hold the live activity, view, handler and
 * root layout for other classes, and most lifecycle callbacks reach components only when the
 * calling instance is main_activity. While started, a handler reads this process's "tf" log lines
 * every three seconds, maps level names to numbers through levelMap, and sends pass or fail
 * analytics events; a failed level may also trigger an interstitial. A timestamp in shared
 * preferences keeps interstitials at least 30 seconds apart. Releases of the back, menu and search
 * keys are forwarded to the native side as negative key codes.
 */
package com.alnetia.tf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TfActivity extends Activity
{
	/**
	 * Components in the order onCreate adds them; every lifecycle method walks this list in that
	 * order.
	 */
	private ArrayList<TfComponent> mComponents = new ArrayList<TfComponent>();
	
	private static String TAG = "tf";
	
	/**
	 * Created when the class loads, so it posts to the looper of the thread that loaded
	 * TfActivity; onCreate hands it to JNILib and WebNode.
	 */
	public static Handler main_handler = new Handler();
	
	/**
	 * Static, so it always refers to the view of the instance that last ran onCreate.
	 */
	public static JNIView mView = null;
	
	/**
	 * Set to the latest instance in onCreate; lifecycle methods compare against it, so an older
	 * instance that is being torn down does not pause or destroy the components now used by the
	 * newer one.
	 */
	public static TfActivity main_activity = null;

	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
	public static final int SCREEN_ORIENTATION_SENSOR_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	public static final int ANDROID_BUILD_GINGERBREAD = android.os.Build.VERSION_CODES.GINGERBREAD;
	
	/**
	 * Consulted in order on the first back-key down event; the walk stops at the first handler
	 * that returns true.
	 */
	public ArrayList<TfBackButtonHandler> back_button_handlers_ = new ArrayList<TfBackButtonHandler>();
	
	private static RelativeLayout layout_ = null;

	/**
	 * Static, so it outlives activity recreation within the process and marks whether the first
	 * resume has already happened.
	 */
	static boolean has_initialized_completely = false;
	
	/**
	 * Filled by loadLevel, mapping each level name to its 1-based position as an Integer; readlog
	 * reads it.
	 */
	public static Map levelMap=new HashMap();
	InterstitialAd mInterstitialAd;
	
	private EasyTracker easyTracker = null;

	/**
	 * Takes the package name whose ApplicationInfo is passed to JNIView; if that package is not
	 * found, it throws a RuntimeException. Order matters: the crash handler is installed before
	 * super.onCreate, main_activity is set before createInfo reads it, and the layout and handler
	 * are given to JNILib and WebNode before any component receives comOnCreate.
	 */
	protected void onCreate(Bundle savedInstanceState, String libtf_lib_name)
	{
		
		// Both tests compare two string literals. The first one matches, so sensor landscape is
		// requested on Gingerbread and later. The second one never matches.
		if ("sensorlandscape".equals("sensorlandscape"))
		{
			if (android.os.Build.VERSION.SDK_INT >= TfActivity.ANDROID_BUILD_GINGERBREAD)
			{
			    setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
		}
		if ("sensorlandscape".equals("sensorportrait"))
		{
			if (android.os.Build.VERSION.SDK_INT >= TfActivity.ANDROID_BUILD_GINGERBREAD)
			{
			    setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		// Must come before createInfo below, because createInfo copies this static into TfInfo.
		main_activity = this;
		
		fixBadGooglePlayServicesAdWorkerThread();
		
		Log.w("tf", "onCreate " + this);

		// Call super
		super.onCreate(savedInstanceState);
		
		// JNILib's application, context and package name are set before JNIView is constructed.
		JNILib.app = getApplication();
		JNILib.context = this.getApplicationContext();
		
		JNILib.setPackageName(getPackageName());
		
		PackageManager pm = getApplication().getPackageManager();
		ApplicationInfo appInfo = null;
		try 
		{
			appInfo = pm.getApplicationInfo(libtf_lib_name, 0);
		} 
		catch (final PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		
		mView = new JNIView(getApplication(), appInfo);
		
		mView.setKeepScreenOn(true);
		
		RelativeLayout layout = new RelativeLayout(getApplication());
		
		// With clipping off, child views that are added to this layout later can draw outside
		// their own bounds.
		layout.setClipChildren(false);
		layout.setClipToPadding(false);
		
		layout_ = layout;
		
		layout.addView(mView);
		setContentView(layout);
		

		// Fills levelMap here, before onStart starts the log polling that reads it.
		loadLevel();
		
		JNILib.root = layout;
		JNILib.main_handler = main_handler;
		
		WebNode.activity = this;
		WebNode.main_handler = main_handler;
		WebNode.view_group = layout;
		
		mComponents.add(new TfAskRating());
		mComponents.add(new TfAddShortcut());
		mComponents.add(new TfBaseComponent());
		mComponents.add(new TfChartboost());
		mComponents.add(new IapManager());
		mComponents.add(new TfGCMUtilities());
		mComponents.add(new TfHeyzapAds());
		mComponents.add(new TfNotificationCreator());
		mComponents.add(new TfGooglePlayServiceAPI());

		mComponents.add(new TfFingersoftAds());
		
		TfInfo info = createInfo();
		
		// Every component gets the same TfInfo, in list order.
		for (TfComponent c : mComponents)
		{
		    c.comOnCreate(info);
		}
		
		// Presage is given the base context and started here, before any callADS can ask it for an
		// ad.
		Presage.getInstance().setContext(getBaseContext());
		Presage.getInstance().start();
	}

	/**
	 * Builds a fresh TfInfo from the statics on every call, so the result shows main_activity and
	 * layout_ as they are at that moment.
	 */
	static TfInfo createInfo()
	{
	    TfInfo info = new TfInfo();

	    info.activity_ = main_activity;
	    info.layout_ = layout_;
	    
	    return info;
	}
	
	/**
	 * Called from onStart. It sets the screen name, sends one home event, and leaves easyTracker
	 * non-null for sendEvent.
	 */
	public void trackHomeScreen(){
		easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "HomeScreen");
		sendEvent( "HomeApp", "Home-Map", "Map");
	
	}
	public void sendEvent(String category,String action,String label){
		// easyTracker must already have been set by trackHomeScreen or sendLevelEvent.
		easyTracker.send(MapBuilder.createEvent(category,  // Event category (required)
                action,  // Event action (required)
                label,   // Event label
                null)         // Event value
	    .build());
	}
	
	/**
	 * Asks Presage for an interstitial. If none is found, it falls back to ADinterstitial. If one
	 * is found, it stamps the time, so isTimeForAd refuses another ad for 30 seconds.
	 */
	void callADS(){
		Presage.getInstance().adToServe("interstitial", new IADHandler() {
			@Override
			public void onAdNotFound() {
				Log.i("PRESAGE","ad not found");
				ADinterstitial();
			}

			@Override
			public void onAdFound() {
				Log.i("PRESAGE","ad found");
				savetime();
			}

			@Override
			public void onAdClosed() {
				Log.i("PRESAGE","ad closed");
			}
		});
	}
	/**
	 * Fetches the tracker itself, so it also works if trackHomeScreen has not run yet.
	 */
	public void sendLevelEvent(String category, String action, String label){
		easyTracker = EasyTracker.getInstance(this);
		
		// Only the category is sent, as category, action and label.
		sendEvent( category, category, category);
	}
	// Swallows exceptions thrown on the ad worker thread instead of crashing the app
	private void fixBadGooglePlayServicesAdWorkerThread()
	{
		// Captured before it is replaced, so the new handler can pass non-ad crashes on to
		// whichever handler was installed before.
		Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() 
		{
			public void uncaughtException(Thread thread, Throwable ex) 
			{
				// Matches on the name prefix only. Exceptions from any thread whose name starts
				// with AdWorker are logged and dropped, and that thread then ends.
				if (thread.getName().startsWith("AdWorker"))
				{
					Log.w("ADMOB", "AdWorker thread thrown an exception.", ex);
				}
				else
				{
					// Use the default Android behavior to halt the app with full crash report
					if (defaultHandler != null)
					{
						defaultHandler.uncaughtException(thread, ex);
					}
					else
					{
						throw new RuntimeException("No default uncaught exception handler.", ex);
					}
				}
			}
		});
		
	}
	/**
	 * Creates a new InterstitialAd on every call, replacing the field, and starts loading it. The
	 * ad is shown only once loading completes and isTimeForAd still allows it.
	 */
	public void ADinterstitial(){
		
		// Create an ad.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		

		// Create ad request.
		requestNewInterstitial();
	
		
		mInterstitialAd.setAdListener(new AdListener() {
	        @Override
			public void onAdFailedToLoad(int errorCode) {
	            // Ad failed to load.
	        }
	        @Override
			public void onAdLeftApplication() {
	            // The user clicked on an ad and has been redirected to
	            // another application (such as the Play Store).
	        }
	        @Override
			public void onAdClosed() {
	            // The interstitial has finished, and the user has returned
	            // to the application.
	        }
	        @Override
			public void onAdOpened() {
	            // Ad was opened.
	        }
			@Override
			public void onAdLoaded() {
				// The time is checked again because loading takes a while and another ad may have
				// been stamped in the meantime. savetime runs before show, so the 30-second window
				// starts when the ad is displayed.
				if(mInterstitialAd.isLoaded()){
					if(isTimeForAd()){
						savetime();
						mInterstitialAd.show();
					}
				}
				
			}
	    });
		
	}
	/**
	 * Created with the activity, so posted runnables, and readlog with them, run on that thread's
	 * looper.
	 */
	final Handler tzhandler = new Handler();
    Runnable logPollRunnable;
    /**
     * Each call stores a new runnable in logPollRunnable, and onStop removes the one stored there.
     * The runnable reposts itself 3000 ms after each readlog, so polling continues until it is
     * removed.
     */
    public void startLogPolling(){
		logPollRunnable = new Runnable() {
			@Override
			public void run() {
				readlog();
				tzhandler.postDelayed(this,3000);				
			}			
		};
		tzhandler.postDelayed(logPollRunnable,3000);
	}

    public void loadLevel(){
    	// Split on commas. An entry's position in the list is its level number, so inserting or
    	// reordering entries renumbers every later level in the analytics events.
    	String[] levelNames="6b46d9ba40cee99364984ede4330a740,b6a470874f2f3428f71dcaa0562cfa5a,3299fd4bb8d5233bfb54291699563bd7,ec44e77a72fb48ca15f78b4f8af5d4cb,b75f3cb2531def86f6f20d0ccc778183,ccf37f21f99d99806e327c1ace317c03,0f77d20ff911f6f05ab2ca5a6e696646,32f817ab9dbc66cae2382e752c1acad0,8b8bce17e32d8170243ce8fe77c81039,25a70329eed0235c86a76567691f7e99,b385fe98978dea351da4212897574ccf,c45dcf4395cecfc2e33c97d746f1b4b8,d4165efc2f03dad567044ce627c9e26b,51a0240d69241877c76fc1aae0fdf9d4,d39d10f20e19d5a6d8139c094795144e,cdbe062f7a1c3f5e5b4b2d00391c3a80,10f95cec7b021322ea244e2bf347a8cb,d2a362f23b81ea41423e0faa088facd7,8297c28c610d1fa21223903f37978401,a724fd82e55afa0f9d5b737ef9d9aa85,026f699ea66aa086563b86825e3d84f8,174ea04293524c54039cb59966102c23,2febbec61656c266ef831a0ede886968,4633b1e4cad23ebd8880e357152d11d5,f3dc70fc9d49869dd49f1e1dfaeaea8e,360e24a1ceaa5b0519a9885049cc08e3,31efaa5822e2c98eeec065b61bd3cd8f,498305085ba665208d3bb34809416b1a,20a65adbead9848aa48e043f3aa3a56c,af6597aa207514cd201337c8d713007b,10f921b22c83c06305e2fad432f47048,e589a77df45ba75322a61d315245dd1b,9e9f6475555d3cfd7eb4d7df95e825ec,0393891d645176e8bf788bfecfe93fc3,52f7c08626a172f35ac8c68ec585a420,2f88c5b67259a0fdaebc90b77c69cbbf,ec7bfceef9a706ad0f985e690b2cc35a,1d0cae4662fbf921464eaed52777804a,c32feaa248c7c88fbe18d9b6c4731d5d,dbd38bc3f8d2935ba901accbe91e5dc3,b6892165ebd47b0eca62f9fbff08cb37,730c58abde40844e22df097ecf2b0928,22673ba0d4d0492ea6a404ff1b1959a7,7549e5017189035dcff04c5e4b126c3d,5bd15e80f47439537d0d210b1c7baeef,spikysteps,355f5d1e487e2243b50da4c3a1ba5328,09a29fb0b0bc808caf7095a68853e50f,8d49b813635b6006dabae5b9f0c19481,4635255d3e3f865e64b2037cb7d39ccd,dc23670db558bcbbc83b4e1103739856,ad4b0be56456b216cfb78a84b18329fc,76e5b490b43cafb573ff7a0fd28cef05,295aac2f454a3c4fd67c4f5fcdee3a65,a1331e84a2458b87af2aefc6ca5cfba9,cdb42576af126b185f8164bb0a6a328f,5beee9b7257818a8d3328caf3ffd3e78,429b83a960479971ad5585fff21711b5,6d10112de73d445807d7693ecf169daf,0b7a4db8541c5b9a01ff0e1263318759,980f085a0426f4a6bf6174a353575f6e,215ae7ef17516c70f0ec400b8f745d67,3a727c71f8f3c3d350d72ff6db866ae9,d8e22f65559fb4e156509b3e28d864e4,6fbd402dfe1ef7457d0ab228a8c8c943,5326d32bfa32daa8a6e03e669035e633,03f5cd256be70faed0ed46934345be1b,0c02900ae01258f52a7421de997dcfdc,a5a0f5659057f8b7542d3205d4d7a734,f4effcf0e49d9b70091d7a6f83e5fa3e,edddeb278b2fc28df086f09d587976a5,15330043b720da801b2dd5c6c3af2a63,21348c0bbcd49d41331c07480bea0123,bd85638a46922d771eb6cd1ce845f31a,1d40aa3416123bb4f8a16c36060c24b4,a5658844fa42f785ebc9f1e9cad281a2,1eddf42c06ce795f1ee8535ccc78964a,997446bb9bee6e4c3fcfd40771dc0439,bbc393e6e578b80e22591a19ca1a38de,0bea5ccd43e66eeb5bc366a4fd07b01b,09ffaed1a81b2319cf388d6f852f54c5,bff3495fbb58e8f327c4f777c2b8e4da,164283e5e8427b03824c6270216d0221,6207b6c2cb6ce5d4d96b22f4cb3d616d,21d463e73ad6d12e343ba7a8a2e761f8,6d72a3758a56fd532e7800b5beccfbe5,9b8290a3d609964c75b61549e7ac1d3a,739e819d88adcdb35b310efcae8830ea,3f215481bb47ad5eac0ede3bf33b0c43,c2c759d627c733ce9d4d7241e5e107cc,bd53795af774b3baa9ccd33b444feef9,2131ae2410e45a9479d4695b5ddc826b,9d3efc9b3790930c8f6c76bdae60a3b3,b35d6eef0ed9932448e0898a94a4c197,d19fa867c1aab19e8f6aa84b5316f78c,a405572e252f11674c94dda451c27271,d82101a27d991514439a6a0414979e96,fd2099311a37ba766384553a28b0df5c,27b15b7221d907df89788650bca07dfa,211bc5c81ec0d3cc6d242229481c8daa,638a5acce44f91a0501019f69962683c,e114b0690666d43072cc7c2bc8d55063,da25b6820f59499ad44bd4a8dd71ea9b,1f291386ccf56d9b86f2fcf6de17953a,2fbd90736800b1a6b85aeecb3a6d7e59,55eb1fd4f3725820c0a980d817060105,0281f6a844ff3a00fea59454cc4da77a,4b1d0e97cde044fa8c20c5a24b9d2b67,6575e44d80a887ddd05ef024e04001e6,5aeec12b7aa3558753d84e2918852f18,6519183bc914067debb05d8d2bc33639,2cc688f9dff4cd08d556271fb45ed020,c994ea64ab6bcd2a02f92b515f917093,87ceb79125f4ff7f99aeafe3053a9cc1,ff0802df7cfeb875614445a7f33b4643,b6785e44c0c3534a78f1fe42988ebe26,7a75ea042df521693646f7266cfca202,7b17f35e870f035494cca289e3ce595c,43a9220211565ea1a443e26a1b3677db,4c95eb631b2cdc01fe35840bb8283df8,b561170e3f388a8da4c7384e64d310ed,d7985fc38233f1cc0d8d9fac6905fa0c,419683e253e954082ad1026b3383e382,630396145c6682d97cf508af0847d113,694c83267070d9638137835c141d57bb,49d04d4600cada1a12e3717dd53ca23e,4af79f7acdfeec4b7eec84b3af73aa3e,6e41c274b92612c0c1140494e23fc8d3,dac94cc486323cd581362cdc896b8055,15f59473700c2c255394d799cdbddb3f,7f9d28ce43444e8f77deccb125155a0c,79a82a19c1f5cb7cbfd508c4f99fcbd3,4033338aa5944ceb306d36e3b41381dc,08a159a95aed1db4974ec100455e69d6,bf4f4c1df84b0587fe2cc044d24355a1,f7ec18b4232409f5f08e88a139e0b4ca,5e133853bc239b6d5432dbf15fa93048,b9743c9613a28a0a01b1683916079725,6aff040383560080e574b2db4b5991e0,3d41e9242600deb4f451fbb1ca7135f6,5c5141e7fcf56dd6b0bd7b01affe1e67,400fb28dd5d6de062b64f569876bff93,d1e6c4240288c8e3bd72e50dfa7cd01a,51a8ac8ba0fa9a9395038ce8b443b620,adad7384fe4400b20d7773d0fcccdcb7,8c2d9fbe1b2798db472ede89a870afb3,2e9ef130e7a61e3481be0f804e0a7439,2ae1efa4f17d5479adb9b8a0207947a6,a31426a93afbdab2c4da8c3c894a7d31,c52be8f2cd0ee0d786509f30560cf5eb,b0676ed4cae78dae388f0793b46bad36,e7efb1231271ff87c3de2325849e4e02,d889a254b8cec9e5eec119c1c197229f,853e9f65d2fb8d94fadbb9c41e7ad1b6,5257bdf26af274dd328d5ff6b60b2977,795957d3cfa9437984f8b14ae5e39400,1e9e90477e224be58115d81a687453f6".split(",");
    	for(int i=0;i<levelNames.length;i++){
    		// Example: the first entry maps to 1 and the second to 2. If a name appeared twice,
    		// put would keep the later number.
    		levelMap.put(levelNames[i], i+1 );
    	}
    	
    }
    /**
     * Runs logcat once (-d dumps and exits), filtered to tag tf at debug level and above with all
     * other tags silenced, and scans only the lines that contain this process id. Zero stars
     * counts as a fail and one to three stars as a pass. Each match clears the log, so the same
     * line is not counted again on the next poll. An IOException ends the scan silently.
     */
    public void readlog(){
    	int pid = android.os.Process.myPid();
        try {
               String[] command = { "logcat", "-d", "tf:D", "*:S" };
               Process process = Runtime.getRuntime().exec(command);      
               BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
               String line = null;
               while ((line = reader.readLine()) != null) {
                        // A plain substring test, so any line that contains these digits anywhere
                        // passes, not only those whose pid field matches.
                        if (line.contains(String.valueOf(pid))) {          
                        	if(line.contains("GOT 0 STARS IN LEVEL")){
                               // Takes the first space-separated word after the marker. Example:
                               // "GOT 0 STARS IN LEVEL abc 12" yields "abc".
                               String levelName=line.split("STARS IN LEVEL ")[1].split(" ")[0].trim();
                               
                               if(levelMap.containsKey(levelName)){
                            	   
                             
                            	   // Example: a name stored at position 3 gives "Failed: 3", which
                            	   // is sent as the category.
                            	   String levelNumber=levelMap.get(levelName).toString();
                            	   
                            	   String result="Failed: "+levelNumber;
                            	   Log.d("level", result);
                            	   sendLevelEvent(result,result,result);
                            	   
                               }
                               // The ad check runs even when the level name is not in levelMap.
                               if(isTimeForAd()){
                            	   callADS();
                               }
                               clearlog();
                                  
                        	}
                        	
                        	// Each marker ends with " STARS", so only counts of exactly 1, 2 or 3
                        	// match here.
                        	if(line.contains("GOT 1 STARS IN LEVEL") || line.contains("GOT 2 STARS IN LEVEL") || line.contains("GOT 3 STARS IN LEVEL")){
                        		String levelName=line.split("STARS IN LEVEL ")[1].split(" ")[0].trim();
                        		if(levelMap.containsKey(levelName)){
                        			String levelNumber=levelMap.get(levelName).toString();
                        			String result="Pass: "+levelNumber;
                        			Log.d("level", result);
                        			sendLevelEvent(result,result,result);
                        		}
                        		clearlog();
                        	}
                        	
                        }
               }    
               reader.close();
               process.destroy();
        } catch (IOException e) {
        	
        }
    	
	}
    /**
     * Clears the whole log buffer with logcat -c and does not wait for the process to finish. If
     * the command cannot start, the exception text is shown in a toast.
     */
    public void clearlog(){
    	String cmd = "logcat -c";
    	try {
			Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
		}
    	
    }
	/**
	 * Loads into the current mInterstitialAd, so ADinterstitial must have created it first.
	 */
	public void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();

		
		mInterstitialAd.loadAd(adRequest);
	}
	
	@Override
	protected void onDestroy()
	{		
		Log.w("tf", "onDestroy " + this);
	    super.onDestroy();
	    
	    // Only the instance matching main_activity destroys the components and the native library;
	    // any other instance just logs.
	    if (main_activity == this)
	    {
			TfInfo info = createInfo();

			for (TfComponent c : mComponents)
			{
			    c.comOnDestroy(info);
			}

			JNILib.onDestroy();
	    }
	    else
	    {
		    Log.w("tf", "*** Wrong activity calling onDestroy " + this);
	    }   
	}

	@Override
	protected void onStart()
	{
		Log.w("tf", "onStart " + this);
		super.onStart();
		
		// The native side starts first, then log polling and analytics, and the components last.
		JNILib.onStart();
		startLogPolling();
		trackHomeScreen();
		EasyTracker.getInstance(this).activityStart(this);
		
		TfInfo info = createInfo();

		for (TfComponent c : mComponents)
		{
		    c.comOnStart(info);
		}
		
		Log.w("tf", "end onStart");
	}

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// On the first down event, the back-button handlers get the first chance at the key. The
		// key is consumed either way, but it is tracked only when no handler took it, so the back
		// branch in onKeyUp runs only in that case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
		    boolean found = false;
		    for (TfBackButtonHandler h : back_button_handlers_)
		    {
			if (h.cbOnBackPressed())
			{
			    found = true;
			    break;
			}
		    }
		    
		    if (!found)
		    {
				// Track the key so that onKeyUp receives it.
				event.startTracking(); 
				Log.w(TAG, "keycode_back down");
				return true;
		    }
		    return true;
		}
		// Menu, search and home are tracked the same way, so their up events reach onKeyUp's
		// matching branches.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.getRepeatCount() == 0)
		{
			// Pressed Menu key
			// Track the key so that onKeyUp receives it.
			event.startTracking(); 
			Log.w(TAG, "keycode_menu down");
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
		{
			// Pressed Search key
			// Track the key so that onKeyUp receives it.
			event.startTracking(); 
			Log.w(TAG, "keycode_search down");
			return true;
		}
		
		if (keyCode == KeyEvent.KEYCODE_HOME && event.getRepeatCount() == 0)
		{
			// Pressed Home key
			// Track the key so that onKeyUp receives it.
			event.startTracking(); 
			Log.w(TAG, "keycode_home down");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	// True if at least 30 seconds have passed since the last interstitial, or the clock went back.
	public boolean isTimeForAd(){
		
		// Uses the same preference file and key that savetime writes.
		SharedPreferences prefs = getSharedPreferences("timeshowinterstitial", MODE_PRIVATE);
		long time= prefs.getLong("time", 0);
		long newtime = System.currentTimeMillis();
		long elapsed =  newtime - time;
		// Example: saved 10000, now 25000, elapsed = 15000, too soon. No saved value reads as 0, so elapsed is
		// large and the result is true. elapsed <= 0 also gives true.
		if(elapsed<30000 && elapsed > 0){
			return false;
		}
		return true;
		
	}
   
	@Override
	public boolean onKeyUp(int keyCode, final KeyEvent event)
	{
		// Key forwarding happens under JNILib.inputLock; super.onKeyUp runs only after the lock is
		// released.
		synchronized (JNILib.inputLock)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking() && !event.isCanceled() )
			{
				Log.w(TAG, "keycode_back up");
				// Back, menu and search become -2, -1 and -3; home is consumed but not forwarded.
				JNILib.keyPress(-2);
				return true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking() && !event.isCanceled())
			{
				Log.w(TAG, "keycode_menu up");
				JNILib.keyPress(-1);
				return true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_SEARCH && event.isTracking() && !event.isCanceled())
			{
				Log.w(TAG, "keycode_search up");
				JNILib.keyPress(-3);
				return true;
			}
			
			if (keyCode == KeyEvent.KEYCODE_HOME && event.isTracking() && !event.isCanceled())
			{
				Log.w(TAG, "keycode_home up! **********************************************************************");
				return true;
			}
		}
		
		return super.onKeyUp(keyCode, event);
		
	}
	
	/**
	 * Shows a confirmation dialog instead of finishing at once. "Yes" calls finish, and "No" only
	 * dismisses the dialog.
	 */
	public void onBackPressed(){
		
		openQuitDialog();
		
	}

	public void openQuitDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle("Quit")
			.setMessage("Do you want to quit?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
	}
    /**
     * Called both when Presage finds an ad and just before an interstitial is shown.
     */
    public void savetime(){
		
		SharedPreferences.Editor editor = getSharedPreferences("timeshowinterstitial", MODE_PRIVATE).edit();
	    editor.putLong("time", System.currentTimeMillis());
	   
	    // commit writes synchronously, so an isTimeForAd call right after this sees the new stamp.
	    editor.commit();
		
	}

    
	@Override
	protected void onRestart()
	{
		Log.w("tf", "onRestart " + this);
		super.onRestart();
		// Native restart runs before the components get comOnRestart.
		JNILib.onRestart();
		
		TfInfo info = createInfo();

		for (TfComponent c : mComponents)
		{
		    c.comOnRestart(info);
		}
	}

	@Override
	protected void onResume()
	{
		Log.w("tf", "onResume " + this);
		super.onResume();
		// The view resumes for every instance, but the native resume and the component callbacks
		// run only for main_activity.
		mView.onResume();
		
		AppEventsLogger.activateApp(this);
		if (main_activity == this)
		{
		    // The first resume in the process follows onCreate, so JNILib.onResume is skipped
		    // there and called on every later resume.
		    if (has_initialized_completely)
		    {
				Log.w("tf", "*** Calling JNILib.onResume!");
				JNILib.onResume();
				Log.w("tf", "*** Done calling JNILib.onResume!");
		    }
		    else
		    {
				Log.w("tf", "*** Not calling JNILib.onResume, this is the first time for this application.");
				has_initialized_completely = true;
		    }

		    TfInfo info = createInfo();

			for (TfComponent c : mComponents)
			{
				c.comOnResume(info);
			}
		}
		else
		{
			Log.w("tf", "*** Wrong activity calling onResume " + this);
		}   
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult("+requestCode+","+resultCode+","+data);
		
		TfInfo info = createInfo();
		
		// The first component that returns true consumes the result; later components and super
		// never see it.
		for (TfComponent c : mComponents)
		{
			if (c.comHandleActivityResult(info, requestCode, resultCode, data))
			{
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause()
	{
		Log.w("tf", "onPause " + this);
		
		if (main_activity == this)
		{
			// Queues JNILib.onPause on the view's event queue and spins until that runnable marks
			// the flag. Components and mView.onPause therefore run only after the native pause has
			// finished.
			BusyPollFlag bflag = new BusyPollFlag();
			
			// Pause the native side on the GL thread and wait until it is done
			mView.queueEvent(new Runnable() 
			{
				public void run() 
				{
					JNILib.onPause();
					
					bflag.mark();
				}
			});
			
			while (!bflag.is_ready())
			{
				
			}

			TfInfo info = createInfo();

			for (TfComponent c : mComponents)
			{
				c.comOnPause(info);
			}
		}
		else
		{
			Log.w("tf", "*** Wrong activity calling onPause " + this);
		}   
		
		// The view is paused for every instance, after the native pause when this is
		// main_activity.
		mView.onPause();
		super.onPause();
		
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onStop()
	{
		Log.w("tf", "onStop " + this);
		// For the current instance, polling is stopped and the log cleared before super.onStop.
		if (main_activity == this)
		{
			TfInfo info = createInfo();

			for (TfComponent c : mComponents)
			{
				c.comOnStop(info);
			}

			JNILib.onStop();
			tzhandler.removeCallbacks(logPollRunnable);
			clearlog();
		}
		else
		{
			Log.w("tf", "*** Wrong activity calling onStop " + this);
		}
		 
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		Log.w("tf", "Configuration has changed!");
		Log.w("tf", "Orientation is now " + newConfig.orientation);
		Log.w("tf", "Language code is " + newConfig.locale.getLanguage());
		Log.w("tf", "Country code is " + newConfig.locale.getCountry());

	}
	
	/**
	 * Returns the ANDROID_ID unless it is missing or equals the listed value; otherwise it falls
	 * back to the telephony device id. A null ANDROID_ID throws inside equals, which is caught, so
	 * the device id is tried next. Both lookups need JNILib.context, which onCreate sets.
	 */
	public static String getAnyDeviceIdHash()
	{
		String ret = "";
		  
		// Get android id
		if(ret.length() == 0)
		{
		  	try
		  	{
				final String r = Settings.Secure.getString(JNILib.context.getContentResolver(), Settings.Secure.ANDROID_ID);

				if(!r.equals("9774d56d682e549c"))	// Ignore hard-coded Android ID 9774d56d682e549c in emulator or phone with no working ID, since it is the same on all of them.
					ret = r;
			}
			catch(Exception e)
			{
			}
		  }
		  
		  // Still no luck? Get phone IMEI if available.
		  if(ret.length() == 0)
		  {
			  try
			  {
				final TelephonyManager tm = (TelephonyManager) JNILib.context.getSystemService(Context.TELEPHONY_SERVICE);
				// If getDeviceId returns null or both lookups fail, it returns "".
				final String r = tm.getDeviceId();
				
				if (r != null)
					ret = r;
			  }
			  catch(Exception e)
			  {
			  }
		  }

		  return ret;
	}
}
