/*
 * Holds one tracked device as exchanged with a server: populateFromJSON fills it from a device
 * JSON object, asJSON writes back an identifying subset, and update copies the changing display
 * fields from a fresher record of the same device. Timestamps are parsed with the shared ISO
 * format from Observation and shown through a local 12-hour format. Two devices are equal when
 * their uuids match.
 */
package net.dorroria.productx.observations;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.dorroria.ccps.ScriptCallable;
import net.dorroria.ccps.json.ConvertibleToJSON;
import net.dorroria.ccps.json.PopulatableFromJSON;
import net.dorroria.ccps.obj.panel.map.geometry.Geometry;
import net.dorroria.ccps.obj.panel.map.geometry.Point;
import net.dorroria.ccps.script.Global;
import net.dorroria.observations.Observation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device implements ConvertibleToJSON, PopulatableFromJSON {

    private int id;
    private String uuid;
    private Integer owner;
    private String iconId;
    private String name;
    private String username;
    private String publicStatus;
    private Date lastChange;
    private Date lastFix;
    private Integer sensorsReporting;
    private Point location;
    private List<String> groups = new ArrayList<String>();
    private Integer sequenceId;
    private String token;
    private boolean canCreate;
    
    public Device() {
    }

    public boolean hasObservation() {
	if (lastChange != null && lastFix != null && location != null) {
	    return true;
	}
	return false;
    }

    /**
     * Copies everything except id, uuid, token, sequence id and the create flag; the group list is
     * taken over by reference rather than copied.
     */
    public void update(Device device) {
	setOwner(device.getOwner());
	setIconId(device.getIconId());
	setName(device.getName());
	setUsername(device.getUsername());
	setPublicStatus(device.getPublicStatus());
	setLastChange(device.getLastChange());
	setLastFix(device.getLastFix());
	setSensorsReporting(device.getSensorsReporting());
	setLocation(device.getLocation());
	setGroups(device.getGroups());
    }

    @ScriptCallable
    public String getIconId() {
	return iconId;
    }

    @ScriptCallable
    public void setIconId(String iconId) {
	this.iconId = iconId;
    }

    public int getId() {
	return id;
    }

    public void setId(int id) {
	this.id = id;
    }

    @ScriptCallable
    public String getName() {
	return name;
    }

    @ScriptCallable
    public void setName(String name) {
	this.name = name;
    }
    
    @ScriptCallable
    public String getUsername() {
	return username;
    }

    public void setUsername(String username) {
	this.username = username;
    }

    @ScriptCallable
    public String getUuid() {
	return uuid;
    }

    public void setUuid(String uuid) {
	this.uuid = uuid;
    }

    @ScriptCallable
    public Integer getOwner() {
	return owner;
    }

    public void setOwner(Integer owner) {
	this.owner = owner;
    }

    public Point getLocation() {
	return location;
    }

    public void setLocation(Point location) {
	this.location = location;
    }

    /**
     * Script-facing alias of getLocation.
     */
    @ScriptCallable
    public Point getPosition() {
    return location;
    }
    
    @ScriptCallable
    public String getPublicStatus() {
	return publicStatus;
    }

    @ScriptCallable
    public void setPublicStatus(String publicStatus) {
	this.publicStatus = publicStatus;
    }

    public Date getLastChange() {
	return lastChange;
    }

    public void setLastChange(Date lastChange) {
	this.lastChange = lastChange;
    }

    public Date getLastFix() {
	return lastFix;
    }

    public void setLastFix(Date lastFix) {

	this.lastFix = lastFix;
    }

    public Integer getSensorsReporting() {
	return sensorsReporting;
    }

    public void setSensorsReporting(Integer sensorsReporting) {
	this.sensorsReporting = sensorsReporting;
    }

    public void setToken(String token) {
	this.token = token;
    }
    
    public String getToken() {
	return token;
    }
    
    @ScriptCallable
    public List<String> getGroups() {
	return groups;
    }

    @ScriptCallable
    public void setGroups(List<String> groups) {
	this.groups = groups;
    }
    
    public Integer getSequenceId() {
	return sequenceId;
    }
    
    public void setSequenceId(Integer sequenceId) {
	this.sequenceId = sequenceId;
    }
    
    @ScriptCallable
    public boolean canCreate() {
	return canCreate;
    }
    
    public void setCanCreate(boolean canCreate) {
	this.canCreate = canCreate;
    }
    
    /**
     * SimpleDateFormat is not thread-safe, so every use below locks on it. The pattern uses a
     * 12-hour clock with the locale's AM/PM marker, so 14:05:09 shows as 02:05:09 followed by the
     * PM marker.
     */
    private static final DateFormat DATE_DISPLAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.getDefault());
    @ScriptCallable
    public String getLastFixDisplayString() {
	String s;
	if (lastFix != null) {
	    synchronized (DATE_DISPLAY_FORMAT) {
		s = DATE_DISPLAY_FORMAT.format(lastFix);
	    }
	    return s;
	}
	else {
	    // Returns a single space, not null or an empty string, when there is no fix yet.
	    return " ";
	}	
    }

	@Override
	public void populateFromJSON(JSONObject obj) throws JSONException {
		if (obj.has("icon")) {
		    this.setIconId(obj.getString("icon"));
		}
		// id, uuid and profileId are required: getInt and getString throw JSONException when they
		// are missing, while optString lets name and username be absent.
		this.id = obj.getInt("id");
		this.name = obj.optString("name");
		this.username = obj.optString("username");
		this.uuid = obj.getString("uuid");
		this.owner = obj.getInt("profileId");
		if (obj.has("token")) {
		    this.token = obj.getString("token");
		}
		
		if (obj.has("createUser")) {
		    this.canCreate = obj.getBoolean("createUser");
		    // The flag is also published to Global under createUser, so the last device populated
		    // decides its value there.
		    Global.put("createUser",canCreate);
		}
		
		if (obj.has("lastChange")) {
		
			try {	    
			String	tstamp = obj.optString("lastChange");
			synchronized (Observation.ISO_DATE_FORMAT) {
				// An empty timestamp clears the field. The shared ISO format is locked because it
				// is shared across threads, and a parse failure is rethrown as JSONException.
				this.lastChange = tstamp != null && !"".equals(tstamp) ? Observation.ISO_DATE_FORMAT.parse(tstamp) : null;
			}
			} catch (ParseException e) {
				throw new JSONException(e.getMessage());
			}
		}
	
		if (obj.has("lastFix")) {
		    try {
		    	String tstamp = obj.optString("lastFix");
		    	synchronized (Observation.ISO_DATE_FORMAT) {
		    		// Parsed under the same rules as lastChange.
		    		this.lastFix = tstamp != null && !"".equals(tstamp) ? Observation.ISO_DATE_FORMAT.parse(tstamp) : null;
		    	}
		    } catch (ParseException e) {
		    	throw new JSONException(e.getMessage());
		    }
		}
		
		if (obj.has("position")) {
			Geometry positionGeom = Geometry.fromJSON(obj.getJSONObject("position"));
			if (positionGeom != null) {
				// Any geometry is reduced to its centroid, so a polygon position becomes a single
				// point.
				Point point = positionGeom.getCentroid();
				this.setLocation(point);
			}
		}
		if (obj.has("recentObs")) {
		    // sensorsReporting counts the keys of recentObs, not their contents.
		    this.sensorsReporting = obj.getJSONObject("recentObs").length();
		}
		
		if (obj.has("publicStatus")) {
		    this.publicStatus = obj.getString("publicStatus");
		}
		
		if (obj.has("groups")) {
			JSONArray groupsJsonArray = obj.getJSONArray("groups");
			if (groupsJsonArray != null) {
				for (int i = 0; i < groupsJsonArray.length(); i++) {
					// Groups are appended to the current list, so a fresh Device starts from its
					// empty list, and repeated calls on the same object add the names again.
					groups.add(groupsJsonArray.getString(i));
				}
			}
		}

		if (obj.has("sequenceId")) {
		    this.sequenceId = obj.getInt("sequenceId");
		}		
	}

	@Override
	public JSONObject asJSON() throws JSONException{
		JSONObject obj = new JSONObject();
		if (this.iconId != null) {
		    obj.put("icon", this.iconId);
		}
		obj.put("id", this.id);
		obj.putOpt("name", this.name);
		obj.put("uuid", this.uuid);
		obj.put("profileId", this.owner);
		obj.put("username", this.username);
		// The token comes from the global DeviceToken, not from this device's token field;
		// timestamps, location and groups are not written.
		obj.put("token", Global.get("DeviceToken"));
		if (this.publicStatus!=null)
		    obj.put("publicStatus", this.publicStatus);

		return obj;
	}
	
	@Override
	@ScriptCallable
	public boolean equals(Object o) {
		if (o instanceof Device) {
			// Only uuids are compared, so records with different ids or names but the same uuid
			// are equal.
			return ((Device)o).uuid.equals(this.uuid);
		} else {
			return false;
		}
	}
	
}
