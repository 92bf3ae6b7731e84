/*
 * Toggles ad-server blocking in the system hosts file through one root shell, and offers two extra
 * tools: listing installed apps that carry ad components, and sending the device ID to ad
 * networks' opt-out pages. startFunction opens the shell, remounts /system read-write and reads
 * the hosts file into isBlocked, which decides whether the toggle button carries blocksAds or
 * restoreAds. After a successful write, each of those listeners swaps itself for the other. The
 * detect button fills the list from getAdPackages, and tapping a row opens the system uninstall
 * prompt. onDestroy remounts /system read-only and ends the shell.
 */
package pl.privotix.airblocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AirblockerActivity extends Activity {
	/**
	 * Matched with startsWith against the class names of each package's activities, receivers and
	 * services. The trailing dot keeps a prefix such as "com.pad." from matching "com.padding.X";
	 * the one entry without a dot matches any name that merely begins with its letters.
	 */
	public static String[] AD_PACKAGE_PREFIXES = {
			"com.airpush.",
			"com.Leadbolt.",
			"com.appenda.",
			"com.iac.notification.",
			"com.bloatfreezer",
			"com.pad."
			
	};
	
	/**
	 * getAdPackages skips these packages by exact name equality, so they are never listed even if
	 * their components match a prefix.
	 */
	public static String[] WYKLUCZONE = {
		"com.byq.nokia_snake_2"
	};
	
	/**
	 * Index i here lines up with isBlocked[i], and isBlocked is sized from this array in onCreate,
	 * so both must keep the same length and order.
	 */
	private String[] airHost = {
			"api.airpush.com", // AirPush
			"ad.leadbolt.net",
			"ad.leadboltapps.net",
			"67.222.106.169"
	}; 
	
	/**
	 * Opened once in startFunction and shared by both listeners and onDestroy. Every command
	 * written to os is a newline-terminated shell line that reaches the shell on flush; os stays
	 * null when su cannot start.
	 */
	private Process process;
	private DataOutputStream os;
	
	private AdView adview;
	private Button blockAds,detectButton,rateB,blockByImeiButton;
	private TextView effectTV;
	/**
	 * isBlocked[i] is true when airHost[i] appeared on any hosts-file line at the last
	 * checkAdsBlocked call.
	 */
	private boolean[] isBlocked;
	private SharedPreferences sharedPrefs;
	private AlertDialog.Builder dialog;
	private Context ctx;
	private ListView lv1;
	/**
	 * Holds the rows shown in lv1 in adapter order, so a row position indexes it directly; it
	 * stays null until the detect button is first pressed.
	 */
	private List<PackageInfo> mPackages;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ctx = this;
        sharedPrefs = getSharedPreferences("appBehaviour", MODE_PRIVATE);
        dialog = new AlertDialog.Builder(this);
        // The same builder is reused by later dialogs, each of which sets its own title, message
        // and buttons before show.
        if(isFirstRun()) dialog.setTitle("About").setMessage(getString(R.string.description)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.cancel();
		    }
        }).setCancelable(false).show();
        adview = (AdView) findViewById(R.id.ad_w_menu_1);
        
        blockAds = (Button) findViewById(R.id.blockAirButton);
        detectButton = (Button) findViewById(R.id.detectButton);
        rateB = (Button) findViewById(R.id.rateButton);
        blockByImeiButton = (Button) findViewById(R.id.blockByImeiButton);
        effectTV = (TextView) findViewById(R.id.effectTV);
        
        AdRequest adRequest = new AdRequest();
        adRequest.setTesting(false);
        
        adview.loadAd(adRequest);
        // Must be sized before startFunction, because checkAdsBlocked, called inside it, indexes
        // this array.
        isBlocked = new boolean[airHost.length];
        
        lv1 = (ListView) findViewById(R.id.ListView);
        
        // Runs after the findViewById calls because it writes to blockAds and effectTV.
        startFunction();
        
        detectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				populateView();
			}
		});
        
        rateB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=pl.privotix.airblocker"));
                startActivity(goToMarket);
			}
		});
        
        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parentView, View v, int position, long id) {
                // The position maps straight to mPackages because populateView built the adapter
                // rows from that same list in the same order.
                PackageInfo pkg = mPackages.get(position);
                Intent i = new Intent(Intent.ACTION_DELETE);
                i.setData(Uri.parse("package:"+pkg.packageName));
                startActivity(i);
            }
        });
    
        blockByImeiButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read on the UI thread before the worker starts; the same value goes to both
				// opt-out requests.
				final String imei = getImei();
				// The posts run off the UI thread, so a slow network neither freezes the screen nor
				// trips the platform's network-on-main-thread check.
				new Thread(new Runnable() {
					@Override
					public void run() {
						String result;
						// The second request runs whatever the first returned, and each request
						// adds one line to the result text.
						if(blockAirpush(imei)) result="Airpush blocked successfully";
						else result = "Airpush blocked unsuccessful";
						if(blockLeadBolt(imei)) result+="\nLeadBolt blocked Successfuly";
						else result+="\nLeadBolt blocked unsuccessful\n(Check internet connection)";
						// Copied to a final local so the inner Runnable can capture it.
						final String shown = result;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The activity may have closed while the posts ran.
								if(isFinishing()) return;
								// Beta text
								dialog.setTitle("Request").setMessage(ctx.getString(R.string.beta_request)).setNegativeButton("Send Feedback", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent email = new Intent(Intent.ACTION_SEND);
										email.setType("plain/text")
									     .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@airblocker.example"})
									     .putExtra(Intent.EXTRA_SUBJECT, "Airblocker - Unblocking by IMEI unsuccessful");
										ctx.startActivity(Intent.createChooser(email, "Send mail..."));
									}
								}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								    @Override
								    public void onClick(DialogInterface dialog, int which) {
								    	dialog.cancel();
								    }
								}).show();
								// A connectionFailed posted earlier by the worker is queued ahead
								// of this Runnable, so it runs first and this text then replaces
								// its message.
								effectTV.setText(shown);
							}
						});
					}
				}).start();
			}
		});
    }
    
    

	/**
	 * Appends loopback entries for the hosts not yet listed, then hands the button to restoreAds.
	 */
	View.OnClickListener blocksAds = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				// Refreshes isBlocked so only missing hosts are appended and repeated presses add
				// no duplicate lines. For example, if only the first two hosts are present, just
				// the last two echo commands are written.
				checkAdsBlocked();
				for(int i=0; i<isBlocked.length; i++) {
	    			// Relies on the read-write remount done in startFunction. Errors inside the
	    			// shell are not reported back; only an IOException from writing to the pipe
	    			// reaches the catch.
	    			if(isBlocked[i]==false) os.writeBytes("echo \"127.0.0.1 "+airHost[i]+"\" >> /system/etc/hosts\n");
	    		}
				os.flush();
				blockAds.setText(getApplicationContext().getString(R.string.restore_text));
				effectTV.setText("Ads blocked successfully (Remember that this app can't block ads in Bloat Freezer)\nTo take effect REBOOT phone !");
				blockAds.setOnClickListener(restoreAds);
			} catch(IOException e) {
				effectTV.setText("Ads blocking unsuccesfull !");
				
				dialog.setTitle("Unsuccessful").setMessage(ctx.getString(R.string.no_root_available)).setNegativeButton("Send Feedback", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent email = new Intent(Intent.ACTION_SEND);
						email.setType("plain/text")
					     .putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@airblocker.example"})
					     .putExtra(Intent.EXTRA_SUBJECT, "Airblocker - Unblocking unsuccessful");
						ctx.startActivity(Intent.createChooser(email, "Send mail..."));
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	dialog.cancel();
				    }
				}).show();
			}
		}
	};
	
	/**
	 * Strips the hosts-file lines for every host and hands the button back to blocksAds.
	 */
	View.OnClickListener restoreAds = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				for(int i=0; i<airHost.length; i++) {
	    			// Removes every line containing the host text, whether or not blocksAds added
	    			// it.
	    			os.writeBytes("sed -i \"/"+airHost[i]+"/d\" /system/etc/hosts\n");
	    		}
				os.flush();
				blockAds.setText(getApplicationContext().getString(R.string.button_text));
				effectTV.setText("Ads restored successfully\nTo take effect REBOOT phone !");
				blockAds.setOnClickListener(blocksAds);
			} catch(IOException e) {
				effectTV.setText("Ads restoring unsuccessfull\n");
				e.printStackTrace();
			}
		}
	};
	@Override
	protected void onDestroy() {
		// On a write failure, or when no shell was opened, the exception is only logged.
		super.onDestroy();
		try {
			Log.v("Airblocker","Remounting to r-o");
			os.writeBytes("mount -o remount,ro /dev/block/mtdblock3 /system\n");
			os.writeBytes("exit\n");
			os.flush();
		} catch (Exception e) {
			Log.e("AirBlocker","Error remounting filesystem to ro");
			e.printStackTrace();
		}
	}
	private void startFunction(){
		try{
			// Throws IOException when su cannot be run; the catch then leaves os null and gives
			// blockAds no listener.
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			Log.v("Airblocker","Remounting to r-w");
			// Lets the later echo and sed commands change /system/etc/hosts; the block device and
			// mount point are fixed in the command.
			os.writeBytes("mount -o remount,rw /dev/block/mtdblock3 /system\n");
			os.flush();
			// If every host is already present, the button starts as restore; if any host is
			// missing, it starts as block.
			if(!checkAdsBlocked()) {
				blockAds.setText(getString(R.string.button_text));
				effectTV.setText("Ads aren't blocked yet !");
				blockAds.setOnClickListener(blocksAds);
			}
			else {
				blockAds.setText(getString(R.string.restore_text));
				effectTV.setText("Ads are already blocked !");
				blockAds.setOnClickListener(restoreAds);
			}
			
		}
		catch (IOException e) {
			Log.e("INFO","Not root access "+e.toString());
			effectTV.setText("Ads blocked unsuccessfully\n\nNot root access !");
		}
	}
	/**
	 * Returns true only when every airHost entry is a substring of some hosts line; with three of
	 * four present it returns false. The reset happens only after the file opens, so if opening
	 * fails, isBlocked keeps its earlier values and any exception is swallowed.
	 */
	private boolean checkAdsBlocked()
	{
		try{
			File myFile = new File("/system/etc/hosts");
			FileInputStream fIn = new FileInputStream(myFile);
			BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn));
			String aDataRow = "";
			int i;
			for(i = 0; i<isBlocked.length; i++) isBlocked[i] = false;
			while ((aDataRow = myReader.readLine()) != null) {
				for(i=0; i<airHost.length; i++) {
					if(aDataRow.contains(airHost[i])) isBlocked[i] = true;
				}
			}
			myReader.close();
		}
		catch (Exception e) {
			
		}
		for(int j = 0;j<airHost.length;j++) if(isBlocked[j] == false) return false;
		return true;
	}
	
	/**
	 * Replaces the adapter and mPackages together so row positions stay aligned, then shows a
	 * toast if nothing matched.
	 */
	private void populateView() {
        List<PackageInfo> adPackages = getAdPackages();
        PackageManager pm = getPackageManager();

        List<Map<String, String>> data = new ArrayList<Map<String, String>>(adPackages.size());
        for (PackageInfo pkg : adPackages) {
            Map<String, String> attrs = new HashMap<String, String>();
            
            attrs.put("App Name", pm.getApplicationLabel(pkg.applicationInfo).toString());
            attrs.put("Package Name", pkg.packageName);
            data.add(attrs);
        }
        String[] from = {"App Name","Package Name"};
        SimpleAdapter adapter = new SimpleAdapter(this, data, android.R.layout.two_line_list_item, from, new int[] {android.R.id.text1, android.R.id.text2});
        lv1.setAdapter(adapter);
        mPackages = adPackages;
        if(mPackages.size()==0) Toast.makeText(this, "No apps with Airpush detected", Toast.LENGTH_LONG).show();
    }
	 private List<PackageInfo> getAdPackages() {
	        // A set, so a package matched by several components is listed once; the final list
	        // follows the set's iteration order.
	        Set<PackageInfo> adPackages = new HashSet<PackageInfo>();
	        PackageManager pm = getPackageManager();
	        // Flag 0 returns every installed application, and each one is queried again below with
	        // component flags.
	        List<ApplicationInfo> appInfos = pm.getInstalledApplications(0);
	        for (ApplicationInfo appInfo : appInfos) {
	            try {
	                // A package removed between the two queries throws NameNotFoundException and
	                // is skipped.
	                PackageInfo pkgInfo = pm.getPackageInfo(appInfo.packageName,
	                        PackageManager.GET_ACTIVITIES
	                        | PackageManager.GET_RECEIVERS
	                        | PackageManager.GET_SERVICES);
	                boolean czySprawdzac = true;
	                for(String paczka : WYKLUCZONE) {
	                	if(appInfo.packageName.equals(paczka)) {
	                		czySprawdzac = false;
	                		break;
	                	}
	                }
	                if(czySprawdzac)
	                {
		                // A component array is null when the package declares none of that kind.
		                if (pkgInfo.activities != null) {
		                    for (ActivityInfo activity : pkgInfo.activities) {
		                        for (String adPackagePrefix : AD_PACKAGE_PREFIXES) {
		                            if (activity.name.startsWith(adPackagePrefix)) {
		                                adPackages.add(pkgInfo);
		                            }
		                        }
		                    }
		                }
		                if (pkgInfo.receivers != null) {
		                    for (ActivityInfo receiver : pkgInfo.receivers) {
		                        for (String adPackagePrefix : AD_PACKAGE_PREFIXES) {
		                            if (receiver.name.startsWith(adPackagePrefix)) {
		                                adPackages.add(pkgInfo);
		                                break;
		                            }
		                        }
		                    }
		                }
		                if (pkgInfo.services != null) {
		                    for (ServiceInfo service : pkgInfo.services) {
		                        for (String adPackagePrefix : AD_PACKAGE_PREFIXES) {
		                            if (service.name.startsWith(adPackagePrefix)) {
		                                adPackages.add(pkgInfo);
		                                break;
		                            }
		                        }
		                    }
		                }
	                }
	            } catch (PackageManager.NameNotFoundException e) {
	            }
	        }
	        return new ArrayList<PackageInfo>(adPackages);
	    }
	 /**
	  * The failure text of blockAirpush and blockLeadBolt, which run off the UI thread and so hand
	  * it to runOnUiThread.
	  */
	 private final Runnable connectionFailed = new Runnable() {
		 @Override
		 public void run() {
			 effectTV.setText("Blocking unsuccessful. Check internet connection");
		 }
	 };
	 /**
	  * Posts the device ID as form fields to an opt-out page and reports success only when the
	  * response body contains "Successful". It blocks on the network, so it runs on the worker
	  * thread; a protocol or I/O error posts connectionFailed and returns false.
	  */
	 private boolean blockAirpush(String imei) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.airpush.com/optout_success/");
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			    nameValuePairs.add(new BasicNameValuePair("imei", imei));
			    // The same value is sent under all three field names.
			    nameValuePairs.add(new BasicNameValuePair("meid",imei));
			    nameValuePairs.add(new BasicNameValuePair("esn",imei));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    String resp = EntityUtils.toString(response.getEntity());
			    Log.e("aa",resp);
			    if(resp.contains("Successful"))
			    	return true;
			    else return false;
			} catch (ClientProtocolException e) {
				runOnUiThread(connectionFailed);
			} catch (IOException e) {
				runOnUiThread(connectionFailed);
			}
			return false;
		}
	 /**
	  * Same flow as blockAirpush with two fields, "pf" fixed at "2"; success means the body
	  * contains the confirmation phrase.
	  */
	 private boolean blockLeadBolt(String imei) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://opt.leadbolt.com/");
			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("imei", imei));
			    nameValuePairs.add(new BasicNameValuePair("pf","2"));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    String resp = EntityUtils.toString(response.getEntity());
			    if(resp.contains("Your request will now be processed")) return true;
			    else return false;
			} catch (ClientProtocolException e) {
				runOnUiThread(connectionFailed);
			} catch (IOException e) {
				runOnUiThread(connectionFailed);
			}
			return false;
		}
	 /**
	  * The flag reads false when absent and is committed as true at once, so only the first call
	  * after the preferences are empty returns true.
	  */
	 private boolean isFirstRun() {
		 	boolean firstRun;
		 	if(!sharedPrefs.getBoolean("firstRun", false)) {
		 		sharedPrefs.edit().putBoolean("firstRun", true).commit();
		 		firstRun = true;
		 	}
		 	else firstRun = false;
		 	return firstRun;
		}
	 private String getImei(){
			// Reads the telephony device identifier through ctx, on the UI thread.
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		}
}
