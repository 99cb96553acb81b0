package com.garlarex.location.mwmapplib.proximity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.tasks.model.TaskGeocodeLocation;
import com.garlarex.location.mwmapplib.tasks.model.Task;
import com.garlarex.location.mwmapplib.task.db.TaskDaoImpl;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.IOException;
import java.util.List;

/**
 * This class is responsible for adding geofence for a task
 * or thru handleTasks() for all the supplied Id's.
 * This class also handles geocodeding of the address
 * if necessary i.e. when lat and long are set as default
 * @see ProximityIntentReceiver
 */
public class ProximityAlertService {
	private static final String LOG_TAG = "ProximityAlertService ";
	private final Context context;
	
	private static final long DAY_MILLIS = 24*60*60*1000;
	
	public ProximityAlertService(Context context) {
		this.context = context;
	}
	
	private void updateGeocodedLocation(TaskGeocodeLocation task) {
		TaskDaoImpl taskDaoImpl = null;
		try {
			taskDaoImpl = new TaskDaoImpl(context);
			taskDaoImpl.openDatabase();
			taskDaoImpl.updateGeocodedLocation(task);
		} catch (Exception e) {
			Logger.error("{}  Error occurred while updating geocoded location to database for taskid:{}. Cause: {} ", LOG_TAG, String.valueOf(task.getTaskId()), e.getMessage());		
		} finally {
			// taskDaoImpl is null when the constructor itself threw, so there is nothing to close.
			if(taskDaoImpl != null) taskDaoImpl.closeDatabase();
		}
	}
	
	
	private Task loadTask(long taskId) {
		TaskDaoImpl taskDaoImpl = null;
		Task task = null;
		try {
			taskDaoImpl = new TaskDaoImpl(context);
			taskDaoImpl.openDatabase();
			task = taskDaoImpl.getTaskById(taskId);
		} catch (Exception e) {
			Logger.error("{}  Error occurred while getting task from database for taskid:{}. Cause: {} ", LOG_TAG, String.valueOf(taskId), e.getMessage());		
		} finally {
			if(taskDaoImpl != null) taskDaoImpl.closeDatabase();
		}
		return task;
	}
	
	/**
	 * <pre>
	 * This method is responsible for adding proximity alert
	 * It does following,
	 * 1. Get the location manager
	 * 2. Create Intent with required parameters
	 * 3. Add proximity alert with the supplied Geographic coordinates(lat and long)
	 * Note:- geofence is being set for 24 hours.
	 * </pre>
	 * @param locationInfoObj {@link TaskGeocodeLocation}.
	 */
	private void addProximityAlert(TaskGeocodeLocation locationInfoObj){
		PendingIntent pendIntent = null;			
		// The preference is read on every call; when it is off, nothing is added and alerts
		// already registered are left in place.
		if(AppPreferences.getInstance().isProximityNotification()) {
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Intent intent = createIntent(locationInfoObj);
			float proximityRadius=AppPreferences.getInstance().getProximityRadius();
			Logger.debug("{} Adding Proximity Alerts for taskId :{} with radius:{}", LOG_TAG, String.valueOf(locationInfoObj.getTaskId()), String.valueOf(proximityRadius));
			// The request code is the task id cast to int, which keeps only its low 32 bits
			// (4294967297 becomes 1). Removal finds this PendingIntent again by the same receiver
			// class and request code, because extras play no part in matching. FLAG_CANCEL_CURRENT
			// drops any earlier one, so the new lat/lon extras take effect.
			pendIntent = PendingIntent.getBroadcast(context, intent.getIntExtra("requestCode", 0), intent, PendingIntent.FLAG_CANCEL_CURRENT);		
			// The alert expires after DAY_MILLIS (86,400,000 ms) unless it is added again.
			locationManager.addProximityAlert(locationInfoObj.getLatitude(),locationInfoObj.getLongitude(),proximityRadius,DAY_MILLIS, pendIntent);
		} else {
			Logger.info("{} Proximity Alerts are not enabled. Hence not adding alert", LOG_TAG);
		}
	}
	
	/**
	 * <pre>
	 * This method is only responsible for creating Intent which is required
	 * for removing geofence.
	 * </pre>
	 * @param taskId
	 * @return Intent
	 */
	private Intent createIntent(long taskId) {
		Intent intent = new Intent(context, ProximityIntentReceiver.class);
		intent.putExtra("taskId", taskId);
		intent.putExtra("requestCode", (int)taskId);
		return intent;
	}
	
	/**
	 * <pre>
	 * This method is responsible for creating Intent for input {@link TaskGeocodeLocation}
	 * </pre>
	 * @param locationInfoObj
	 * @return Intent
	 */
	private Intent createIntent(TaskGeocodeLocation locationInfoObj) {
		Intent intent = new Intent(context, ProximityIntentReceiver.class);
		intent.putExtra("taskId", locationInfoObj.getTaskId());
		intent.putExtra("requestCode", (int)locationInfoObj.getTaskId());
		intent.putExtra("lat", locationInfoObj.getLatitude());
		intent.putExtra("lon", locationInfoObj.getLongitude());
		return intent;
	}
	
	/**
	 * For given {@link Task} it will resolve the corresponding {@link TaskGeocodeLocation}
	 * 
	 * @param task
	 * @return the task's location, geocoded if the task has none; null if geocoding failed
	 */
	private TaskGeocodeLocation resolveLocation(Task task) {
		TaskGeocodeLocation covertedLocationInfoTask=null;
		// intValue() truncates toward zero, so any coordinates inside (-1, 1), e.g. 0.7 and -0.3,
		// count as unset and are geocoded.
		if(Double.valueOf(task.getLatitude()).intValue()==0 && Double.valueOf(task.getLongitude()).intValue()==0){
			covertedLocationInfoTask=geocodeTask(task);
		}else{							
			long taskID=task.getTaskId();
			covertedLocationInfoTask=new TaskGeocodeLocation();
			covertedLocationInfoTask.setTaskId(taskID);
			covertedLocationInfoTask.setLatitude(task.getLatitude());
			covertedLocationInfoTask.setLongitude(task.getLongitude());
		}
		
		return covertedLocationInfoTask;
	}
	

	/**
	 * Loads the locations of all tasks in an open state.
	 */
	private List<TaskGeocodeLocation> getAllLocations() {
		TaskDaoImpl taskDaoImpl = null;
		List<TaskGeocodeLocation> allTaskList = null;
		try {
			taskDaoImpl = new TaskDaoImpl(context);
			taskDaoImpl.openDatabase();
			allTaskList = 
					taskDaoImpl.getTaskLocationsWhere(TaskDaoImpl.getStateSelection(), TaskStateFlow.getInstance().getOpenTaskNames());				
			// The finally block still closes the database before this return; on an exception the
			// method returns null, which callers check.
			return allTaskList;
		} catch (Exception e) {
			Logger.error("{} Error occured while turning on proximity alert for all task. Cause {} ", LOG_TAG, e.getMessage());
		} finally {
			if(taskDaoImpl != null) taskDaoImpl.closeDatabase();
		}
		return allTaskList;
	}
	
	/**
	 * <pre>
	 * This method basically get the address of task and geocode the task
	 * 
	 * It does following
	 * <ul>
	 * <li>Obtain the address for the task</li>
	 * <li>Supply the address for geocoding</li>
	 * <li>If success, set the geocoded lat and long and update them to database</li>
	 * </ul>
	 * </pre>
	 * @param task
	 * @return geocoded {@link TaskGeocodeLocation}
	 */
	private TaskGeocodeLocation geocodeTask(Task task) {
		String addressQuery = null;
		List<Address> addresses = null;
		TaskGeocodeLocation locationInfoObj = null;
		Logger.debug("{}  Geocoding address for taskId : {} ", LOG_TAG, String.valueOf(task.getTaskId()));
		
		try {
			addressQuery = buildAddressQuery(task);
			Geocoder geocoder = new Geocoder(context);			
			// Only the first match is requested and used.
			addresses = geocoder.getFromLocationName(addressQuery, 1);
			if(addresses == null || addresses.isEmpty()) {
				Logger.error("{}  Address obtained from geocoding is null for taskId : {} ", LOG_TAG, String.valueOf(task.getTaskId()));
				locationInfoObj = null;
			} else {
				long taskID=task.getTaskId();
				locationInfoObj=new TaskGeocodeLocation();
				locationInfoObj.setTaskId(taskID);
				locationInfoObj.setLatitude(addresses.get(0).getLatitude());
				locationInfoObj.setLongitude(addresses.get(0).getLongitude());
			}			
		} catch (IOException e) {
			// Only IOException is caught here; other exceptions reach the caller's catch block.
			// The finally block writes coordinates back only when geocoding produced a location.
			Logger.error("{}  Error occured while geocoding. Google server might not be accesible. Cause: {} ", LOG_TAG, e.getMessage());	
		} finally {
			if(locationInfoObj != null) {				
				Logger.info("{} Geocoding Successful. Obtained Latitude: {} and Longitude: {} for taskId : {}", 
						LOG_TAG, 
						String.valueOf(locationInfoObj.getLatitude()), 
						String.valueOf(locationInfoObj.getLongitude()), 
						String.valueOf(locationInfoObj.getTaskId()));
				
				updateGeocodedLocation(locationInfoObj);
			}
		}		
		return locationInfoObj;
	}
	/**
	 * <pre>
	 * This method does following
	 * <br>1. get all locations of open tasks.
	 * <br>2. Remove them
	 * </pre>		
	 */
	public void removeAllProximityAlerts(){
		try{
			List<TaskGeocodeLocation> locationList=getAllLocations();
			if(locationList!=null){
				for(TaskGeocodeLocation locationInfoObj : locationList){					
					removeProximityAlert(locationInfoObj.getTaskId());
				}
			}	
		}catch(Exception e){
			Logger.error("{}  Error occurred while turning off proximity alert for all task. Cause: {} ", LOG_TAG, e.getMessage());				
		}					
	}
	
	/**
	 * <pre>
	 * This method removed proximity alert
	 * It does following,
	 * 1. Get the location manager
	 * 2. Create Intent with required parameters
	 * 3. Remove proximity alert with corresponding pending intent
	 * </pre>
	 *
	 * @param taskId The identifier associated with the task.
	 */
	public void removeProximityAlert(long taskId) {		
		Logger.debug("{} Removing Proximity Alerts for taskId :{}", LOG_TAG, String.valueOf(taskId));
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Intent intent = createIntent(taskId);
		// The intent from createIntent(long) has no lat/lon extras, yet it still matches the one
		// registered in addProximityAlert, since matching ignores extras.
		PendingIntent pendingIntentToBeRemovedFromProximityAlert = PendingIntent.getBroadcast(context, intent.getIntExtra("requestCode", 0), intent, PendingIntent.FLAG_NO_CREATE);
		// No pending intent exists when no alert was registered for this task
		if(pendingIntentToBeRemovedFromProximityAlert != null) {
			locationManager.removeProximityAlert(pendingIntentToBeRemovedFromProximityAlert);
		}
	}
	
	/**
	 * <pre>
	 * This method adds alert for task to receive proximity alert if task is
	 *  open and user has enabled proximity alert from app settings.
	 * If task is not open; then it call method to remove task alert
	 * </pre>
	 * @param task
	 */
	public void addTaskAlert(Task task)
    {
       try{
            String state=task.getState();
            // Location is resolved before the state check, so a task that is not open with zero
            // coordinates is still geocoded and written to the database.
            TaskGeocodeLocation  covertedLocationInfoTask = resolveLocation(task);
            
            if(TaskStateFlow.getInstance().isOpen(state) && covertedLocationInfoTask != null)
            {                
                addProximityAlert(covertedLocationInfoTask);                            
            }  
            // Runs for every task but removes only when the state is not open; for open tasks it
            // does nothing.
            removeTaskAlertIfDisabled(task);                  
        }catch(Exception e){
            Logger.error("{}  Error occurred while geocoding and adding proximity alert for Task with Taskid:{}. Cause: {} ", LOG_TAG, Long.toString(task.getTaskId()),e.getMessage());
        }
    }
	
	/**
	 * <pre>
	 * Removes all existing proximity alerts, then for each task
	 * in taskList delegates responsibility to addTaskAlert()
	 * </pre>
	 * @param taskList The list of  {@link Task} whose details are required to handle proximity alert.
	 */
	public void handleTasks(List<Task> taskList) {
		
		//Remove all task proximity alerts.
		Logger.debug("{} Inside handleTasks", LOG_TAG);
		// Only tasks currently open in the database are cleared here, not every task in taskList.
		removeAllProximityAlerts();
		for(Task task : taskList) {
			addTaskAlert(task);
		}
	}
	
	/**
	 * Method that handles to add or remove proximity alert
	 * 
	 * @param taskList
	 * @param removeTaskIds
	 */
	public void updateTasks(List<Task> taskList, List<Long> removeTaskIds) {
		Logger.debug("{} Inside handleTasks", LOG_TAG);
		for(Task task : taskList) {
			addTaskAlert(task);
		}
		// Removals run after the adds, so an id present in both lists ends with no alert.
		if(removeTaskIds != null) {
			for(Long taskId : removeTaskIds) {
				removeProximityAlert(taskId);
			}			
		}
	}		
	
    
	/**
	 * <pre>
	 * This method does following
	 * <br>1. get all locations of open tasks.
	 * <br>2. For each non-geocoded location get task details.
	 * <br>3. Geocode the task
	 * <br>4. if Geocoding is successful then add proximity alert
	 * </pre>
	 */
	public  void addAllProximityAlerts(){
		TaskGeocodeLocation locationInfoObj = null;
		try{
			List<TaskGeocodeLocation> locationList=getAllLocations();
			if(locationList!=null){
				for(TaskGeocodeLocation location : locationList){
					// Same truncating zero test as resolveLocation; locationInfoObj is reassigned
					// on every pass, so a failed geocode never reuses the previous task's
					// location.
					if(Double.valueOf(location.getLatitude()).intValue()==0 && Double.valueOf(location.getLongitude()).intValue()==0){
						long taskId=location.getTaskId();
						Task task = loadTask(taskId);
						locationInfoObj = geocodeTask(task);					
					}else{
						locationInfoObj=location;
					}
					if(locationInfoObj != null) {
						addProximityAlert(locationInfoObj);
					}
				}
			}
		}catch(Exception e){
			Logger.error("{} Error occured while turning on proximity alert for all task. Cause {} ", LOG_TAG, e.getMessage());
		}		
	}

	/**
	 * <pre>
	 * This method will remove proximity alert if provided task is not contained
	 * within open task state flow list
	 * </pre>
	 * @param task
	 */
	public void removeTaskAlertIfDisabled(Task task){
		try{			
			String state=task.getState();			
			if(!TaskStateFlow.getInstance().isOpen(state)){
				Logger.info("{} removing proximity alert for task:{}", LOG_TAG, Long.toString(task.getTaskId()));
				removeProximityAlert(task.getTaskId());
			} 
		}catch(Exception e){
		Logger.error("{}  Error occurred while geocoding and adding proximity alert for Task with Taskid:{}. Cause: {} ", LOG_TAG, Long.toString(task.getTaskId()),e.getMessage());
		}			
	}
	
	public String buildAddressQuery(Task task)
	{
		// Build the handling for SA
		String addressLine = new String();
		String houseNo="", street="", locality="", city="", state="", country="",pin="";
		// Compared case-insensitively with the task's country.
		String SACountryStr = "South Africa";
		
		if (AppHelper.isEmptyString(task.getHouseNo()) == false) {
			houseNo = task.getHouseNo() + ",";
		}
		
		if (AppHelper.isEmptyString(task.getStreet())== false) {
			street = task.getStreet() + ",";
		}
		
		if (AppHelper.isEmptyString(task.getLocality())== false) {
			locality = task.getLocality() + ",";
		}
		
		if (AppHelper.isEmptyString(task.getCity())== false) {
			city = task.getCity() + ",";
		}
		
		if (AppHelper.isEmptyString(task.getAddressState())== false) {
			state = task.getAddressState() + ",";
		}

		if (AppHelper.isEmptyString(task.getCountry())== false) {
			country = task.getCountry();
		}		
		
		if (AppHelper.isEmptyString(task.getPin())== false) {
			pin = task.getPin();
		}
		
		
		// South African addresses leave out state and drop houseNo whenever a locality is present.
		// Example: street "Main Rd", locality "Rosebank", city "Johannesburg", pin "2196", country
		// "South Africa" gives "Main Rd,Rosebank,Johannesburg,2196,South Africa".
		if(country.equalsIgnoreCase(SACountryStr)){
			if(AppHelper.isEmptyString(task.getLocality())== false){
				if(AppHelper.isEmptyString(task.getCity())== false){
					addressLine = street + locality + city;
				}else{
					addressLine = street + locality;
				}
			}else{
				if(AppHelper.isEmptyString(task.getCity())== false){
					addressLine = houseNo + street + city;
				}else{
					addressLine = houseNo + street;
				}
			}
			
			try {
			  if(pin!=null && AppHelper.isEmptyString(task.getPin())== false)
			  { 
				// The pin is added only if it parses to a positive int; "0000" is skipped, and
				// "0123" is kept in its original text form. Outside South Africa the pin is never
				// used.
				int pinVal = Integer.parseInt(pin);
				if(pinVal > 0)
				addressLine+=pin+",";
			  }
			} catch (NumberFormatException e)
			{
				Logger.debug("{}  Invalid Pin : {} ", LOG_TAG, pin);
			}
			
		}else{
			addressLine = houseNo + street + locality + city + state;
		}
		
		// Country is appended last without a trailing comma, while every earlier part carries one.
		// When the country is empty, the query ends in a comma.
		addressLine+=country;
		
		return addressLine;	
		
	}
	
	
	/**
	 * Refresh geofence alerts
	 */
	public void refreshAllAlerts() {
		//Remove all the geofences
		removeAllProximityAlerts();
		
		//Add all the geofences again
		addAllProximityAlerts();
	}
}
