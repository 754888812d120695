/*
 * Finds the device's location, downloads nearby places and paths as XML, and shows them as map
 * markers and coloured lines, as a compass-driven text list, or on a tap-zoomable radar view, with
 * menu items that switch to web pages. onCreate takes a last known location or asks GPS for one,
 * requests the map, and registers the compass and accelerometer listeners. Once a location is
 * known, a MapUpdate thread runs getPlaces (HTTP request plus SAX parse into overlayData) and then
 * posts showPlaces back to the main thread. The compass listener picks the sites whose bearing is
 * closest to the heading, and setCurrentItem prints them. Nearly all state is static and shared by
 * the activity, the listeners, the background thread and the inner views, with lastBearing acting
 * as the gate that turns the compass listing on and off.
 */
package org.dormevel.pathfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PathFinder extends Activity  implements LocationListener,OnMapReadyCallback {

        private PathFinder mainApp;
		/**
		 * Created in onCreate on the main thread, so runnables posted to it from MapUpdate and
		 * getPlaces run where views may be touched.
		 */
		Handler handler;
	/**
	 * Set in onMapReady and null until then; showPlaces does nothing without it, and locate reads
	 * it directly.
	 */
	private static GoogleMap mMap=null;
     /**
      * Timestamp of the last processed accelerometer event; 0 tells the listener to take a new
      * baseline, and getPlaces resets it to 0.
      */
     private static long lastupdate=0;
     /**
      * Per-axis values allocated in onCreate: speed is the filtered reading minus the baseline,
      * rounded to three decimals.
      */
     private static float[]  speed;
     /**
      * Low-pass filtered accelerometer reading for each axis.
      */
     private static float[]  accel;
     /**
      * Running per-axis sum of speed, cleared by getPlaces.
      */
     private static float[]  dist;
     /**
      * Baseline reading subtracted from accel so that speed starts at zero after each reset.
      */
     private static float[]  acoffset;
     
     /**
      * Latest location, from initGPS or onLocationChanged; the download coordinates and the
      * polyline origin come from here.
      */
     private static Location mLocation = null;
     
     /**
      * Camera target for showPlaces; starts as the location but locate can move it elsewhere.
      */
     private static LatLng mLatLng = null;
	 /**
	  * Compass azimuth in degrees from values[0] of the orientation sensor.
	  */
	 private static float direction=0;
     
     /**
      * Radar scale in pixels per unit of site distance; TextDrawable also derives its text size
      * from it.
      */
     private static int zoomLevel=35;
     /**
      * Parsed download result read by every view; replaced on each getPlaces and null until the
      * first success.
      */
     private static SitesList  overlayData=null;
     
     private static int zoomIncrement=5;
     private static int currentItem=1;
     /**
      * Index range of the sites whose bearing is nearest the compass heading; -1 until the compass
      * listener first computes it.
      */
     private static int currentItemMin=-1;
     private static int currentItemMax=-1;
     /**
      * Integer part of the last y-axis speed, used so the list is only refreshed when that value
      * changes.
      */
     private static int lastSpeed=0;
     /**
      * -1 means the listing is off (no data yet, or a web page is showing); getPlaces sets 0 after
      * a successful parse; otherwise it holds the last integer heading processed, so a repeated
      * heading is skipped.
      */
     private static int lastBearing=-1;
     
// minimum time interval between location updates, in milliseconds
private static final int GPS_MIN_TIME = 30000;
private static LocationManager lm;
     
	 	private static int lastCurrentItem=-1;
	    /**
	     * Selects hill queries and formats; in hill data, site i is paired with height i-1 and
	     * site 0 has no height.
	     */
	    private static boolean hills=true;
	    	 
	    private static Sensor mAccelerometer ;
	    private static Sensor mDirection ;
	 	private static SensorManager mSensorManager;
	 	private CustomDrawableView  mCustomDrawableView=null;
	 	
	/**
	 * MapUpdate downloads only while this is false; onResume resets it to false.
	 */
	private static boolean gotLocation=false;
    // minimum distance between location updates, in metres
    private static final int GPS_MIN_DISTANCE = 100;
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}
                
	/**
	 * The details case shows a cancelable help dialog; the other cases switch views. The exit case
	 * has no break, so after onBackPressed it returns the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AlertDialog.Builder builder1;
		AlertDialog alert11;
		   
		switch (item.getItemId()) {
		case R.id.details:
			
            builder1 = new AlertDialog.Builder(this);
            
        builder1.setMessage("Path Finder helps you to find paths,tracks and bridleways in the area. "+
        "Your location is determined and the paths and hills around you are downloaded. The display is by default "+
        		"on a Google map view overlay when you start the app. Use the other options to show on a Radar view or to see a list of hills around you. " +
        		"It is also possible to launch an Open Street Map (OSM) view or a 3D view to see the route information. " +
        		"(c) OpenStreetMap contributors. "+
        		"You can enter a place name if the current location is not where you want to search:");
        builder1.setCancelable(true);
        builder1.setPositiveButton("OK",
        		new DialogInterface.OnClickListener() {
		     
			public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        alert11 = builder1.create();
        alert11.show();

			break;
				
		case R.id.radar:
			radar();
			break;
		
		case R.id.hills:
			getHills();
		  	break; 
		case R.id.routes:
			getRoutes();
		  	break; 
		case R.id.osmap:
			osmap(); 
			break;
		case R.id.exit:
			super.onBackPressed();
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Smooths accelerometer readings and turns a change in the integer y-axis speed into a refresh
	 * of the text list.
	 */
	private  final SensorEventListener mySensorEventListener = new SensorEventListener() {
				
    	public void onAccuracyChanged(Sensor sensor, int accuracy) { }
	    public void onSensorChanged(SensorEvent event) {
	    	long mcurrentTime=event.timestamp;
		   	 // Acts only when lastBearing is positive, so readings are ignored while no data is
		   	 // loaded, while a web page is showing, and while the heading is still 0.
		   	 if (lastBearing>0) {
		     
		     // The first event after a reset copies the current filtered value into the baseline,
		     // so speed begins near zero.
		     if (lastupdate==0) {
			    	 acoffset[0]=accel[0];
			    	 acoffset[1]=accel[1];
			    	 acoffset[2]=accel[2];
			    	 lastupdate=mcurrentTime;
	    	 }
		    	// Exponential smoothing keeps 80% of the old value and takes 20% of the new one;
		    	// for example 0 then readings of 9.8 and 9.8 give 1.96 and then 3.528.
		    	final float alpha=0.2f;
		    	
		    	accel[0]= alpha*event.values[0] + (1-alpha)*accel[0];
		    	accel[1]= alpha*event.values[1] + (1-alpha)*accel[1];
		    	accel[2]= alpha*event.values[2] + (1-alpha)*accel[2];
		    	
		    	// round(1000*v)/1000 keeps three decimals, e.g. 0.12345 becomes 123 and then
		    	// 0.123.
		    	speed[0]=Math.round(1000*(accel[0]-acoffset[0]))/1000f;
				speed[1]=Math.round(1000*(accel[1]-acoffset[1]))/1000f;
				speed[2]=Math.round(1000*(accel[2]-acoffset[2]))/1000f;
		    	// Each event's speed is added as is, without scaling by the time since lastupdate.
		    	dist[0]+=Math.round(1000*speed[0])/1000f;
		    	dist[1]+=Math.round(1000*speed[1])/1000f;
		    	dist[2]+=Math.round(1000*speed[2])/1000f;
		    	 
		    		// The cast truncates toward zero, so -0.9 and 0.9 both count as 0 and only
		    		// crossing a whole unit triggers a refresh.
		    		if ((int)speed[1]!=lastSpeed) {
		    			lastSpeed=(int)speed[1];
		    			
		    			setCurrentItem();
		    		}
		    		lastupdate=mcurrentTime;
	    	 }
    }
	    
	  };
		    
		    /**
		     * Writes the heading and the sites from currentItemMin to one past currentItemMax into
		     * the main text view.
		     */
		    public void setCurrentItem() {
		    	TextView myTextView;
		    	String text;
		    	myTextView = (TextView) findViewById(R.id.textview);
		    	text=direction+"\n";
			    // In either branch currentItem ends up as currentItemMin.
			    if (currentItemMin<currentItemMax) {
			    	currentItem=currentItemMin;
			      	if (currentItem>currentItemMax) {
			      		currentItem=currentItemMax;
			      	}
			    }
			    else
			    {
			      	currentItem=currentItemMin;
			    }
			    
			    	// Runs one index past currentItemMax, so the next site after the
			    	// nearest-bearing group is listed too; the size check skips indices past the
			    	// end.
			    	for (int i=currentItem;i<=(currentItemMax+1);i++) {
			    		if (i<overlayData.getName().size())	 {
			    			// Hill entries take the height from index i-1 because the height list
			    			// is offset by one; entry 0 uses the plain format.
			    			if ((hills==true) &&  (i>0)) {
			    			// The distance is multiplied by 16.09344, rounded and divided by 10,
			    			// i.e. miles to km with one decimal: "2.5" gives 40.2336, then 40.0,
			    			// then 4.0km.
			    			text=text+"Name : "+overlayData.getName().get(i)+
			       		            	     "\nHeight : "+overlayData.getHeight().get(i-1)+"\nBearing : "+overlayData.getBearing().get(i)+
			       		            	     "\nDistance : "+overlayData.getDistance().get(i)+"m "+(Math.rint(Double.parseDouble(overlayData.getDistance().get(i))*16.09344))/10+"km"+"\n---\n";
			    			}
			    			else
			    			{
				       		    text=text+"Name : "+overlayData.getName().get(i)+
				       		            	     "\nBearing : "+overlayData.getBearing().get(i)+
				       		            	     "\nDistance : "+overlayData.getDistance().get(i)+"m "+(Math.rint(Double.parseDouble(overlayData.getDistance().get(i))*16.09344))/10+"km"+"\n---\n";
			    		    }
			       		   	}
			    		  	// The text accumulates, so each setText shows every entry built so
			    		  	// far.
			    		  	myTextView.setText(text); 
			    			lastCurrentItem=currentItem;
			    	}
		    } 
		    /**
		     * Uses the last known location of the best provider if there is one; otherwise asks
		     * GPS for updates, and onLocationChanged takes over from there.
		     */
		    private  void initGPS() {
		    	
			    	 lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	
			    	Criteria criteria = new Criteria();
					// Passing false lets getBestProvider return a provider even if it is disabled,
					// so a stored location can still be found.
					String provider = lm.getBestProvider(criteria, false);
					
					mLocation = lm.getLastKnownLocation(provider);
		    		
		    		// if no location is stored, request a fresh one from GPS
					if (mLocation == null) {
		    			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE, this);
		    		}
					else
		    			{
			    		// Setting mLatLng here lets onMapReady start the download as soon as the
			    		// map arrives.
			    		mLatLng = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
		    			
		    			}
			       
		    }
		    
		    
		    /**
		     * Stores the location, stops updates so only one location is taken per request, then
		     * starts a download and redraw off the main thread; errors starting the thread are
		     * ignored.
		     */
		    @Override
		    public void onLocationChanged(Location location)
		    {
		        // caches the latest fix
		       	 mLocation = location;
		    		mLatLng = new LatLng(mLocation.getLatitude(),mLocation.getLongitude());
		        //got new fix, stop asking for location updates
		    		lm.removeUpdates(this);
		    		try {
		    	MapUpdate mu = new MapUpdate();
		    	mu.start();
		    		} catch (Exception e) {
		    			
		    		}
		    }

		   
		    @Override
		    public void onProviderDisabled(String provider) {
		    }
	
		    @Override
		    public void onProviderEnabled(String provider) {
		    }
	        private void initHandler() {
	        	handler = new Handler();
	        	
	        }
		/**
		 * initGPS runs before the map request so that a stored location is already in mLatLng when
		 * onMapReady fires.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main);
			
			initGPS();
			
			
			MapFragment mapFragment = (MapFragment) getFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
			
			initHandler();
			
			// The sensor arrays are allocated before the listeners below are registered, since the
			// accelerometer listener writes into them.
			speed = new float[3];
			dist = new float[3];
			accel = new float[3];
			acoffset=new float[3];
		  
			speed[0]=0;
			speed[1]=0;
			speed[2]=0;
			accel[0]=0;
			accel[1]=0;
			accel[2]=0;
			dist[0]=0;
			dist[1]=0;
			dist[2]=0;
			acoffset[0]=0;
			acoffset[1]=0;
			acoffset[2]=0;
		   
			TextView myTextView = (TextView) findViewById(R.id.textview);
			if (myTextView!=null) {
				myTextView.setText("Wait for Location to be found!");
			}
		 		mSensorManager = ((SensorManager)getSystemService(SENSOR_SERVICE));
		 		if (mSensorManager!=null) {
		 			// Orientation azimuth drives the compass list and the radar rotation; without
		 			// it the text view says so.
		 			mDirection = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		 			
		 			if (mDirection!=null) {
		 			mSensorManager.registerListener(myDirectionEventListener, 
		 					mDirection, 
		 					SensorManager.SENSOR_DELAY_NORMAL);
		 			}
		 			else
		 				if (myTextView!=null) {
		 					myTextView.setText("No Compass!");
		 				}
		 			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		 			mSensorManager.registerListener(mySensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		 		}
		 		else
		 		if (myTextView!=null) {
		 			myTextView.setText("No Sensors!");
		 		}

		}	
		
		

		/**
		 * Turns on the my-location layer and keeps the map; if a location is already known it
		 * starts the download now, otherwise onLocationChanged will.
		 */
		public void onMapReady(GoogleMap map) {
		map.setMyLocationEnabled(true) ;
		mMap = map;
			
			if (mLatLng!=null) {
				try {
				MapUpdate mu = new MapUpdate();
				mu.start();
				} catch (Exception e) {
				}
		  }
		}
		
	     /**
	      * Needs both map and data: clears the map, centres on mLatLng, adds one marker per site,
	      * then draws one polyline per way.
	      */
	     public void showPlaces() {
			 		 
			 if ((mMap!=null) && (overlayData!=null)) {
				 
				 mMap.clear();
				 mMap.moveCamera(CameraUpdateFactory.newLatLng(mLatLng));
				 	System.out.println("doing overlay");
				 	
	           	  for (int i=0;i<overlayData.getName().size();i++) {
	        		  System.out.println("name"+overlayData.getName().get(i));
	        		  // A marker gets the height snippet only when i>0 and height i-1 exists,
	        		  // matching the one-off height offset.
	        		  if ((i>0) && (overlayData.getHeight().get(i-1)!=null)) {
	        			  mMap.addMarker(new MarkerOptions()
	            			.title(overlayData.getName().get(i))
	            		    .snippet(overlayData.getBearing().get(i)+"deg - "+overlayData.getDistance().get(i)+
	            		    		"m "+"Height "+overlayData.getHeight().get(i-1))
	            			.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerpics)).anchor(0.5f, 1.0f)
	        			    .position(new LatLng(Double.parseDouble(overlayData.getLat().get(i)),
	        			    Double.parseDouble(overlayData.getLon().get(i)))));
	        		  }
	        		  else
	        		  {
	        			  mMap.addMarker(new MarkerOptions()
	        				  .title(overlayData.getName().get(i))
	            		    .snippet(overlayData.getBearing().get(i)+" "+overlayData.getDistance().get(i))
	            			.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerpics)).anchor( 0.5f, 1.0f)
	        			    .position(new LatLng(Double.parseDouble(overlayData.getLat().get(i)),
	        			    Double.parseDouble(overlayData.getLon().get(i)))));
	        		  }
	           	  }
	           	  // Each way i has parallel lists of x and y strings; index 0 is skipped and empty
	           	  // strings are ignored.
	           	  if (overlayData.getId()!=null) {
	           	  for (int i=0;i<overlayData.getId().size();i++) {
	             	  LatLng firstLatLng = null;
	           		 ArrayList<LatLng>  pointList = new ArrayList<LatLng>();
	     	          for (int j=1;j<overlayData.getX().get(i).size();j++) {
	     	        	  if ((!overlayData.getX().get(i).get(j).isEmpty()) && (!overlayData.getY().get(i).get(j).isEmpty())) {
	     	        		  // x/y are offsets on a 500x500 grid centred on the current location
	     	          	  LatLng point = 
	     	          			  new LatLng(mLocation.getLatitude()+(250-Double.parseDouble(overlayData.getY().get(i).get(j)))/2901,mLocation.getLongitude()+(Double.parseDouble(overlayData.getX().get(i).get(j))-250)/2901);
	     	          	  
	     	          	  // The first valid point only seeds firstLatLng and is not added to
	     	          	  // pointList; later points are kept only if their latitude plus longitude
	     	          	  // difference from the last kept point is above 0 and below 0.05 degrees,
	     	          	  // so repeats and jumps are dropped.
	     	          	  if (firstLatLng!=null) {
	     	          		  if (firstLatLng!=point) { 
	       	          		  // For example, from (51.0,-1.0), (51.01,-0.99) sums to 0.02 and is
	       	          		  // kept, while (51.03,-0.98) sums to 0.05 and is dropped.
	       	          		  if ((Math.abs(firstLatLng.latitude-point.latitude)+Math.abs(firstLatLng.longitude-point.longitude))<0.05) {
	       	          			  if ((Math.abs(firstLatLng.latitude-point.latitude)+Math.abs(firstLatLng.longitude-point.longitude))>0) {
	       	          	          	  pointList.add(point);	 
	       	          	  	       		firstLatLng=point;
	       	          			  }
	       	          		  }
	     	          		  }
	     	          	  }
	     	          	  else
	     	          	  {
	     	          		  firstLatLng=point;
	     	          	  }
	     	        	  }
	     	          }
	     	          // A line needs at least two points; colour follows the surface text in order
	     	          // asphalt black, grass green, gravel gray, otherwise red, so the first match
	     	          // wins.
	     	          if (pointList.size()>1) {
	     	   		  if (overlayData.getSurface().get(i).contains("asphalt"))
		   				 	            			mMap.addPolyline(new PolylineOptions()
		   			       	            	    	 .addAll(pointList)
		   			       	            	    	 .color(Color.BLACK).width(2.2f));
	     	   		  else
	     	   			  if (overlayData.getSurface().get(i).contains("grass"))
		 				 	            			mMap.addPolyline(new PolylineOptions()
		 			       	            	    	 .addAll(pointList)
		 			       	            	    	 .color(Color.GREEN).width(2.2f));
	     	   			  else
	     	   				  if (overlayData.getSurface().get(i).contains("gravel"))
			 				 	            			mMap.addPolyline(new PolylineOptions()
			 			       	            	    	 .addAll(pointList)
			 			       	            	    	 .color(Color.GRAY).width(2.2f));
	     	   				  else
	     	            	mMap.addPolyline(new PolylineOptions()
	       	            	    	 .addAll(pointList)
	       	            	    	 .color(Color.RED).width(2.2f));
	     	          }
	     		  }
	           	  }
			 }
		 	
		 }

      
      	@Override

        public void onStatusChanged(String provider, int status, Bundle extras) {
        	System.out.println("Status "+status);
        }
      
       /**
        * Works only with non-empty data: hides the text list, builds the radar view or refreshes
        * it for new data, and makes it the whole content view.
        */
       public void radar() {
    	   	if ((overlayData!=null) && (overlayData.getName().size()>0)) {
    	   		TextView myTextView = (TextView) findViewById(R.id.textview);
    	   		if (myTextView!=null)
				{
    	   			myTextView.setVisibility(View.INVISIBLE);
				}
    	   		
    	   		if (mCustomDrawableView==null) {
    	   			mCustomDrawableView= new CustomDrawableView(this);
    	   		}
    	   		else
    	   		{
    	   			mCustomDrawableView.setupRadar();
    	   		}
   	   			setContentView(mCustomDrawableView);
    	   	}
       }
       /**
        * Removes the map fragment at once with commitNow, re-inflates the main layout and requests
        * the map again, so onMapReady runs again and starts a new download if a location is known.
        */
       public void close(View v) {
           getFragmentManager().beginTransaction().remove(getFragmentManager().findFragmentById(R.id.map)).commitNow();
           setContentView(R.layout.main);
           ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
           
       }

       /**
        * Returns without a location; inside the box of latitude 49 to 59.2 and longitude -6.1 to
        * 1.75 it only shows a message, and outside it loads the hill page for these coordinates.
        */
       public void getDetails() {
  
	
	 double lat=0;
	 double lon=0;
	 String s="";
	 if (mLocation==null) return;
	  lat = mLocation.getLatitude();
	  lon = mLocation.getLongitude();
	  s=String.valueOf(lat)+","+String.valueOf(lon);
	   setContentView(R.layout.details);
	  
	   WebView wv = (WebView) findViewById(R.id.webview);
	   WebSettings webSettings =wv.getSettings();
	   webSettings.setJavaScriptEnabled(true);
	   webSettings.setBuiltInZoomControls(true);
	   webSettings.setGeolocationEnabled(true);
	      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	      wv.setWebChromeClient(new WebChromeClient() {
	      @Override
	      public void onGeolocationPermissionsShowPrompt(String origin,
	              GeolocationPermissions.Callback callback) {
	          // Allows page geolocation for this origin without remembering the choice.
	          callback.invoke(origin, true, false);
	      }
	   });  
     if (!((lat<49) || (lat>59.2) || (lon<-6.1) || (lon>1.75))) {
      	   TextView myTextView = (TextView) findViewById(R.id.textview);
         	if (myTextView!=null)
				{
         		myTextView.setText("No Places found - refresh your location and try again!");
				} 	   
	   }
     else
     {
		wv.loadUrl("http://geoserver.example/Default.aspx?lat="+lat+"&lon="+lon+"&hills=y");
		// Setting -1 stops the compass list and the accelerometer processing while the web page is
		// showing.
		lastBearing=-1;
     }
	   
       }
       /**
        * Loads a fixed page that needs no location and turns the compass list off.
        */
       public void getHills() {
			 
	 setContentView(R.layout.details);
	
	   WebView wv = (WebView) findViewById(R.id.webview);
	   WebSettings webSettings =wv.getSettings();
	   webSettings.setJavaScriptEnabled(true);
	   webSettings.setBuiltInZoomControls(true);
	     wv.loadUrl("http://www.trailguide.example/Walk_Add.aspx");
	     lastBearing=-1;
      }
       /**
        * Inside the same coordinate box it loads the grid route planner with lat and lon; outside
        * it loads the mobile planner with a "lat,lon" string, adding the hills flag when hills is
        * set.
        */
       public void getRoutes() {
     
	
	 double lat=0;
	 double lon=0;
	 String s="";
	 if (mLocation==null) return;
	  lat = mLocation.getLatitude();
	  lon = mLocation.getLongitude();
	  s=String.valueOf(lat)+","+String.valueOf(lon);
	   setContentView(R.layout.details);
	    
	 
	   WebView wv = (WebView) findViewById(R.id.webview);
	   WebSettings webSettings =wv.getSettings();
	   webSettings.setJavaScriptEnabled(true);
	   webSettings.setBuiltInZoomControls(true);
	   webSettings.setGeolocationEnabled(true);
	      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	      wv.setWebChromeClient(new WebChromeClient() {
	      @Override
	      public void onGeolocationPermissionsShowPrompt(String origin,
	              GeolocationPermissions.Callback callback) {
	          callback.invoke(origin, true, false);
	      }
	   });  
     if (!((lat<49) || (lat>59.2) || (lon<-6.1) || (lon>1.75))) {
    	 wv.loadUrl("http://trailguide.example/osrouteplanner10.aspx?lat="+lat+"&lon="+lon+"&size=600&grid=y");
    	}
     else
     {
    	 if (hills==true) {
			wv.loadUrl("http://trailguide.example/mobilerouteplanner.aspx?loc="+s+"&hills=y");
       	} else {
				wv.loadUrl("http://trailguide.example/mobilerouteplanner.aspx?loc="+s);
       	}
     }
	     lastBearing=-1;
      }
       
       public void osmap(View v) {
    	   osmap();
       }
       
       /**
        * Needs a location; the "lat,lon" string is split back at the comma, so 51.5,-0.12 gives
        * lat=51.5 and lon=-0.12.
        */
       public void osmap() {
       		
     	  
	 double lat=0;
	 double lon=0;
	 if (mLocation==null) return;
	  lat = mLocation.getLatitude();
	  lon = mLocation.getLongitude();
	   setContentView(R.layout.details);
	   WebView wv = (WebView) findViewById(R.id.webview);
	   WebSettings webSettings =wv.getSettings();
	   webSettings.setJavaScriptEnabled(true);
	   webSettings.setBuiltInZoomControls(true);
	   String s="";
	   s=String.valueOf(lat)+","+String.valueOf(lon);
	   wv.loadUrl("http://trailguide.example/osrouteplanner3d.aspx?lat="+s.substring(0,s.indexOf(","))+"&lon="+s.substring(s.indexOf(",")+1)+"&size=600&grid=y");
	     lastBearing=-1;
      }
       
      /**
       * Runs on the MapUpdate thread, so the network call is off the main thread; it resets the
       * motion state, queries the server, parses the RESULT block and stores overlayData, setting
       * lastBearing to 0 on success.
       */
      public void getPlaces() {
      
		     
		     // Zeroing these and lastupdate makes the accelerometer listener take a new baseline
		     // on its next event.
		     dist[0]=0;
	    	 dist[1]=0;
	    	 dist[2]=0;
	    	 acoffset[0]=accel[0];
	    	 acoffset[1]=accel[1];
	    	 acoffset[2]=accel[2];
	    	 speed[0]=0;
	    	 speed[1]=0;
	    	 speed[2]=0;
			 lastupdate=0;
	    	  String response = "";
	    	  String s="";
	    	 TextView myTextView = (TextView) findViewById(R.id.textview);
	    	 
	    	 double lat=0;
	    	 double lon=0;
	    	 
	    	 if (mLocation!=null) {
	    		 
	    	   	  lat=mLocation.getLatitude();
	    	   	  lon=mLocation.getLongitude();
	    	   	  s=String.valueOf(lat)+","+String.valueOf(lon);
	    
   					try {			// Create the XML reader...
   						
   						SAXParserFactory spf = SAXParserFactory.newInstance();
   						spf.setNamespaceAware(true);
   				 
   						SAXParser sp;
   				 
   						sp = spf.newSAXParser();
   				 
   						XMLReader xr = sp.getXMLReader();
   				 
   						MyXMLHandler myXMLHandler = new MyXMLHandler();
   				 
   						xr.setContentHandler(myXMLHandler);

		    	    	
      		  	DefaultHttpClient client = new DefaultHttpClient();
      		  	HttpResponse responseGet;
      		  		HttpGet request = new HttpGet();
      		  		// Hill mode with longitude -10 to 2.3 and latitude above 49.7 uses the UK
      		  		// query, e.g. 51.5,-0.12; other longitudes above -30 use the Europe query,
      		  		// e.g. 48.85,2.35; anything further west drops the region; otherwise it uses
      		  		// the walks query.
      		  		if (hills==true) {
      		  			if (lon>-30) {
      		  				if ((((lon>-10) && (lon<2.3)) && (lat>49.7))) {

      		  				request.setURI(new URI("http://geoserver.example/pathfinder.aspx?loc=("+s+")&last=("+s+")&region=uk&hill=y"));

      		    			} else
      		    			{

		    					request.setURI(new URI("http://www.trailguide.example/planner.aspx?loc=("+s+")&last=("+s+")&range=4&region=europe"));
			    		 		
      		    			}
      		  				
      		  			} else
      		    			{
		    						request.setURI(new URI("http://www.trailguide.example/planner.aspx?loc=("+s+")&last=("+s+")&range=4"));
              			
		    			}
                		
      		  		} else
    		    			{
  		  					request.setURI(new URI("http://www.trailguide.example/walks.aspx?loc=("+s+")&last=("+s+")&range=4"));
     		 	    			
    		    			}

	                	System.out.println("Making request "+request.getURI().toString());
                		responseGet = client.execute(request);
                	
	               	 BufferedReader in = new BufferedReader(new InputStreamReader(responseGet.getEntity().getContent()));
	                 String line;
	                 StringBuilder sb =  new StringBuilder("");
	                 String NL = System.getProperty("line.separator");
	                 // The whole body is read line by line and rejoined with the platform line
	                 // separator.
	                 while ((line = in.readLine()) != null) {
	         	    sb.append(line).append(NL);
	                 }
	                 in.close(); 
                 
	      	       // Keeps everything from <RESULT> through </RESULT>, where 9 is the length of
	      	       // the closing tag; if a tag is absent indexOf gives -1, substring throws, and
	      	       // the catch below reports it.
	      	       response = sb.substring(sb.indexOf("<RESULT>"),sb.indexOf("</RESULT>")+9);
	      	   		
	               System.out.println("Got XML "+response);
	               
	               		InputSource inStream = new InputSource(new ByteArrayInputStream(response.getBytes()));
	               			
	               		    xr.parse(inStream);
	               		// A null result means the parse gave nothing, and lastBearing stays -1.
	               		overlayData = MyXMLHandler.getSitesList();
			                	
	               			if (overlayData!=null) {
	               				lastBearing=0;
	               			}
	               			else
	               			{
	               				if (myTextView!=null) {
	               					// Posted to the handler because this runs off the main thread.
	               					handler.post(new Runnable() {
	               						public void run() {
	               							myTextView.setText("Error retrieving info - try again!");
	               						}
	               					});
	               				}
	               			}
   					} catch (Exception e) {
   						System.out.println("Error "+e.getMessage());
   						if (myTextView!=null) {
   							handler.post(new Runnable() {
   								public void run() {
   									myTextView.setText("Error - "+e.getMessage());
   								}
   							});
   						}
   					}
	    		  	 }
		       }
       /**
        * Resets gotLocation so the next MapUpdate downloads again, asks GPS only if there is still
        * no location, re-registers the compass and redraws any loaded places.
        */
       @Override
       public void onResume() {
            super.onResume();
           
    		gotLocation=false;
    		if (mLocation==null) {
    			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, GPS_MIN_DISTANCE, this);
    		}
	
            mSensorManager.registerListener(myDirectionEventListener, 
     		 					mDirection, 
     		 					SensorManager.SENSOR_DELAY_NORMAL);
     			showPlaces();
       }
       
       /**
        * Undoes the compass registration and location requests made in onResume.
        */
       @Override
       public void onPause() {
    	   mSensorManager.unregisterListener(myDirectionEventListener);
    	   lm.removeUpdates(this);
            super.onPause();
            
       }
       
       /**
        * Moves mLatLng to the camera centre so the next showPlaces centres there; downloads still
        * use mLocation. The map must be ready.
        */
       public void locate(View v) {
       	
          	  CameraPosition cameraPosition = mMap.getCameraPosition();
		
						mLatLng=cameraPosition.target;
       	
       }

		
       
    /**
     * Radar view: sites are drawn as dots with labels around the centre, rotated by the compass
     * heading and scaled by zoomLevel.
     */
    public final class CustomDrawableView extends View {
        private    ShapeDrawable background;
        private    ShapeDrawable[]  mDrawable;
        private    TextDrawable[]  mText;
        
        private    TextDrawable  centreCross;
        
        /**
         * Each touch steps zoom by 5 and reverses when outside 30 to 150, so it bounces between 25
         * and 155; the view redraws on the next compass event, which calls invalidate.
         */
        public boolean onTouchEvent(MotionEvent me) {
        	if ((zoomLevel>150) || (zoomLevel<30)) {
        		zoomIncrement=(-zoomIncrement);
        	}
        	zoomLevel+=zoomIncrement;
        	return true;
        }
        
        public CustomDrawableView(Context context) {
            super(context);
            setupRadar();
          }

        /**
         * Sizes the dot and label arrays to the current site count, one green dot per site; radar
         * calls this again when the view already exists so new data is picked up.
         */
        public void setupRadar()
        {
            background = new ShapeDrawable(new OvalShape());
  	   		
		   		mDrawable = new
                	ShapeDrawable[overlayData.getName().size()];
		   		
		   		mText = new
   		            	TextDrawable[overlayData.getName().size()];
		  		for (int i=0;i<overlayData.getName().size();i++)
	            {
	                mDrawable[i] = new ShapeDrawable(new OvalShape());
	                mDrawable[i].getPaint().setColor(0xff74AC23);
	            }
			}
        
        @Override
        protected void onDraw(Canvas canvas) {
        	int x=canvas.getWidth()/2;
        	int y=canvas.getHeight()/2;
            float r=0;
            double rads=0;
            
            	background.getPaint().setColor(Color.WHITE);
            	// The white oval spans almost the full width and is centred vertically, making a
            	// near circle.
            	background.setBounds(10, (y+10-x), canvas.getWidth(), canvas.getWidth()+y-x);
            	background.draw(canvas);
            	centreCross = new TextDrawable("+",(x),y);
            	centreCross.draw(canvas);
            	for (int i=0;i<mDrawable.length;i++) {
            		// Radius is distance times zoom; the angle is bearing+270-heading degrees, so
            		// with screen y pointing down, bearing 90 at heading 90 gives 270 degrees,
            		// straight up, and bearing 90 at heading 0 gives 360, to the right.
            		r=(float)Double.parseDouble(overlayData.getDistance().get(i))*zoomLevel;
            		rads=Math.PI*((270+Double.parseDouble(overlayData.getBearing().get(i))-direction)/180f);
                	mDrawable[i].setBounds((int)(r*Math.cos(rads))+x, (int)(r*Math.sin(rads))+y, (int)(r*Math.cos(rads))+x+10, (int)(r*Math.sin(rads))+y+10);
                	String text="";
                	
                	// The same one-off height offset applies as in the text list.
                	if ((hills==true) && (i>0)) {
                		text=overlayData.getName().get(i)+" / "+overlayData.getHeight().get(i-1)+"  Dist : "+overlayData.getDistance().get(i)+"m ";
                	}
                	else
                	{
                		text=overlayData.getName().get(i)+" : "+overlayData.getDistance().get(i)+"m ";
                	}
                	mText[i]=new TextDrawable(text,(float)x+(float)(r*Math.cos(rads)),(float)y+(float)(r*Math.sin(rads)));
                	
            		mDrawable[i].draw(canvas);
            		mText[i].draw(canvas);
            	}
        }
    }
    
    /**
     * Draws one string at a fixed point in bold red anti-aliased text.
     */
    public class TextDrawable extends Drawable {

        private final String text;
        private final float x;
        private final float y;

        private final Paint paint;

        public TextDrawable(String text,float x,float y) {

            this.text = text;
            this.x=x;
            this.y=y;
            
            this.paint = new Paint();
            paint.setColor(Color.RED);
            // Integer division sets the size at creation, e.g. zoomLevel 35 gives 7.
            paint.setTextSize(zoomLevel/5);
            paint.setAntiAlias(true);
            paint.setFakeBoldText(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawText(text,x,y,paint);
        }
        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
    

    /**
     * Stores the heading, redraws the radar, and when data is loaded and the integer heading
     * changes, finds the nearest-bearing sites and lists them.
     */
    private final SensorEventListener myDirectionEventListener = new SensorEventListener() {

    public void onSensorChanged(SensorEvent event) {
      	TextView myTextView;
        direction = event.values[0];
     
        if (mCustomDrawableView!=null) {
        	mCustomDrawableView.invalidate();
        }
    	  myTextView = (TextView) findViewById(R.id.textview);
        if (myTextView!=null)  {
        if (lastBearing>=0) {
        	try {
        	if (lastBearing!=(int)direction) {
        		
        	// find the sites whose bearing is closest to the compass direction
        	int[] bear=new int[overlayData.getBearing().size()];
        	int minDiff=360;
        	for (int i=0;i<overlayData.getBearing().size();i++) {
        		// The difference is folded into 0 to 180, e.g. bearing 350 with heading 10 gives
        		// 340 and then 20.
        		bear[i]=(int) Math.abs(Double.parseDouble(overlayData.getBearing().get(i))-((int)direction));
        		if (bear[i]>180) {
        			bear[i]=(360-bear[i]);
        		}
        		if (bear[i]<minDiff) {
        			minDiff=bear[i];
        		}
        	}

        	// The first index that reaches the minimum difference starts the range.
        	for (int i=0;i<overlayData.getBearing().size();i++) {
       
        		if (bear[i]==minDiff) {
        			currentItemMin = i;
            		break;
        		}
        	}

        	// The range covers only the consecutive run of minimal entries from currentItemMin,
        	// ending at the list end if the run reaches it; e.g. differences [40,5,5,30,5] give 1
        	// to 2.
        	currentItemMax = overlayData.getBearing().size() - 1;
        	for (int i=currentItemMin;i<overlayData.getBearing().size();i++) {
        		
        		if (bear[i]!=minDiff) {
        			currentItemMax = i - 1;
            		
            		break;	
        		}
        	}
        	
    	// The heading is recorded before listing; any exception, such as a non-numeric bearing, is
    	// shown in the text view instead.
    	lastBearing=(int)direction;
       		setCurrentItem();
    		
    	}
        	} catch (Exception ex) {
        		myTextView.setText(ex.getMessage());
        	}
    }
    }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    };

	
	/**
	 * Background worker: downloads places unless gotLocation is set, then posts showPlaces to the
	 * main thread, since the map may only be changed there.
	 */
	private class MapUpdate extends Thread  {
		boolean running = true;
		
		@Override
		public void run() {
			
			if (gotLocation==false) {
				getPlaces();
			}
			handler.post(new Runnable() {
				public void run() {
				showPlaces();
				}
			});
		}
	}
	
	
}
